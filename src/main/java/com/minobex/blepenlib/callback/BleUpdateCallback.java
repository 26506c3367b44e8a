package com.minobex.blepenlib.callback;

public interface BleUpdateCallback {

    /**
     * 开始更新固件
     */
    void onUpdateStart();

    /**
     * 正在更新
     *
     * @param progress
     * @param message
     */
    void onUpdating(int progress, String message, int percent);

    /**
     * 更新固件成功与失败
     * @param requestSuccess
     */
    void onUpdateFinished(int requestSuccess, String msg);

}
