package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.CoordinateInfo;

public interface BlePenStreamCallback {

    void onOpenPenStreamStatus(boolean status, String message);

    /**
     * @param remainMemory
     * @param powerValue
     * @param battery
     */
    void onRemainBatteryAndMemory(int remainMemory, int powerValue, int battery);

    /**
     * @param coordinateInfo
     */
    void onCoordDraw(CoordinateInfo coordinateInfo);

    /**
     * @param pos
     */
    void onWarnActiveReport(int pos);

    /**
     * @param softwareVersion
     * @param serialNumber
     * @param hardwareVersion
     */
    void onVersionAndserialNumber(String softwareVersion, String serialNumber, String hardwareVersion);

    /**
     * @param time
     */
    void onCurrentTime(long time);
}
