package com.minobex.blepenlib.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;

@TargetApi(18)
public abstract class BleGattCallback extends BluetoothGattCallback {

    /**
     * 开始连接
     */
    public abstract void onStartConnect();

    /**
     * 连接失败
     * @param bleDevice
     * @param exception
     */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /**
     * 连接成功
     * @param bleDevice
     * @param gatt
     * @param status
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * 断开连接
     * @param isActiveDisConnected
     * @param device
     * @param gatt
     * @param status
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device,
                                        BluetoothGatt gatt, int status);

}
