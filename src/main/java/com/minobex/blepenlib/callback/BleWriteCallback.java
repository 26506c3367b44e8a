package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

public abstract class BleWriteCallback extends BleBaseCallback {

    /**
     * 写入成功
     *
     * @param current  当前第几包
     * @param total    总共多少包
     * @param justWrite 刚刚写成功的数据
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    /**
     * 写入失败
     *
     * @param exception
     */
    public abstract void onWriteFailure(BleException exception);

}
