/*
 * Scan listener: onLeScan is an optional hook that does nothing by default, and onScanFinished
 * receives the whole list of found devices.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback implements BleScanPresenterImp{

    /**扫描中设备增加前，回调的方法*/
    public void onLeScan(BleDevice device) {

    }

    /**扫描结束回调*/
    public abstract void onScanFinished(List<BleDevice> scanResultList);

}
