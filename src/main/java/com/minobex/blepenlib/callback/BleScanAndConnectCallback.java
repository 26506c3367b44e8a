/*
 * Joins the GATT connection callbacks with scan reporting: onLeScan is an optional hook that does
 * nothing by default, and onScanFinished receives one device.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback implements BleScanPresenterImp{

    /**
     * 扫描获取到设备
     * @param device
     */
    public void onLeScan(BleDevice device) {

    }

    /**
     * 扫描结束
     * @param scanResultDevice
     */
    public abstract void onScanFinished(BleDevice scanResultDevice);
}
