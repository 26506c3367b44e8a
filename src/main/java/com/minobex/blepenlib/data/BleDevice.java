/*
 * Wraps a BluetoothDevice, reading name and MAC from it on each call. getKey joins name then MAC,
 * giving "null" plus the MAC when the name is null.
 */
package com.minobex.blepenlib.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public String getKey() {
        return getName() + getMac();
    }
}
