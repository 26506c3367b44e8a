package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.BleDevice;

public interface BleScanPresenterImp {

    /**
     * 扫描开始
     * @param success
     */
    void onScanStarted(boolean success);

    /**
     * 扫描到新设备
     * @param bleDevice
     */
    void onScanning(BleDevice bleDevice);
}
