/*
 * Receives the outcome of subscribing to a characteristic's notifications: success, or failure
 * with a BleException, and then each changed value as raw bytes.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

public abstract class BleNotifyCallback extends BleBaseCallback {

    /**
     * 用于区别是否特征值变化
     * @param data
     */
    public abstract void onCharacteristicChanged(byte[] data);

    /**
     * 监听指定标示的通道成功
     */
    public abstract void onNotifySuccess();

    /**
     * 监听指定标示的通道失败
     * @param exception
     */
    public abstract void onNotifyFailure(BleException exception);
}
