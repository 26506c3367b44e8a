/*
 * Delivers a characteristic read's result: the bytes read on success, or a BleException when the
 * read fails.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

public abstract class BleReadCallback extends BleBaseCallback {

    /**
     * 读取成功
     * @param data
     */
    public abstract void onReadSuccess(byte[] data);

    /**
     * 读取失败
     * @param exception
     */
    public abstract void onReadFailure(BleException exception);

}
