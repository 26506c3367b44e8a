/*
 * Drives a Bluetooth LE smart pen session: it forwards scan and connect calls to BlePenManager,
 * sends hex command frames to the pen through a one-at-a-time write queue, parses the pen's
 * notification frames into pen info, clock and stroke coordinate callbacks, and runs a firmware
 * update. Outgoing commands are posted as MSG_WRITE_ADD to a Handler on the main looper, which
 * appends them to cmdList and writes the head; a successful write removes the head and starts the
 * next. Incoming frames arrive through the notify callback built in openPenStream, are CRC-checked
 * in handleBLEData and dispatched by their second byte. Coordinate packages carry a 5-bit sequence
 * number; for V2 pens, lost packages are tracked, acknowledged and replayed in order.
 * openPenStream is expected to run first, since it creates the queues, callbacks and write list
 * that the rest of the class relies on.
 */
package com.minobex.blepenlib;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleDownLoadCallback;
import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BleNotifyCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.callback.BleUpdateCallback;
import com.minobex.blepenlib.callback.BleWriteCallback;
import com.minobex.blepenlib.constant.Constant;
import com.minobex.blepenlib.crccalc.Crc8;
import com.minobex.blepenlib.crccalc.CrcCalculator;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.update.Updater;
import com.minobex.blepenlib.utils.BleLog;
import com.minobex.blepenlib.utils.HexUtil;
import com.minobex.blepenlib.utils.SharedPreferencesUtil;
import com.minobex.blepenlib.utils.ThreadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide singleton whose fields all belong to the one pen session opened by openPenStream;
 * openPenStream resets most of them when a pen is opened again.
 */
public class BlePenStreamManager {
    private static final String TAG = "BlePenStreamManager_tag";
    /**
     * Handler message codes handled in MyHandle.handleMessage; MSG_TIME_200 is the 200 ms resend
     * timer for frames starting with "0242", and MSG_OVERTIME is accepted but does nothing.
     */
    private static final int MSG_TIME_200 = 0;
    private static final int MSG_WRITE_ADD = 1;
    private static final int MSG_WRITE_EXECUTE = 2;
    private static final int MSG_NOTIFY_WHAT = 3;
    private static final int MSG_SCAN_DELAY = 4;
    private static final int MSG_CONNECT = 5;
    private static final int MSG_OVERTIME = 6;
    /**
     * Created eagerly; closePenStream sets it to null and getInstance then builds a new instance,
     * whose constructor binds its handler to the main Looper.
     */
    private static BlePenStreamManager mBlePenStreamManager = new BlePenStreamManager();

    /**
     * Parses BASE_TIME_LONG and formats log times; SimpleDateFormat works in the device's default
     * time zone, so the base instant is local time, not UTC.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
    /**
     * Zero point of the pen's clock: pen timestamps are seconds counted from this moment, turned
     * into epoch milliseconds by adding its parsed value.
     */
    private final static String BASE_TIME_LONG = "2018-01-01 00:00:00 000";


    /**
     * Last frame number seen. V1 keeps the low 6 bits (0..63) for continuity checks; V2 sets it on
     * pen-down and advances it by the pen-up frame count modulo 256. -1 means none yet.
     */
    private int mFrameNum = -1;
    /**
     * True when the latest V1 frame number followed the previous one, including the wrap from 63
     * to 0.
     */
    private boolean consequent;
    /**
     * Set by the 0x90 reply and cleared by 0x92 or 0x99 replies; while true, points are never
     * turned into pen-down events, offline progress is not counted and V2 loss tracking is
     * skipped.
     */
    private boolean hoverMode;
    /**
     * Stroke number from the latest pen-down record, copied into every CoordinateInfo until the
     * next pen-down.
     */
    private int strokeNum;
    private boolean isStartOverTime;
    /**
     * Sequence number (0..31) of the last accepted coordinate package; -1 after openPenStream, so
     * the first V2 package is accepted without recording losses.
     */
    private int mPackageNum = -1;

    /**
     * Battery percent from the pen-info reply; values above 100 are replaced with 0.
     */
    private int batteryNum;

    private int memoryNum;
    /**
     * Dot-paper address as "section.shelf.book.page", set by address records and attached to every
     * later coordinate event; null until the first address record arrives.
     */
    private String pageAddress;

    /**
     * Version strings from the pen-info reply: dotted form (such as "1.2.3") for callbacks and
     * update checks, digits-only form (such as "123") for numeric comparison; mPenSyncNum holds
     * the ASCII text of the 0x94 reply.
     */
    private String mSoftVersion;
    private String mSoftVersionInteger;
    private String mHardVersion;
    private String mHardVersionInteger;
    private String mPenSyncNum;

    private BlePenStreamCallback mBlePenStreamCallback;
    private BleUpdateCallback mBleUpdateCallback;
    /**
     * Outgoing command queue whose head is the frame being written. It is null before
     * openPenStream and after closePenStream, and MSG_WRITE_ADD then drops the frame.
     */
    private LinkedList<String> cmdList;

    /**
     * Downloaded firmware: one SparseArray per package, its entries being the hex frames to write,
     * read by key 0..size-1.
     */
    private ArrayList<SparseArray<String>> mPackageList;

    /**
     * Offline replay progress. The total is the byte count from the first pen-info reply after
     * opening, and the current count grows by 8 per parsed record; once current passes total,
     * total is reset to 0, which ends the counting.
     */
    private int offLineDataAllSize;
    private int offLineDateCurrentSize;

    /**
     * True while counted records still fall within offLineDataAllSize; copied into every
     * CoordinateInfo.
     */
    private boolean isOfflineData;
    /**
     * Chooses the coordinate parser: Constant.Version1 selects handleCoordDataV1 and any other
     * value V2. Reset to 0 on open and set from the software version in the pen-info reply, so
     * frames before that reply go to whichever parser 0 selects.
     */
    private int penVersion = 0;
    private BleDevice mBleDevice;
    private String mBleDeviceKey;
    private String mBleDeviceMac;
    /**
     * Index into mPackageList of the firmware package being written; advanced on each 0x06 write
     * result and moved past the end after the last package.
     */
    private int packageCurrentItem;
    /**
     * Cleared when a frame starting with "0242" is written and set by the 0xC2 handler; the
     * MSG_TIME_200 timer rewrites the frame only while it is still false.
     */
    private boolean response;
    /**
     * True while reconnecting after the IAP reply during a firmware update; it changes what
     * onNotifySuccess sends and makes disconnects trigger another reconnect attempt.
     * reBootConnectCount counts failed attempts, and more than 3 end the update with code 2.
     */
    private boolean reBootConnect = false;
    private int reBootConnectCount = 0;

    /**
     * Running timestamp in epoch ms: pen-down records set it outright and every point or error
     * record adds 4 ms per time step; handleGetPenRTC also overwrites it.
     */
    private long timeLong;
    /**
     * Last absolute V2 point and force; relative records add their signed offsets to mX and mY,
     * and 0x02 records report these values.
     */
    private int mX;
    private int mY;
    private int mForceNum;
    /**
     * True between a successful notify subscription and the first pen-info reply, which alone may
     * fix the offline total and request the MTU.
     */
    private boolean openFirstCMD;
    private int offLineDataLength;
    /**
     * Next V2 package number to parse while any number is lost; packages with other numbers wait
     * in concurrentDataLinkedQueue.
     */
    private int mExpectAnalyzeNum;
    /**
     * Entry index reported in a 0xC2 reply; frames of the current firmware package from that index
     * onward are queued again.
     */
    private int expectNum;
    /**
     * Buffers V2 packages that arrived out of turn, in arrival order; concurrentLostNumLinkedQueue
     * holds the missing package numbers listed in every acknowledgement frame.
     */
    private ConcurrentLinkedQueue<byte[]> concurrentDataLinkedQueue;
    private ConcurrentLinkedQueue<Integer> concurrentLostNumLinkedQueue;
    /**
     * Makes updata ignore a second call while a download and unzip is running; cleared when the
     * download finishes either way.
     */
    private boolean downLoading;
    private ConcurrentLinkedQueue<Integer> concurrentLostNumSendLinkedQueue;


    /**
     * Recreates the instance when closePenStream has cleared the static reference; the class lock
     * makes concurrent callers share one instance.
     */
    public static BlePenStreamManager getInstance() {
        synchronized (BlePenStreamManager.class) {
            if (mBlePenStreamManager == null) {
                mBlePenStreamManager = new BlePenStreamManager();
            }
        }
        return mBlePenStreamManager;
    }

    /**
     * The handler runs on the main looper, so every queued write, notify request and reconnect
     * step executes on the main thread.
     */
    private BlePenStreamManager() {
        mHandle = new MyHandle(Looper.getMainLooper());
    }

    /**
     * Delegates to BlePenManager; the context later returned by its getmContext is what shared
     * preferences and asset reads here use.
     */
    public boolean init(Context context, byte[] scanRecord) {
        return BlePenManager.getInstance().init(context, scanRecord);
    }

    public void scan(BleScanCallback callback) {
        BlePenManager.getInstance().scan(callback);
    }

    public void cancelScan() {
        BlePenManager.getInstance().cancelScan();
    }


    /**
     * Rejects a null device or callback with IllegalArgumentException before delegating to
     * BlePenManager.
     */
    public void connect(final BleDevice bleDevice, BleGattCallback callback) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("bleDevice can not be Null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        BlePenManager.getInstance().connect(bleDevice, callback);
    }

    public void connect(String mac, BleGattCallback callback) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac can not be Null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        BlePenManager.getInstance().connect(mac, callback);
    }


    /**
     * Posted to the main handler, so the disconnect runs on the main thread after the messages
     * already queued there, even when called from a BLE callback.
     */
    public void disconnect(final BleDevice bleDevice) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("bleDevice can not be Null!");
        }
        if (mHandle != null) {
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    BlePenManager.getInstance().disconnect(bleDevice);
                }
            });

        } else {
            BlePenManager.getInstance().disconnect(bleDevice);
        }
    }

    public void disconnect(final String mac) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac can not be Null!");
        }
        if (mHandle != null) {
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    BlePenManager.getInstance().disconnect(mac);
                }
            });
        } else {
            BlePenManager.getInstance().disconnect(mac);
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return BlePenManager.getInstance().isConnected(bleDevice);
    }

    public boolean isConnected(String mac) {
        return BlePenManager.getInstance().isConnected(mac);
    }


    public void enableLog(boolean enable) {
        BlePenManager.getInstance().enableLog(enable);
    }

    public String getSdkVersion(){
        return BlePenManager.getInstance().getSdkVersion();
    }


    private static final String GET_PEN_INFO = "0218007C";

    /**
     * Like every command method here, only queues the frame: MSG_WRITE_ADD runs on the main
     * handler 10 ms later, appends it to cmdList and writes it at once only if the list was empty;
     * otherwise it waits until earlier frames are written.
     */
    public void getPenInfo() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = GET_PEN_INFO;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }


    private static final String HOVER_MODE = "021000D4";

    /**
     * hoverMode itself is set only when a 0x90 reply arrives, not by this call.
     */
    public void setHoverMode() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = HOVER_MODE;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    private static final String STAND_MODE = "021200FE";

    /**
     * hoverMode is cleared only when a 0x92 or 0x99 reply arrives, not by this call.
     */
    public void setStandMode() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        Log.d(TAG, "setStandMode: " + STAND_MODE);
        message.obj = STAND_MODE;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    private static final String P101_STAND_MODE = "02190069";

    private static final String CLEAR_MEMORY_CACHE = "021700BF";

    /**
     * A 0x97 reply of full length resets the offline total and flag in handleClearMemoryResult.
     */
    public void clearMemoryCache() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = CLEAR_MEMORY_CACHE;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    private static final String PEN_SYN_NUM = "02140080";

    /**
     * Its 0x94 reply fills mPenSyncNum, which onVersionAndserialNumber and the update log read;
     * onNotifySuccess queues it before getPenInfo, so its write goes out first.
     */
    public void getPenSyncNum() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = PEN_SYN_NUM;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }



    private static final String GET_PEN_NAME = "020F0040";

    private void getPenName() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = GET_PEN_NAME;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }


    private static final String SET_PEN_NAME = "0202";

    /**
     * Builds SET_PEN_NAME, the name length as "0" followed by its decimal digits, and the name as
     * ASCII hex, then appends a CRC-8 (ITU) of those bytes as two hex digits. Example: a
     * 6-character name gives the length "06".
     */
    private void setPenName(String setName) {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        String nameAscii = HexUtil.stringToAscii(setName);
        CrcCalculator crc8 = new CrcCalculator(Crc8.Crc8Itu);
        String charLength = "0" + setName.length();
        String sendMessage = SET_PEN_NAME + charLength + nameAscii;
        byte[] timeRTCArray1 = HexUtil.hexStringToBytes(sendMessage);
        long crcValue = crc8.Calc(timeRTCArray1, 0, timeRTCArray1.length);
        String crc = Long.toHexString(crcValue);
        // Long.toHexString drops a leading zero, so a CRC of 0x07 would give "7"; padding keeps
        // the frame an even number of hex digits.
        if (crc.length() == 1) {
            crc = 0 + crc;
        }
        message.obj = sendMessage + crc;
        Log.d(TAG, "setPenName: " + sendMessage + crc);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    private static final String GET_APP_LOCATION = "0208002B";

    private static final String SET_BOOT_INIT = "024201003C";

    private static final String SET_PEN_IAP = "02000083";

    private static final String GET_PEN_RTC = "02150095";

    private static final String SET_PEN_RTC = "021604";

    private static final String SET_PAG_NUM = "021F";

    private static final String SET_OFF_TIME = "021A02";

    private static final String SET_SPP = "021B06";


    private static final String PEN_RESTART_APP = "020300BC";

    /**
     * Does nothing until a pen-info reply has set both versions, and needs mBleDevice from
     * openPenStream. The pen type is the first six characters of the device name, or
     * Constant.DEVICE_NAME when the name is null; testCheckUpdate switches to the TestDown path
     * and Constant.CHANNEL_TEST.
     */
    public void checkVersion(boolean testCheckUpdate, BleCheckVersionCallback bleCheckVersionCallback) {
        if (mSoftVersion != null && mHardVersion != null) {
            String deviceName = mBleDevice.getName();
            String pentype = Constant.DEVICE_NAME;
            if (deviceName != null) {
                pentype = deviceName.subSequence(0, 6).toString();
                Log.d(TAG, "checkVersion: " + pentype);
            }
            String prrv = Constant.CHANNEL;
            String version = mSoftVersion;
            String hversion = mHardVersion;
            String url = Updater.getServer() + "/Main/Down?pentype=" + pentype + "&prrv=" + prrv + "&version=" + version + "&hversion=" + hversion;
            if (testCheckUpdate) {
                url = Updater.getServer() + "/Main/TestDown?pentype=" + pentype + "&prrv=" + Constant.CHANNEL_TEST + "&version=" + version + "&hversion=" + hversion;
            }
            // With a null callback the URL is built but no request is made.
            if (null != bleCheckVersionCallback) {
                Updater.check(url, bleCheckVersionCallback);
            }
        }
    }

    /**
     * Starts the firmware update: downloads and unzips the package list, then asks the pen for its
     * application location; the rest of the sequence is driven by pen replies 0x88, 0x80, 0x82,
     * 0xC2 and 0x83. Calls with an empty URL, a null callback or during a running download are
     * ignored.
     */
    public void updata(String downloadUrl, BleUpdateCallback bleUpdateCallback) {
        if (TextUtils.isEmpty(downloadUrl) || null == bleUpdateCallback) {
            Log.d(TAG, "updata: null");
            return;
        }
        if (downLoading) {
            Log.d(TAG, "updata: now is downLoading:" + downLoading);
            return;
        }
        mBleUpdateCallback = bleUpdateCallback;
        downLoading = true;
        bleUpdateCallback.onUpdateStart();
        // downLoading is cleared in onDownLoadFinished on both outcomes; onDownLoading reports
        // stage 1 with percent 0 whatever percent it receives.
        Updater.downloadAndUnzip(downloadUrl, new BleDownLoadCallback() {
            @Override
            public void onDownLoadFinished(ArrayList packageList) {
                if (packageList != null && packageList.size() > 0) {
                    mPackageList = packageList;
                    bleUpdateCallback.onUpdating(2, "2、进入boot并重启", 0);
                    // The 0x88 reply decides the next step in handleAppLocation.
                    getApplicationLocation();
                } else {
                    bleUpdateCallback.onUpdateFinished(1, "1、下载解压缩失败");
                }
                downLoading = false;
            }

            @Override
            public void onDownLoading(int percent) {
                bleUpdateCallback.onUpdating(1, "1、下载解压缩", 0);
            }
        });


    }

    /**
     * Queues every frame of package currentItem in key order for the serialized writer and reports
     * stage 3; the percent is items done over the total, for example item 2 of 10 gives 20. Frames
     * are read by key 0..size-1, so keys are expected to run consecutively from 0, and
     * mBleUpdateCallback must already be set by updata.
     */
    private void writeFirmware(int currentItem) {
        if (mPackageList == null || mPackageList.size() <= 0) {
            return;
        }
        int size = mPackageList.size();
        mBleUpdateCallback.onUpdating(3, "3、写入固件信息:" + currentItem + "/" + size, currentItem * 100 / size);
        SparseArray<String> headerArray = this.mPackageList.get(currentItem);
        if (headerArray != null) {
            int len2 = headerArray.size();
            for (int i = 0; i < len2; i++) {
                String curHeader = headerArray.get(i);
                Message message = Message.obtain();
                message.what = MSG_WRITE_ADD;
                message.obj = curHeader;
                if (mHandle != null) {
                    // A delay of 0 still goes through the handler, so the frames enter cmdList in
                    // key order.
                    mHandle.sendMessageDelayed(message, 0);
                }
            }
        }
    }

    /**
     * Sent after application location 0x02, after a 0x8F name reply and after any write result
     * other than 0x06 or 0x0F; its 0x80 reply starts the reconnect in handlePenIAP.
     */
    private void setPenIAP() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = SET_PEN_IAP;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * Its 0x88 reply chooses between writing firmware (0x01) and sending the IAP command (0x02);
     * sent after the download and again after the reconnect that follows IAP.
     */
    private void getApplicationLocation() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = GET_APP_LOCATION;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * Starts with "0242", so MSG_WRITE_EXECUTE arms the 200 ms resend timer for it.
     */
    private void setBootInit() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = SET_BOOT_INIT;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * Queued after the 0x06 result for the last package; the 0x83 reply reports whether the update
     * succeeded.
     */
    private void restartApplication() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = PEN_RESTART_APP;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }


    /**
     * The 0x95 reply is turned back into epoch ms in handleGetPenRTC and delivered through
     * onCurrentTime.
     */
    public void getPenRTC() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = GET_PEN_RTC;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * Encodes nowTime (epoch ms) as whole seconds since BASE_TIME_LONG plus 1, four bytes low byte
     * first, followed by a CRC-8 (ITU) over header and time. Example: one day after the base gives
     * 86400 + 1 = 86401 = 0x00015181, sent as bytes 81 51 01 00. Nothing is sent if the base fails
     * to parse.
     */
    public void setPenRTC(long nowTime) {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        try {
            long basetime = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
            long setTime = (nowTime - basetime) / 1000 + 1;
            long temp = setTime;
            byte[] b = new byte[4];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) temp;
                temp >>= 8;
            }
            String timeRTC = HexUtil.formatHexString(b, false);
            CrcCalculator crc8 = new CrcCalculator(Crc8.Crc8Itu);
            byte[] timeRTCArray = HexUtil.hexStringToBytes(SET_PEN_RTC + timeRTC);
            long crcValue = crc8.Calc(timeRTCArray, 0, timeRTCArray.length);
            String crc = Long.toHexString(crcValue);
            if (crc.length() == 1) {
                crc = 0 + crc;
            }
            message.obj = SET_PEN_RTC + timeRTC + crc;
            if (mHandle != null) {
                mHandle.sendMessageDelayed(message, 10);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; no frame is sent and minuteTime is ignored.
     */
    public void setPenOFFTime(int minuteTime) {
        Log.d(TAG, "setPenOFFTime: 该固件不支持设置定时关机");
    }

    /**
     * Each of the three values is sent as two bytes, low byte first, so only its low 16 bits
     * count; for example 0x0800 becomes 00 08. A CRC-8 (ITU) over the whole frame is appended.
     */
    private void setSPP(int PageTimeOut, int PageScanInterval, int PageScanWindow) {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        byte[] a = new byte[2];
        for (int i = 0; i < a.length; i++) {
            a[i] = (byte) PageTimeOut;
            PageTimeOut >>= 8;
        }
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) PageScanInterval;
            PageScanInterval >>= 8;
        }
        byte[] c = new byte[2];
        for (int i = 0; i < c.length; i++) {
            c[i] = (byte) PageScanWindow;
            PageScanWindow >>= 8;
        }
        String timeout = HexUtil.formatHexString(a, false);
        String interval = HexUtil.formatHexString(b, false);
        String windows = HexUtil.formatHexString(c, false);
        CrcCalculator crc8 = new CrcCalculator(Crc8.Crc8Itu);
        byte[] minuteArray = HexUtil.hexStringToBytes(SET_SPP + timeout + interval + windows);
        long crcValue = crc8.Calc(minuteArray, 0, minuteArray.length);
        String crc = Long.toHexString(crcValue);
        if (crc.length() == 1) {
            crc = 0 + crc;
        }

        message.obj = SET_SPP + timeout + interval + windows + crc;
        Log.d(TAG, "setSPP: " + message.obj);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }



    /**
     * Resolves the MAC through BlePenManager; the overload below calls getKey on the result, so
     * the MAC must map to a device.
     */
    public void openPenStream(String bleDeviceMac, BlePenStreamCallback blePenStreamCallback) {
        BleDevice bleDevice = BlePenManager.getInstance().mac2BleDevice(bleDeviceMac);
        openPenStream(bleDevice, blePenStreamCallback);
    }

    /**
     * Resets session state and builds the write and notify callbacks; the subscription itself is
     * requested 200 ms later through MSG_NOTIFY_WHAT. Key and MAC are saved to shared preferences
     * so that handlePenIAP can read them back for the reconnect during an update.
     */
    public void openPenStream(BleDevice bleDevice, BlePenStreamCallback blePenStreamCallback) {
        mBleDevice = bleDevice;
        String key = bleDevice.getKey();
        String mac = bleDevice.getMac();
        SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext())
                .putSP("bleDeviceKey", key);
        SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext())
                .putSP("bleDeviceMac", mac);

        offLineDataAllSize = 0;
        offLineDateCurrentSize = 0;
        mFrameNum = -1;
        mPackageNum = -1;
        penVersion = 0;

        reBootConnectCount = 0;
        batteryNum = 0;
        memoryNum = 0;
        offLineDataLength = 0;

        openFirstCMD = false;
        if (mPackageList != null) {
            mPackageList.clear();
        }
        isPenDown = false;
        mPackageNum = -1;

        reBootConnectCount = 0;
        reBootConnect = false;
        // Fresh queues drop any lost-package bookkeeping and buffered packages from an earlier
        // session.
        concurrentDataLinkedQueue = new ConcurrentLinkedQueue<>();
        concurrentLostNumLinkedQueue = new ConcurrentLinkedQueue<>();
        concurrentLostNumSendLinkedQueue = new ConcurrentLinkedQueue<>();
        packageCurrentItem = 0;
        mBlePenStreamCallback = blePenStreamCallback;
        cmdList = new LinkedList<>();

        // Success pops the finished frame and writes the new head 1 ms later; failure leaves the
        // head in place and rewrites it after 2 ms, so commands go out in order and a failed frame
        // is retried before any later one.
        bleWriteCallback = new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                BleLog.d("onWriteSuccess: " + HexUtil.formatHexString(justWrite, true));
                if (cmdList != null && cmdList.size() > 0) {
                    cmdList.remove();
                }
                if (cmdList != null && cmdList.size() > 0) {
                    String msg = cmdList.getFirst();
                    Message message = Message.obtain();
                    message.what = MSG_WRITE_EXECUTE;
                    message.obj = msg;
                    mHandle.sendMessageDelayed(message, 1);
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                BleLog.d("onWrite Failure " + exception.getDescription());
                if (cmdList != null && cmdList.size() > 0) {
                    String msg = cmdList.getFirst();
                    Message message = Message.obtain();
                    message.what = MSG_WRITE_EXECUTE;
                    message.obj = msg;
                    mHandle.sendMessageDelayed(message, 2);
                    BleLog.d("onWrite Failure and delaed 10 reWrite" + exception.getDescription());
                }
            }
        };

        // After the subscription succeeds, a normal open requests the sync number and pen info,
        // while a reconnect during an update asks for the application location; the open status
        // callback fires 1 s later in both cases.
        bleNotifyCallback = new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                BleLog.d("bleNotifyCallback onNotifySuccess: ");
                openFirstCMD = true;
                isOfflineData = false;
                if (reBootConnect) {
                    getApplicationLocation();
                } else {
                    getPenSyncNum();
                    getPenInfo();
                }
                mHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBlePenStreamCallback.onOpenPenStreamStatus(true, "建立通讯成功");
                    }
                }, 1000);
            }

            // During an update reconnect each failure counts and more than 3 report failure code
            // 2; the disconnect and the failed open status are sent in every case.
            @Override
            public void onNotifyFailure(BleException exception) {
                BleLog.d("onNotifyFailure " + exception.toString());
                if (reBootConnect) {
                    reBootConnectCount++;
                    if (reBootConnectCount > 3) {
                        mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                    }
                }
                disconnect(bleDevice);
                mBlePenStreamCallback.onOpenPenStreamStatus(false, "建立通讯失败");
            }

            // Every notification goes through handleBLEData for the CRC check and dispatch.
            @Override
            public void onCharacteristicChanged(byte[] data) {
                handleBLEData(data);

            }
        };
        // The subscription runs on the main handler 200 ms later with mBleDevice and
        // bleNotifyCallback, which are both assigned above.
        mHandle.sendEmptyMessageDelayed(MSG_NOTIFY_WHAT, 200);

    }


    private BleWriteCallback bleWriteCallback = null;
    private BleNotifyCallback bleNotifyCallback;


    /**
     * Replays notifications from the asset file pen.txt: for each line holding the
     * onCharacteristicChanged marker, the hex after it is stripped of spaces, turned into bytes
     * and passed to handleBLEData every 16 ms on a pool thread, so it takes the same CRC and
     * parsing path as live data.
     */
    private void dataFormAssets() {
        ThreadManager.getThreadPoolProxy().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    InputStream open = BlePenManager.getInstance().getmContext().getAssets().open("pen.txt");
                    InputStreamReader inputStreamReader = new InputStreamReader(open);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("onCharacteristicChanged notify: ")) {
                            String[] split = line.split("onCharacteristicChanged notify: ");
                            String data = split[1];
                            data = data.replace(" ", "");
                            byte[] bytes = HexUtil.hexStringToBytes(data);
                            String s1 = HexUtil.formatHexString(bytes, true);
                            Log.d(TAG, "onNotifySuccess:readfromFile hexString " + s1);
                            Thread.sleep(16);
                            handleBLEData(bytes);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets cmdList to null, which makes later MSG_WRITE_ADD messages drop their frames, and clears
     * the singleton reference so getInstance builds a new instance; returns the stopNotify result,
     * or false when no device was opened.
     */
    private boolean closePenStream() {
        openFirstCMD = false;
        if (mPackageList != null) {
            mPackageList.clear();
        }

        if (cmdList != null) {
            cmdList.clear();
            cmdList = null;
        }
        mBlePenStreamManager = null;

        if (mBleDevice != null) {
            return BlePenManager.getInstance().stopNotify(mBleDevice, Constant.SERVICE_UUID, Constant.NOTIFY_CHARACTION_UUID);
        }
        return false;
    }

    public BlePenStreamCallback getBlePenStreamCallback() {
        return mBlePenStreamCallback;
    }

    /**
     * Drops frames shorter than 2 bytes or whose last byte differs from the CRC-8 (ITU) of all
     * earlier bytes, then dispatches on the second byte; unknown codes are ignored. Synchronized
     * with the parsers, so frames from BLE callbacks and the replay thread are handled one at a
     * time.
     */
    private synchronized void handleBLEData(byte[] penData) {
        if (penData.length < 2) {
            BleLog.d("ignore handleBLEData penData.length < 2");
            return;
        }
        CrcCalculator crc8 = new CrcCalculator(Crc8.Crc8Itu);
        long crcValue = crc8.Calc(penData, 0, penData.length - 1);
        int srcCrc = penData[penData.length - 1] & 0xff;
        if (srcCrc != crcValue) {
            BleLog.d("ignore handleBLEData: crc-->" + crcValue + "         srcCrc-->" + srcCrc);
            return;
        }
        switch (penData[1] & 0xff) {
            case 0x98: {
                handlePenInfoData(penData);
                break;
            }
            case 0x9C: {
                handleActiveReport(penData);
                break;
            }
            // 0x9F and 0xDF both carry coordinate packages; for 0xDF, V1 is acknowledged here
            // while V2 sends its acknowledgement inside handleCoordDataV2.
            case 0x9F: {
                if (penVersion == Constant.Version1) {
                    handleCoordDataV1(penData);
                } else {
                    handleCoordDataV2(penData);
                }
                break;
            }
            case 0x8F: {
                handlePenName(penData);
                break;
            }
            case 0x80: {
                handlePenIAP(penData);
                break;
            }
            case 0x82: {
                handlePenWriteResult(penData);
                break;
            }
            case 0x88: {
                handleAppLocation(penData);
                break;
            }
            case 0x96: {
                handleSetPenRTCResult(penData);
                break;
            }
            case 0x95: {
                handleGetPenRTC(penData);
                break;
            }
            case 0x97: {
                handleClearMemoryResult(penData);
                break;
            }
            case 0x90: {
                handleHoverModeResult(penData);
                break;

            }
            // Both reply codes end hover mode.
            case 0x99:
            case 0x92: {
                handleStandModeResult(penData);
                break;
            }
            case 0xdf: {
                if (penVersion == Constant.Version1) {
                    handleCoordDataV1(penData);
                    handleResponseData();
                } else {
                    handleCoordDataV2(penData);
                }
                break;
            }
            case 0xc2: {
                handlePenExpect(penData);
                break;
            }
            case 0x9B: {
                handleSetSPPData(penData);
                break;
            }
            case 0x94: {
                handlePenSyncNumData(penData);
                break;
            }
            case 0x83: {
                handlePenReStart(penData);
                break;
            }
            default: {
                break;

            }
        }
    }

    /**
     * Disconnects first whatever the status. Status 0x06 reports success, clears reBootConnect and
     * uploads the update log only when both software version and sync number are known; any other
     * status reports failure code 4.
     */
    private void handlePenReStart(byte[] penData) {
        int payloadDataLength = penData.length;
        if (payloadDataLength < 5) {
            BleLog.d("ignore handlePenReStart payloadDataLength<5");
            return;
        }

        disconnect(mBleDevice);
        int status = penData[3] & 0xff;
        if (status == 0x06) {
            reBootConnect = false;
            BleLog.d("OTA升级成功");
            mBleUpdateCallback.onUpdateFinished(0, "OTA升级成功");
            if (TextUtils.isEmpty(mSoftVersion) || TextUtils.isEmpty(mPenSyncNum)) {
            } else {
                Updater.uploadUpdateLog(mSoftVersion, mPenSyncNum);
            }
        } else {
            BleLog.d("OTA升级失败");
            mBleUpdateCallback.onUpdateFinished(4, "OTA升级失败");
        }

    }


    /**
     * Answer to a frame starting with "0242": stops the 200 ms resend timer, marks the response as
     * received and queues the current package's frames from expectNum to the end, 10 ms apart.
     * Example: 20 frames and expectNum 17 queue frames 17, 18 and 19; an expectNum at or past the
     * end queues nothing. Needs mPackageList from an update.
     */
    private void handlePenExpect(byte[] penData) {
        int payloadDataLength = penData.length;
        if (payloadDataLength < 5) {
            BleLog.d("ignore handlePenExpect payloadDataLength<5");
            return;
        }
        mHandle.removeMessages(MSG_TIME_200);
        expectNum = penData[3] & 0xff;
        Log.d(TAG, "handlePenExpect: expectNum" + expectNum);

        if (packageCurrentItem < (mPackageList.size() - 1)) {
            SparseArray<String> sparseArray = mPackageList.get(packageCurrentItem);
            int len = sparseArray.size();
            response = true;
            // For packages before the last one, expectNum 5 or 133 means nothing is resent.
            if (5 == expectNum || expectNum == 133) {

            } else {
                for (int i = expectNum; i < len; i++) {
                    String msg = sparseArray.get(i);
                    Message message1 = Message.obtain();
                    message1.what = MSG_WRITE_ADD;
                    message1.obj = msg;
                    mHandle.sendMessageDelayed(message1, 1);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            SparseArray<String> sparseArray = mPackageList.get(packageCurrentItem);
            int len = sparseArray.size();
            response = true;
            // For the last package nothing is resent when expectNum equals its frame count plus 5,
            // for example 25 for 20 frames.
            if (expectNum == len + 5) {
            } else {
                for (int i = expectNum; i < len; i++) {
                    String msg = sparseArray.get(i);
                    Message message1 = Message.obtain();
                    message1.what = MSG_WRITE_ADD;
                    message1.obj = msg;
                    mHandle.sendMessageDelayed(message1, 1);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Status 0x06 moves on to the next package, or after the last one moves packageCurrentItem
     * past the end and restarts the pen application; 0x0F ends the update with code 4; any other
     * status sends the IAP command again. Example with 3 packages: results for items 0 and 1 queue
     * items 1 and 2, and the result for item 2 triggers the restart.
     */
    private void handlePenWriteResult(byte[] penData) {
        int payloadDataLength = penData.length;
        if (payloadDataLength < 5) {
            BleLog.d("ignore handlePenWriteResult payloadDataLength<5");
            return;
        }

        int status = penData[3] & 0xff;
        if (status == 0x06) {
            int size = mPackageList.size();
            if (packageCurrentItem == size - 1) {
                BleLog.d("updata last package restart application");
                packageCurrentItem++;

                mBleUpdateCallback.onUpdating(4, "4、笔端重启", 100);
                restartApplication();
            } else if (packageCurrentItem < size - 1) {
                packageCurrentItem++;
                writeFirmware(packageCurrentItem);
                BleLog.d("updata package position: " + packageCurrentItem);
            }
        } else if (status == 0x0F) {
            mBleUpdateCallback.onUpdateFinished(4, "OTA升级失败");
        } else {
            setPenIAP();
        }
    }


    /**
     * Reloads the key and MAC saved by openPenStream, disconnects, sets reBootConnect and starts
     * the reconnect chain 1 s later: MSG_SCAN_DELAY, then MSG_CONNECT, then the notify
     * subscription.
     */
    private void handlePenIAP(byte[] penData) {
        int payloadDataLength = penData.length;
        if (payloadDataLength < 4) {
            BleLog.d("ignore handlePenIAP payloadDataLength<4");
            return;
        }
        mBleDeviceKey = SharedPreferencesUtil
                .getInstance(BlePenManager.getInstance().getmContext())
                .getSP("bleDeviceKey");
        mBleDeviceMac = SharedPreferencesUtil
                .getInstance(BlePenManager.getInstance().getmContext())
                .getSP("bleDeviceMac");
        disconnect(mBleDevice);
        reBootConnect = true;
        mHandle.sendEmptyMessageDelayed(MSG_SCAN_DELAY, 1000);
    }



    /**
     * When the length byte is positive, reads ASCII characters from byte 3 up to, not including,
     * the check byte, logs the name and then sends the IAP command.
     */
    private void handlePenName(byte[] penData) {
        if (penData == null) {
            return;
        }
        int payloadDataLength = penData.length;

        if (payloadDataLength < 4) {
            BleLog.d("ignore handlePenName payloadDataLength<4");
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        int valueLen = penData[2];
        if (valueLen > 0) {
            for (int i = 3; i < payloadDataLength - 1; i++) {
                char asciiChar = (char) (penData[i] & 0xff);
                stringBuilder.append(asciiChar);
            }

            String penName = stringBuilder.toString();
            Log.d(TAG, "8F handlePenName: " + penName);
            setPenIAP();
        }
    }


    /**
     * Location 0x01 starts writing from package 0; 0x02 clears reBootConnect and sends the IAP
     * command, whose 0x80 reply begins the reconnect; other values do nothing.
     */
    private void handleAppLocation(byte[] penData) {
        int payloadDataLength = penData.length;
        if (payloadDataLength < 5) {
            BleLog.d("ignore handleAppLocation payloadDataLength<5");
            return;
        }

        int appLoc = penData[3] & 0xff;
        if (appLoc == 0x01) {
            packageCurrentItem = 0;
            writeFirmware(packageCurrentItem);
        } else if (appLoc == 0x02) {
            reBootConnect = false;
            setPenIAP();
        }
    }

    /**
     * Builds the acknowledgement: SET_PAG_NUM, the lost count plus one, the next expected package
     * number, each lost number, then a CRC-8 (ITU). Numbers are masked to 5 bits and written as
     * two hex digits. Example: mPackageNum 4 with lost {2, 3} gives 03, 05, 02, 03; with
     * mPackageNum 31 the next number wraps to 00.
     */
    private void handleResponseData() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        StringBuffer responseBuffer = new StringBuffer();

        String curPackageResponseNum = Integer.toHexString((mPackageNum + 1) & 0x1F);
        if (curPackageResponseNum.length() == 1) {
            curPackageResponseNum = 0 + curPackageResponseNum;
        }
        CrcCalculator crc8 = new CrcCalculator(Crc8.Crc8Itu);
        int responseSize = 1;
        // Before openPenStream has created the lost queue, the frame carries only the count 01 and
        // the next number.
        if (concurrentLostNumLinkedQueue != null) {
            responseSize = concurrentLostNumLinkedQueue.size() + 1;

            String responseSizeHex = Integer.toHexString(responseSize & 0x1F);
            if (responseSizeHex.length() == 1) {
                responseSizeHex = 0 + responseSizeHex;
            }
            responseBuffer.append(SET_PAG_NUM).append(responseSizeHex).append(curPackageResponseNum);

            Iterator<Integer> iterator = concurrentLostNumLinkedQueue.iterator();
            while (iterator.hasNext()) {
                int firstLostNum = iterator.next();
                String firstLostNumHex = Integer.toHexString(firstLostNum & 0x1F);
                if (firstLostNumHex.length() == 1) {
                    firstLostNumHex = 0 + firstLostNumHex;
                }
                responseBuffer.append(firstLostNumHex);
            }
        } else {
            String responseSizes = Integer.toHexString(responseSize & 0x1F);
            if (responseSizes.length() == 1) {
                responseSizes = 0 + responseSizes;
            }
            responseBuffer.append(SET_PAG_NUM).append(responseSizes).append(curPackageResponseNum);
        }


        // The CRC covers the frame built so far and becomes its last byte.
        byte[] pagNumArray = HexUtil.hexStringToBytes(responseBuffer.toString());
        long crcValue = crc8.Calc(pagNumArray, 0, pagNumArray.length);
        String crc = Long.toHexString(crcValue);
        if (crc.length() == 1) {
            crc = 0 + crc;
        }
        responseBuffer.append(crc);
        message.obj = responseBuffer.toString();
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 1);
        }

    }

    /**
     * Frames shorter than the length in byte 2 plus 4 are ignored, as in the other length-checked
     * handlers; a zero byte 3 is logged as success, anything else as failure.
     */
    private void handleSetPenRTCResult(byte[] penData) {
        int payloadDataLength = penData.length;
        int payloadLength = penData[2];
        if (payloadDataLength < payloadLength + 4) {
            BleLog.d("ignore handleSetPenRTCResult payloadDataLength<payloadLength+4");
            return;
        }
        int rs = penData[3] & 0xff;
        if (rs == 0x00) {
            BleLog.d("handleSetPenRTCResult: 设置时间成功");
        } else {
            BleLog.d("handleSetPenRTCResult: 设置时间失败");
        }

    }

    /**
     * Bytes 3..6 hold seconds since BASE_TIME_LONG, low byte first, turned into epoch ms by
     * multiplying by 1000 and adding the base. Example: 86400 seconds gives exactly one day after
     * the base in local time. The result overwrites the shared timeLong that stroke parsing also
     * uses.
     */
    private void handleGetPenRTC(byte[] penData) {
        int payloadDataLength = penData.length;
        int payloadLength = penData[2];
        if (payloadDataLength < payloadLength + 4) {
            BleLog.d("ignore handleGetPenRTC payloadDataLength<payloadLength+4");
            return;
        }
        int index = 3;

        long a = (penData[index++] & 0xFF);
        long b = (penData[index++] & 0xFF) << 8;
        long c = (penData[index++] & 0xFF) << 16;
        long d = (penData[index++] & 0XFF) << 24;
        long l = a + b + c + d;
        timeLong = l * 1000;
        try {
            long basetime = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
            timeLong = timeLong + basetime;
            mBlePenStreamCallback.onCurrentTime(timeLong);
            String formatTime = simpleDateFormat.format(new Date(timeLong));
            BleLog.d("handleGetPenRTC: get formatTime" + formatTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }


    /**
     * Byte 3 is the event: 0x04 disconnects, 0x05 and 0x08 pass battery and memory warnings to the
     * callback, 0x01 is only logged and other values are ignored.
     */
    private synchronized void handleActiveReport(byte[] penData) {
        int payloadDataLength = penData.length;
        int payloadLength = penData[2];
        if (payloadDataLength < payloadLength + 4) {
            BleLog.d("ignore handleActiveReport payloadDataLength<payloadLength+4");
            return;
        }
        switch (penData[3]) {
            case 0x01: {
                BleLog.d("handleActiveReport: 设备启动");

                break;
            }
            case 0x04: {
                BleLog.d("handleActiveReport: 断开蓝牙连接");
                disconnect(mBleDevice);
                break;
            }
            case 0x05: {
                mBlePenStreamCallback.onWarnActiveReport(Constant.WARN_BATTERY);
                break;
            }
            case 0x08: {
                mBlePenStreamCallback.onWarnActiveReport(Constant.WARN_MEMORY);
                break;
            }
        }
    }

    private void handleHoverModeResult(byte[] penData) {
        hoverMode = true;
    }

    private void handleStandModeResult(byte[] penData) {
        hoverMode = false;
    }

    /**
     * Passes byte 3 of the 0x9B reply unchanged to the callback as a warning code.
     */
    private void handleSetSPPData(byte[] penData) {
        byte warn = penData[3];
        mBlePenStreamCallback.onWarnActiveReport(warn);
    }


    /**
     * Resets the offline total and flag, so later records are no longer marked as offline data.
     */
    private void handleClearMemoryResult(byte[] penData) {
        int payloadDataLength = penData.length;
        int payloadLength = penData[2];
        if (payloadDataLength < payloadLength + 4) {
            BleLog.d("ignore handleClearMemoryResult payloadDataLength<payloadLength+4");
            return;
        }
        offLineDataAllSize = 0;
        isOfflineData = false;
    }


    /**
     * Needs at least 18 bytes, that is 14 or more characters between byte 3 and the check byte;
     * each byte becomes one char.
     */
    private void handlePenSyncNumData(byte[] penData) {
        int payloadDataLength = penData.length;

        if (payloadDataLength < 18) {
            BleLog.d("ignore handlePenSyncNumData payloadDataLength<18");
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 3; i < payloadDataLength - 1; i++) {
            char asciiChar = (char) (penData[i] & 0xff);
            stringBuilder.append(asciiChar);
        }
        mPenSyncNum = stringBuilder.toString();
        Log.d(TAG, "handlePenSyncNumData: " + mPenSyncNum);
    }

    /**
     * Payload length 10 puts the fields at byte 3 and 12 at byte 5; any other length leaves the
     * start at 0. Field order: battery, memory, offline length (4 bytes, low first), software
     * version (2 bytes), hardware version (2 bytes).
     */
    private synchronized void handlePenInfoData(byte[] penData) {
        int payloadDataLength = penData.length;
        int payloadLength = penData[2];
        if (payloadDataLength < payloadLength + 4) {
            BleLog.d("ignore handlePenInfoData payloadDataLength<payloadLength+4");
            return;
        }
        int index = 0;
        if (payloadLength == 10) {
            index = 3;
        } else if (payloadLength == 12) {
            index = 5;
        }
        BleLog.d("handlePenInfoData: " + HexUtil.formatHexString(penData, true));
        batteryNum = penData[index++] & 0xff;


        // The & 0xff above already keeps the value non-negative, so only values over 100 are
        // replaced.
        if (batteryNum > 100 || batteryNum < 0) {
            batteryNum = 0;
        }
        memoryNum = penData[index++] & 0xff;


        int a = penData[index++] & 0xFF;
        int b = (penData[index++] & 0XFF) << 8;
        int c = (penData[index++] & 0XFF) << 16;
        int d = (penData[index++] & 0XFF) << 24;
        offLineDataLength = a + b + c + d;

        // Only the first info reply after opening, before any offline record has been counted,
        // fixes the offline total.
        if (openFirstCMD && offLineDateCurrentSize == 0) {
            offLineDataAllSize = offLineDataLength;
        }

        // Version byte pair: high nibble of the first byte, low nibble of the first byte, then the
        // second byte as the main number. Example: 0x23 0x01 gives "1.2.3" and "123".
        int softMinorMinor = (penData[index] & 0xf0) >> 4;
        int softMinor = penData[index++] & 0xf;
        int softMain = penData[index++] & 0xff;
        mSoftVersion = softMain + "." + softMinorMinor + "." + softMinor;
        mSoftVersionInteger = softMain + "" + softMinorMinor + "" + softMinor;
        // The digits-only string is read as a decimal number, so "123" is compared as 123 against
        // Constant.VersionCheck.
        if (Integer.parseInt(mSoftVersionInteger) >= Constant.VersionCheck) {
            penVersion = Constant.Version2;
        } else {
            penVersion = Constant.Version1;
        }

        int hardMinorMinor = (penData[index] & 0xf0) >> 4;
        int hardMinor = penData[index++] & 0xf;
        int hardMain = penData[index++] & 0xff;
        mHardVersion = new StringBuffer().append(hardMain)
                .append(".")
                .append(hardMinorMinor)
                .append(".")
                .append(hardMinor)
                .toString();

        mHardVersionInteger = new StringBuffer().append(hardMain)
                .append(hardMinorMinor)
                .append(hardMinor)
                .toString();


        // 0x84 is 132, so a software version whose digits read 132, such as 1.3.2, skips the MTU
        // request. Otherwise, on the first reply while connected, the MTU is requested and both
        // callbacks are delayed 300 ms; later replies report at once.
        if (Integer.parseInt(mSoftVersionInteger) != 0x84
                && BlePenManager.getInstance().isConnected(mBleDevice) && openFirstCMD) {
            BlePenManager.getInstance().setMtu(mBleDevice);
            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBlePenStreamCallback.onVersionAndserialNumber(mSoftVersion, mPenSyncNum, mHardVersion);
                    mBlePenStreamCallback.onRemainBatteryAndMemory(batteryNum, memoryNum, offLineDataLength);
                }
            }, 300);
            openFirstCMD = false;
        } else {
            mBlePenStreamCallback.onVersionAndserialNumber(mSoftVersion, mPenSyncNum, mHardVersion);
            mBlePenStreamCallback.onRemainBatteryAndMemory(batteryNum, memoryNum, offLineDataLength);
            BleLog.d("handlePenInfoData: batteryNum-->" + batteryNum + "   memoryNum" + memoryNum + "    offLineDataLength" + offLineDataLength);
            openFirstCMD = false;
        }


    }


    /**
     * Whether a pen-down has been reported; a point arriving while false, outside hover mode, is
     * reported as pen-down, and pen-up records clear it.
     */
    private boolean isPenDown;


    /**
     * Parses one V1 package: the top 5 bits of byte 3 are its sequence number, followed by records
     * whose header's low 3 bits give the type. A repeat of the last number is dropped whole, while
     * a gap is only logged. Each record reports through onCoordDraw and moves offset by its fixed
     * size.
     */
    private synchronized void handleCoordDataV1(byte[] payloadData) {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
        }
        int payloadDataLength = payloadData.length;
        int payloadLength = payloadData[2];
        if (payloadDataLength < payloadLength + 4) {
            BleLog.d("ignore handleCoordDataV1 payloadDataLength<payloadLength+4");
            return;
        }
        int offset = 3;
        long rightTime = 0;
        int currentPackageNum = ((payloadData[offset]) & 0xFF) >> 3;
        if (((mPackageNum + 1) % 32) != currentPackageNum) {
            BleLog.d("ignore handleCoordDataV1 lastPackageNum -->" + mPackageNum + "   currentPackageNum-->" + currentPackageNum);
        }
        if (mPackageNum == currentPackageNum) {
            BleLog.d("ignore handleCoordDataV1 mPackageNum == packageNum  重复询问" + currentPackageNum);
            return;
        }
        mPackageNum = currentPackageNum;
        while (offset < payloadLength) {
            // offset points at the command header byte, index at its payload
            int index = offset + 1;
            // Every record counts 8 toward offline progress while a total is set. Example with
            // total 16: the first two records are offline (8, 16), the third (24) is not and
            // resets the total to 0, which stops the counting.
            if (offLineDataAllSize > 0 && !hoverMode) {
                offLineDateCurrentSize = offLineDateCurrentSize + 8;
                BleLog.d("handleCoordDataV1: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                if (!isOfflineData) {
                    offLineDataAllSize = 0;
                }

            }
            int commandNumber = payloadData[offset] & 0b00000111;
            switch (commandNumber) {
                // Pen-down: stroke number, then 4-byte seconds since the base, low byte first; 6
                // bytes including the header.
                case 0x01: {
                    strokeNum = payloadData[index++] & 0xFF;

                    long a = payloadData[index++] & 0xFF;
                    long b = (payloadData[index++] & 0XFF) << 8;
                    long c = (payloadData[index++] & 0XFF) << 16;
                    long d = (payloadData[index++] & 0XFF) << 24;
                    timeLong = (a + b + c + d) * 1000;
                    try {
                        long basetime = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
                        timeLong = timeLong + basetime;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV1: penDown strokeNum--->" + strokeNum + "    formatTime" + formatTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    isPenDown = true;
                    CoordinateInfo coordinateInfo = new CoordinateInfo(Constant.PEN_DOWN_MESSAGE, pageAddress,
                            0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize
                    );
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    offset += 6;
                    break;
                }
                case 0x02: {
                    CoordinateInfo coordinateInfo = new CoordinateInfo(Constant.PEN_OTHER_MESSAGE, pageAddress,
                            0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize
                    );
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    offset += 3;
                    break;
                }
                case 0x03: {
                    byte addressByte1 = payloadData[index++];
                    byte addressByte2 = payloadData[index++];
                    byte addressByte3 = payloadData[index++];
                    byte addressByte4 = payloadData[index++];
                    byte addressByte5 = payloadData[index++];
                    byte addressByte6 = payloadData[index++];
                    byte addressByte7 = payloadData[index++];
                    // Each field is 12 bits, a whole byte plus a nibble. Example: bytes 05 12 03
                    // give page 5 + (2 << 8) = 517 and book 1 + (3 << 4) = 49.
                    int page = (addressByte1 & 0XFF) + ((addressByte2 & 0x0F) << 8);
                    int book = ((addressByte2 & 0XF0) >> 4) + ((addressByte3 & 0XFF) << 4);
                    int shelf = (addressByte4 & 0XFF) + ((addressByte5 & 0x0F) << 8);
                    int section = (addressByte6 & 0XFF) + ((addressByte7 & 0x0F) << 8);
                    pageAddress = String.format("%s.%s.%s.%s", section, shelf, book, page);
                    BleLog.d("handleCoordDataV1   应用页地址 pageAddress==" + pageAddress);
                    offset += 8;
                    break;

                }
                // Point: frame number (6 bits) and the low force bits share the first byte, then
                // the force high byte, time step, X low and high, Y low and high; 8 bytes
                // including the header.
                case 0x04: {

                    rightCount++;

                    // A frame is continuous when it is the previous number plus one or wraps from
                    // 63 to 0: 62 then 63 and 63 then 0 are continuous, 10 then 12 is not.
                    int lastFrameNum = payloadData[index] & 0x3F;
                    if (lastFrameNum == 0) {
                        if (mFrameNum == 63) {
                            consequent = true;
                        } else {
                            consequent = false;
                        }
                    } else if (lastFrameNum == mFrameNum + 1) {
                        consequent = true;

                    } else {
                        consequent = false;

                    }
                    mFrameNum = lastFrameNum;
                    // 10-bit force whose low 2 bits are the top bits of the first byte. Example:
                    // 0xC5 then 0x10 gives frame 5 and force 3 + (16 << 2) = 67.
                    int forceLowBits = (payloadData[index++] & 0xC0) >> 6;
                    int forceHighBits = (payloadData[index++] & 0xFF) << 2;
                    int forceNum = forceLowBits + forceHighBits;
                    rightTime = payloadData[index++] & 0xFF;
                    byte coordinateXLow = payloadData[index++];
                    byte coordinateXHigh = payloadData[index++];
                    byte coordinateYLow = payloadData[index++];
                    byte coordinateYHigh = payloadData[index++];
                    // Putting the high byte before the low one and reading big-endian shorts
                    // decodes little-endian unsigned values; low 0x34 and high 0x12 give 0x1234 =
                    // 4660.
                    ByteBuffer bb = ByteBuffer.allocate(8);
                    bb.put(coordinateXHigh);
                    bb.put(coordinateXLow);
                    bb.put(coordinateYHigh);
                    bb.put(coordinateYLow);
                    int x = bb.getShort(0) & 0XFFFF;
                    int y = bb.getShort(2) & 0XFFFF;
                    // Each time step is 4 ms, so a step of 5 moves the clock 20 ms.
                    timeLong = timeLong + 4 * rightTime;
                    String formatTime = simpleDateFormat.format(new Date(timeLong));
                    BleLog.d("handleCoordDataV1   " + "x=" + x + "   y=" + y + "   frameNum: ==" + mFrameNum + "    strokeNum===" + strokeNum + "   forceNum===" + forceNum + " formatTime" + formatTime);
                    int status = Constant.PEN_COODINAT_MESSAGE;
                    if (!isPenDown && !hoverMode) {
                        isPenDown = true;
                        status = Constant.PEN_DOWN_MESSAGE;
                    }
                    CoordinateInfo coordinateInfo = new CoordinateInfo(status, pageAddress, x, y, forceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    offset += 8;
                    break;
                }
                // Decode error: frame byte, status byte, time step; 4 bytes including the header.
                // The event is reported before its time step is added.
                case 0x05: {
                    int lastFrameNum = payloadData[index++] & 0x3F;
                    if (lastFrameNum == 0) {
                        if (mFrameNum == 63) {
                            consequent = true;
                        } else {
                            consequent = false;
                        }
                    } else if (lastFrameNum == mFrameNum + 1) {
                        consequent = true;
                    } else {
                        consequent = false;
                    }
                    mFrameNum = lastFrameNum;
                    this.errorCount++;
                    String errorMsg = "";
                    byte statusFF = payloadData[index++];
                    switch (statusFF) {
                        case 0x01: {
                            errorMsg = "解码失败(0)";

                            break;
                        }
                        case 0x02: {
                            errorMsg = "解码错误(非0)";

                            break;
                        }
                        case 0x05: {
                            errorMsg = "非点阵纸";

                            break;
                        }

                    }
                    CoordinateInfo coordinateInfo = new CoordinateInfo(Constant.PEN_OTHER_MESSAGE, pageAddress,
                            0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize
                    );
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    rightTime = payloadData[index++] & 0xFF;
                    timeLong = timeLong + 4 * rightTime;

                    String formatTime = simpleDateFormat.format(new Date(timeLong));
                    BleLog.d("handleCoordDataV1   errorMsg=" + errorMsg + "   frameNum: ==" + mFrameNum + "    strokeNum===" + strokeNum + " formatTime" + formatTime);
                    offset += 4;
                    break;
                }
                // Skipped without reporting anything.
                case 0x06: {

                    offset += 4;
                    break;
                }
                // Pen-up is reported with the address in effect so far; the 7 address bytes that
                // follow replace pageAddress only afterwards.
                case 0x07: {

                    CoordinateInfo coordinateInfo = new CoordinateInfo(Constant.PEN_UP_MESSAGE, pageAddress,
                            0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    isPenDown = false;

                    byte addressByte1 = payloadData[index++];
                    byte addressByte2 = payloadData[index++];
                    byte addressByte3 = payloadData[index++];
                    byte addressByte4 = payloadData[index++];
                    byte addressByte5 = payloadData[index++];
                    byte addressByte6 = payloadData[index++];
                    byte addressByte7 = payloadData[index++];
                    int page = (addressByte1 & 0XFF) + ((addressByte2 & 0x0F) << 8);
                    int book = ((addressByte2 & 0XF0) >> 4) + ((addressByte3 & 0XFF) << 4);
                    int shelf = (addressByte4 & 0XFF) + ((addressByte5 & 0x0F) << 8);

                    int section = (addressByte6 & 0XFF) + ((addressByte7 & 0x0F) << 8);

                    pageAddress = String.format("%s.%s.%s.%s", section, shelf, book, page);
                    BleLog.d("handleCoordDataV1   penUp 应用页地址pageAddress==" + pageAddress);
                    offset += 8;
                    break;

                }
                default: {
                    // unknown command: offset cannot advance, stop parsing
                    return;
                }
            }
        }
    }

    /**
     * Tracks V2 package sequence numbers (top 5 bits of byte 3, wrapping at 32): it records gaps
     * as lost, answers 0xDF frames with an acknowledgement, and keeps parsing in sequence order by
     * buffering packages that arrive while any number is lost.
     */
    private synchronized void handleCoordDataV2(byte[] payloadData) {
        BleLog.d("handleCoordDataV2: " + HexUtil.formatHexString(payloadData, true));
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
        }


        int payloadDataLength = payloadData.length;
        int payloadLength = payloadData[2] & 0xFF;
        if (payloadDataLength < payloadLength + 4) {
            BleLog.d("ignore handleCoordDataV2 payloadDataLength<payloadLength+4");
            return;
        }
        int offset = 3;
        int currentPackageNum = ((payloadData[offset]) & 0xFF) >> 3;
        // A repeat of the last number is not parsed again, but a repeated 0xDF frame still gets a
        // fresh acknowledgement.
        if (mPackageNum == currentPackageNum) {
            BleLog.d("ignore handleCoordDataV2 mPackageNum == packageNum  重复询问" + currentPackageNum);
            if ((payloadData[1] & 0xFF) == 0XDF) {
                handleResponseData();
            }
            return;
        }

        // First package after opening: its predecessor is taken as accepted, so 0 is preceded by
        // 31 and 7 by 6, and no loss is recorded.
        if (mPackageNum == -1) {
            if (currentPackageNum == 0) {
                mPackageNum = 31;
            } else {
                mPackageNum = currentPackageNum - 1;
                mPackageNum = mPackageNum % 32;
            }
        }
        int lastPackageNumStep = (mPackageNum + 1) % 32;
        // package numbers wrap at 32; shift to compare across the wrap
        int shiftedPackageNum = currentPackageNum;
        if (currentPackageNum < lastPackageNumStep) {
            shiftedPackageNum = currentPackageNum + 32;
        }
        // Only numbers up to 16 ahead of the expected one move the sequence on, and every skipped
        // number becomes lost. Example: last 30, current 1, shifted 33, so 31 and 0 are lost. A
        // resent older package, such as 8 when 10 is expected (shifted 40 > 26), changes nothing.
        // No tracking happens in hover mode.
        if (!hoverMode && lastPackageNumStep <= shiftedPackageNum && shiftedPackageNum <= lastPackageNumStep + 16) {
            if (lastPackageNumStep != currentPackageNum) {

                for (int i = lastPackageNumStep; i < shiftedPackageNum; i++) {
                    int packageLostNum = i % 32;
                    if (!concurrentLostNumLinkedQueue.contains(packageLostNum)) {
                        concurrentLostNumLinkedQueue.add(packageLostNum);
                        Log.d(TAG, "handleCoordDataV2: lost add" + packageLostNum);
                        Iterator<Integer> iterator = concurrentLostNumLinkedQueue.iterator();
                        while (iterator.hasNext()) {
                            int firstLostNum = iterator.next();
                            Log.d(TAG, "handleCoordDataV2: lost list " + firstLostNum);
                        }
                    }
                }
            }
            mPackageNum = currentPackageNum;
        }
        // A 0xDF package always becomes the last number and is acknowledged with the current lost
        // list.
        if ((payloadData[1] & 0xFF) == 0XDF) {
            mPackageNum = currentPackageNum;
            handleResponseData();
        }
        // With nothing lost, the package is parsed at once and the following number is expected.
        if (concurrentLostNumLinkedQueue.isEmpty()) {
            handleCoordDataV2Analyze(payloadData);
            mExpectAnalyzeNum = (currentPackageNum + 1) % 32;
        } else {
            // Only the package whose turn it is gets parsed, then buffered packages are drained
            // while the queue head carries the next number. Example: 5 lost with 6 and 7 buffered;
            // when 5 arrives it is parsed, then 6 and 7, and 8 becomes expected.
            if (currentPackageNum == mExpectAnalyzeNum) {
                Log.d(TAG, "handleCoordDataV2: packageNum-->" + currentPackageNum + "      mExpectAnalyzeNum-->" + mExpectAnalyzeNum);
                handleCoordDataV2Analyze(payloadData);
                if (concurrentLostNumLinkedQueue.contains(currentPackageNum)) {
                    concurrentLostNumLinkedQueue.remove(Integer.valueOf(currentPackageNum));
                    Log.d(TAG, "handleCoordDataV2:   lost list remove  mExpectAnalyzeNum-->" + mExpectAnalyzeNum);
                }
                mExpectAnalyzeNum = (mExpectAnalyzeNum + 1) % 32;
                byte[] firstSaveData = concurrentDataLinkedQueue.peek();
                if (firstSaveData != null) {
                    int laterPackageNum = (firstSaveData[3] & 0xff) >> 3;
                    while (mExpectAnalyzeNum == laterPackageNum) {
                        handleCoordDataV2Analyze(firstSaveData);
                        concurrentDataLinkedQueue.poll();
                        Log.d(TAG, "handleCoordDataV2: concurrentLostNumLinkedQueue.poll() mExpectAnalyzeNum:" + mExpectAnalyzeNum);
                        mExpectAnalyzeNum = (mExpectAnalyzeNum + 1) % 32;
                        firstSaveData = concurrentDataLinkedQueue.peek();
                        if (firstSaveData != null) {
                            laterPackageNum = (firstSaveData[3] & 0xff) >> 3;
                        }

                    }
                }
            } else {
                // Out of turn: stored in arrival order; the drain above looks only at the head, so
                // a buffered package is parsed once it is at the head with the expected number.
                concurrentDataLinkedQueue.offer(payloadData);
                Log.d(TAG, "handleCoordDataV2: concurrentDataLinkedQueue.offer 存储  " + mPackageNum);
            }
        }

    }


    /**
     * Walks the records of one V2 package, where the header's low 3 bits give the type. Types 4, 5
     * and 6 may pack several records behind one header, counted in its top 5 bits, except at byte
     * 3, where those bits are the package number and the count is taken as 1.
     */
    private synchronized void handleCoordDataV2Analyze(byte[] payloadData) {
        int payloadLength = payloadData[2] & 0xff;
        int offset = 3;
        Log.d(TAG, "handleCoordDataV2:mPackageNum--->" + mPackageNum);
        while (offset < payloadLength) {
            // offset points at the command header byte, index at its payload
            int index = offset + 1;
            if (offLineDataAllSize > 0 && !hoverMode) {
                offLineDateCurrentSize = offLineDateCurrentSize + 8;
                BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                if (!isOfflineData) {
                    offLineDataAllSize = 0;
                }
            }
            int commandNumber = payloadData[offset] & 0b00000111;
            switch (commandNumber) {

                // Pen-down: stroke, frame, a step in 4 ms units, then 4-byte seconds since the
                // base, low first; 8 bytes including the header. Example: step 25 and 10 seconds
                // give 10000 + 100 ms after the base.
                case 0x01: {
                    BleLog.d("handleCoordDataV2 size01 penDown:----->");
                    strokeNum = payloadData[index++] & 0xff;
                    mFrameNum = payloadData[index++] & 0xff;
                    int timedb = payloadData[index++] & 0xFF;
                    long a = payloadData[index++] & 0xFF;
                    long b = (payloadData[index++] & 0XFF) << 8;
                    long c = (payloadData[index++] & 0XFF) << 16;
                    long d = (payloadData[index++] & 0XFF) << 24;
                    long l = a + b + c + d;
                    l *= 1000;
                    timeLong = l + timedb * 4;

                    try {
                        long basetime = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
                        BleLog.d("handleCoordDataV2: baseTime--->" + basetime + "   解析timeLong" + timeLong);
                        timeLong = timeLong + basetime;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV2: strokeNum--->" + strokeNum + "    formatTime" + formatTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    isPenDown = true;
                    CoordinateInfo coordinateInfo = new CoordinateInfo(Constant.PEN_DOWN_MESSAGE, pageAddress,
                            0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    offset += 8;
                    break;
                }
                // Reports the last absolute point and force held in mX, mY and mForceNum.
                case 0x02: {

                    BleLog.d("handleCoordDataV2 size02 系列编码:");
                    CoordinateInfo coordinateInfo = new CoordinateInfo(Constant.PEN_OTHER_MESSAGE, pageAddress,
                            mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    offset += 3;
                    break;
                }

                case 0x03: {

                    BleLog.d("handleCoordDataV2 size03 应用页地址:");
                    byte addressByte1 = payloadData[index++];
                    byte addressByte2 = payloadData[index++];
                    byte addressByte3 = payloadData[index++];
                    int page = (addressByte1 & 0XFF) + ((addressByte2 & 0x0F) << 8);
                    int book = ((addressByte2 & 0XF0) >> 4) + ((addressByte3 & 0XFF) << 4);
                    byte addressByte4 = payloadData[index++];
                    byte addressByte5 = payloadData[index++];
                    byte addressByte6 = payloadData[index++];
                    byte addressByte7 = payloadData[index++];
                    int shelf = (addressByte4 & 0XFF) + ((addressByte5 & 0x0F) << 8);
                    int section = (addressByte6 & 0XFF) + ((addressByte7 & 0x0F) << 8);
                    pageAddress = String.format("%s.%s.%s.%s", section, shelf, book, page);
                    BleLog.d("handleCoordDataV2   pageAddress==" + pageAddress);

                    offset += 8;
                    break;
                }

                case 0x04: {

                    // The first point takes 7 bytes including the header and each further point 6,
                    // each further one counting toward offline progress; index is not reset, so
                    // point records are read back to back.
                    int pointABSCount = (payloadData[offset] >> 3) & 0X1F;
                    if (offset == 3) {
                        pointABSCount = 1;
                    }
                    for (int j = 0; j < pointABSCount; j++) {
                        BleLog.d("handleCoordDataV2 size04 页内绝对地址次数:" + j);
                        if (j == 0) {
                            offset += 7;
                        } else {
                            offset += 6;
                            if (offLineDataAllSize > 0 && !hoverMode) {
                                offLineDateCurrentSize = offLineDateCurrentSize + 8;
                                BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                                isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                                if (!isOfflineData) {
                                    offLineDataAllSize = 0;
                                }
                            }
                        }
                        // Force is 10 bits: the first byte plus the low 2 bits of the second,
                        // whose top 6 bits are the time step. Example: 0x2C 0x15 gives force 44 +
                        // 256 = 300 and step 5, that is 20 ms.
                        mForceNum = (payloadData[index++] & 0XFF) + ((payloadData[index] & 0X03) << 8);
                        long rightTime = (payloadData[index++] >> 2) & 0X3f;
                        byte coordinateXLow = payloadData[index++];
                        byte coordinateXHigh = payloadData[index++];
                        byte coordinateYLow = payloadData[index++];
                        byte coordinateYHigh = payloadData[index++];
                        ByteBuffer bb = ByteBuffer.allocate(8);
                        bb.put(coordinateXHigh);
                        bb.put(coordinateXLow);
                        bb.put(coordinateYHigh);
                        bb.put(coordinateYLow);

                        mX = bb.getShort(0) & 0XFFFF;
                        mY = bb.getShort(2) & 0XFFFF;

                        timeLong = timeLong + 4 * rightTime;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV2   x=" + mX + "   y=" + mY + "    strokeNum===" + strokeNum + "   mForceNum===" + mForceNum + " formatTime" + formatTime);
                        int status = Constant.PEN_COODINAT_MESSAGE;
                        if (!isPenDown && !hoverMode) {
                            isPenDown = true;
                            status = Constant.PEN_DOWN_MESSAGE;
                        }
                        CoordinateInfo coordinateInfo = new CoordinateInfo(status, pageAddress, mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    }
                    break;
                }

                case 0x05: {

                    // Error records: the first takes 3 bytes including the header and each further
                    // one 2, each holding a status byte and a time step.
                    int decodeErrorCount = (payloadData[offset] >> 3) & 0X1F;
                    if (offset == 3) {
                        decodeErrorCount = 1;
                    }
                    for (int j = 0; j < decodeErrorCount; j++) {
                        BleLog.d("handleCoordDataV2 size05 解码失败次数:" + j);
                        if (j == 0) {
                            offset += 3;
                        } else {
                            offset += 2;
                            if (offLineDataAllSize > 0 && !hoverMode) {
                                offLineDateCurrentSize = offLineDateCurrentSize + 8;
                                BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                                isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                                if (!isOfflineData) {
                                    offLineDataAllSize = 0;
                                }
                            }
                        }
                        String errorMsg = "";
                        int statusFF = payloadData[index++];
                        switch (statusFF) {
                            case 0x01: {
                                errorMsg = "解码失败(0)";

                                break;
                            }
                            case 0x02: {
                                errorMsg = "解码错误(非0)";
                                break;
                            }
                            case 0x05: {
                                errorMsg = "非点阵纸";
                                break;
                            }
                        }
                        long rightTime = payloadData[index++] & 0XFF;
                        timeLong = timeLong + 4 * rightTime;

                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV2   errorMsg=" + errorMsg + "    strokeNum===" + strokeNum + " formatTime" + formatTime);
                    }
                    break;
                }

                case 0x06: {
                    // Relative points: the first takes 5 bytes including the header and each
                    // further one 4; force and time step as for absolute points, then signed X and
                    // Y offsets added to the last position. Example: mX 1000 and offset byte 0xFE
                    // give 998.
                    int pointCount = (payloadData[offset] >> 3) & 0X1F;
                    if (offset == 3) {
                        pointCount = 1;
                    }
                    for (int j = 0; j < pointCount; j++) {
                        BleLog.d("handleCoordDataV2 size06 页内相对偏移地址:" + j);
                        if (j == 0) {
                            offset += 5;
                        } else {
                            offset += 4;
                            if (offLineDataAllSize > 0 && !hoverMode) {
                                offLineDateCurrentSize = offLineDateCurrentSize + 8;
                                BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                                isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                                if (!isOfflineData) {
                                    offLineDataAllSize = 0;
                                }
                            }
                        }
                        mForceNum = (payloadData[index++] & 0XFF) + ((payloadData[index] & 0X03) << 8);
                        long rightTime = payloadData[index++] >> 2  & 0x3F;
                        timeLong = timeLong + 4 * rightTime;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        int offsetX = payloadData[index++];
                        int offsetY = payloadData[index++];
                        mX = mX + offsetX;
                        mY = mY + offsetY;

                        BleLog.d("handleCoordDataV2   x=" + mX + "   y=" + mY + "    strokeNum===" + strokeNum + "   mForceNum===" + mForceNum + " formatTime" + formatTime);
                        int status = Constant.PEN_COODINAT_MESSAGE;
                        if (!isPenDown && !hoverMode) {
                            status = Constant.PEN_DOWN_MESSAGE;
                            isPenDown = true;
                        }
                        CoordinateInfo coordinateInfo = new CoordinateInfo(status, pageAddress, mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    }
                    break;
                }

                // Pen-up, then five bytes: a 16-bit frame count, low first, added to mFrameNum
                // modulo 256, and three single-byte counts that are only logged; 6 bytes including
                // the header.
                case 0x07: {
                    BleLog.d("handleCoordDataV2 size07 penUp:----->");
                    CoordinateInfo coordinateInfo = new CoordinateInfo(Constant.PEN_UP_MESSAGE, pageAddress, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    isPenDown = false;

                    int byte1 = payloadData[index++];
                    int byte2 = payloadData[index++];
                    int byte3 = payloadData[index++];
                    int byte4 = payloadData[index++];
                    int byte5 = payloadData[index++];
                    int frameCount = (((byte2 & 0xFF)) << 8) + (byte1 & 0xFF);
                    mFrameNum = mFrameNum + frameCount;
                    mFrameNum = mFrameNum & 0xFF;

                    int failureCount = byte3 & 0xFF;

                    int errorCount = byte4 & 0xFF;

                    int notPageCount = byte5 & 0xFF;
                    Log.d(TAG, "handleCoordDataV2:  frameCount:" + frameCount +
                            "    mFrameNum:" + mFrameNum + "  failureCount" + failureCount + "   errorCount" + errorCount + "   notPageCount" + notPageCount);

                    offset += 6;
                    break;
                }
                // A type of unknown size stops parsing the rest of this package.
                default: {
                    Log.d(TAG, "handleCoordDataV2 default error:" + HexUtil.formatHexString(payloadData, true));
                    return;
                }
            }
        }
    }


    /**
     * Incremented by V1 point records and V1 error records respectively.
     */
    private long rightCount;
    private long errorCount;


    private MyHandle mHandle = null;

    /**
     * All message handling runs on the main looper: queuing (MSG_WRITE_ADD), writing the queue
     * head (MSG_WRITE_EXECUTE), the "0242" resend timer (MSG_TIME_200), the notify subscription
     * and the reconnect chain used during a firmware update.
     */
    class MyHandle extends Handler {
        MyHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Rewrites the frame directly, without going through cmdList, unless the 0xC2
                // handler has set response within the 200 ms.
                case MSG_TIME_200: {
                    if (!response) {
                        String msg1 = (String) msg.obj;
                        Message message1 = Message.obtain();
                        message1.what = MSG_WRITE_EXECUTE;
                        message1.obj = msg1;
                        sendMessageDelayed(message1, 1);
                    }
                    break;
                }
                // Writes at once only when the new frame is the sole entry; otherwise the write
                // callback picks it up once the earlier frames are done.
                case MSG_WRITE_ADD: {
                    String msg1 = (String) msg.obj;
                    if (cmdList == null) {
                        return;
                    }
                    cmdList.add(msg1);
                    if (cmdList.size() == 1) {
                        Message message = Message.obtain();
                        message.what = MSG_WRITE_EXECUTE;
                        message.obj = msg1;
                        sendMessageDelayed(message, 1);
                    }
                    break;
                }

                case MSG_WRITE_EXECUTE: {
                    String msgObj = (String) msg.obj;
                    BlePenManager.getInstance().write(mBleDevice, Constant.SERVICE_UUID, Constant.WRITE_CHARACTION_UUID, HexUtil.hexStringToBytes(msgObj), bleWriteCallback);
                    // For frames starting with "0242", response is cleared and a resend is
                    // scheduled 200 ms later; only the 0xC2 handler sets response again.
                    if (msgObj.startsWith("0242")) {
                        response = false;
                        Message message = Message.obtain();
                        message.what = MSG_TIME_200;
                        message.obj = msgObj;
                        sendMessageDelayed(message, 200);
                    }
                    break;
                }
                case MSG_NOTIFY_WHAT: {
                    Log.d(TAG, "MSG_NOTIFY_WHAT: " + System.currentTimeMillis());
                    BlePenManager.getInstance().notify(mBleDevice, Constant.SERVICE_UUID, Constant.NOTIFY_CHARACTION_UUID, bleNotifyCallback);

                    break;
                }
                case MSG_OVERTIME: {
                    break;
                }
                // Ignored once reBootConnect has been cleared; otherwise stops any scan and
                // connects to the saved MAC 500 ms later.
                case MSG_SCAN_DELAY: {
                    if (!reBootConnect) {
                        return;
                    }
                    BlePenManager.getInstance().cancelScan();
                    Message message1 = Message.obtain();
                    message1.what = MSG_CONNECT;
                    message1.obj = mBleDeviceMac;
                    mHandle.sendMessageDelayed(message1, 500);
                    Log.d(TAG, "onScanning and connecting: " + mBleDeviceMac);
                    break;
                }
                case MSG_CONNECT: {
                    String mac = (String) msg.obj;
                    Log.d(TAG, "connecting : " + mac);
                    if (mac != null) {
                        // Failure and disconnect callbacks for other MACs are ignored. A failed
                        // connect, or a disconnect during the reconnect, counts one attempt and
                        // retries after 3 s; more than 3 attempts end the update with code 2.
                        BlePenManager.getInstance().connect(mac, new BleGattCallback() {
                            @Override
                            public void onStartConnect() {
                                Log.d(TAG, "onStartConnect: ");
                            }

                            @Override
                            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                                if (!bleDevice.getMac().equals(mBleDeviceMac)) {
                                    return;
                                }
                                Log.d(TAG, "onConnectFail: " + bleDevice.getMac());
                                reBootConnectCount++;
                                if (reBootConnectCount > 3) {
                                    mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                                } else {
                                    disconnect(bleDevice);
                                    mHandle.sendEmptyMessageDelayed(MSG_SCAN_DELAY, 3000);
                                }


                            }

                            @Override
                            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                                Log.d(TAG, "onConnectSuccess: " + bleDevice.getMac() + "   --->" + System.currentTimeMillis());


                                // The notify subscription waits 5 s after connecting; its success
                                // then asks for the application location, since reBootConnect is
                                // true.
                                if (mBlePenStreamCallback != null) {
                                    sendEmptyMessageDelayed(MSG_NOTIFY_WHAT, 5000);
                                    reBootConnect = true;
                                }
                            }

                            @Override
                            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                                Log.d(TAG, "onDisConnected: " + bleDevice.getMac());
                                if (!bleDevice.getMac().equals(mBleDeviceMac)) {
                                    return;
                                }
                                if (reBootConnect) {
                                    disconnect(bleDevice);
                                    reBootConnectCount++;
                                    if (reBootConnectCount > 3) {
                                        mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                                    } else {
                                        mHandle.sendEmptyMessageDelayed(MSG_SCAN_DELAY, 3000);
                                    }
                                }
                            }
                        });
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }

}
