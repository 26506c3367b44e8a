package com.minobex.blepenlib.constant;

public interface Constant {

    /**UUID(W)*/
    String WRITE_CHARACTION_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";

    /**Service UUID*/
    String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";

    /**UUID(N)*/
    String NOTIFY_CHARACTION_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";


    /**Pen102 serial number indicates the message*/
    byte    PEN102_SEQUENCE_NUMBER_MESSAGE = (byte) 0xC1;

    /**Pen102 software version indicates the message*/
    byte PEN102_SOFTWARE_VERSION_MESSAGE = (byte) 0xC2;

    /**Coordinate information*/
    byte PEN_COODINAT_MESSAGE = (byte) 0x8E;

    /**Received Down information*/
    byte PEN_DOWN_MESSAGE = (byte) 0xE6;

    /**Received UP information*/
    byte PEN_UP_MESSAGE = (byte) 0xE7;

    /**Remaining battery and memory indicates message*/
    byte PEN_OTHER_MESSAGE = (byte) 0xE8;

    /**Battery，00000101 */
    int WARN_BATTERY = 5;

    /**Memory，00001000 */
    int WARN_MEMORY = 8;


    /**1*/
    int Version1 = 1;

    /**2*/
    int Version2 = 2;

    /**A0*/
    int VersionCheck = 160;

    /**C8*/
    int PenCheck = 200;

    /**259*/
    int Pen602bCheck = 601;

    /**281*/
    int Pen602cCheck = 641;

    /**mac address*/
    String MAC_ADDRES = "A8:90:42";

    int OFFICIAL_CHANNEL = 0;

    int P101_CHANNEL = 1;

    int YDP001_CHANNEL = 2;

    int CHANNEL_NUM = OFFICIAL_CHANNEL;

    String DEVICE_NAME = "TD-602";

    /**扫描时过滤名字*/
    String DEVICE_NAME_FILTER = "TD";

    /** Channel name*/
    String CHANNEL = "Official";

    /** Channel name*/
    String CHANNEL_TEST = "OfficialTest";

}
