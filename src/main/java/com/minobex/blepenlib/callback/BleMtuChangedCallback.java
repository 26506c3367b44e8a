/*
 * Reports an MTU request's outcome: the granted unit size on success, or a BleException when
 * setting it fails.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

public abstract class BleMtuChangedCallback extends BleBaseCallback {

    /**
     * 设置最大传输单元成功
     * @param mtu
     */
    public abstract void onMtuChanged(int mtu);

    /**
     * 设置失败
     * @param exception
     */
    public abstract void onSetMTUFailure(BleException exception);
}
