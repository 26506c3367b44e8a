package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.CoordinateInfo;

public interface BlePenStreamCallback {

    void onOpenPenStreamStatus(boolean status, String message);

    /**
     * @param battery
     * @param memory
     * @param offLineDataLength
     */
    void onRemainBatteryAndMemory(int battery, int memory, int offLineDataLength);

    /**
     * @param coordinateInfo
     */
    void onCoordDraw(CoordinateInfo coordinateInfo);

    /**
     * @param warn
     */
    void onWarnActiveReport(int warn);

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
