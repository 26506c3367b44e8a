package com.minobex.blepenlib.callback;

public interface BleCheckVersionCallback {

    /**
     * 检查固件版本
     * @param code    1 有新版本, 0 已是最新版本, 400 网络错误
     * @param url     新固件下载地址
     * @param message
     */
    void onCheckVersion(int code, String url, String message);
}
