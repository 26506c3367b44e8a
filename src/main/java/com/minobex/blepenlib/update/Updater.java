/*
 * Checks an update server for pen firmware and turns a downloaded image into hex-string BLE frames
 * with a CRC-8. check parses the server's JSON reply for BleCheckVersionCallback. downloadAndUnzip
 * fetches the image, and unZipFirmware splits it into one header frame group followed by body
 * groups for BleDownLoadCallback. All network work runs on the ThreadManager pool, so callbacks
 * arrive on a worker thread. packageList and mSyncNum are static and shared: each download
 * rebuilds the list and restarts numbering at zero.
 */
package com.minobex.blepenlib.update;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleDownLoadCallback;
import com.minobex.blepenlib.constant.Constant;
import com.minobex.blepenlib.crccalc.Crc8;
import com.minobex.blepenlib.crccalc.CrcCalculator;
import com.minobex.blepenlib.utils.HexUtil;
import com.minobex.blepenlib.utils.ThreadManager;

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Updater {

    private static final String TAG = "Updater_tag";

    /**固件包集合*/
    private static ArrayList<SparseArray<String>> packageList;

    /**固件更新帧序号*/
    private static byte mSyncNum = 0;

    /**下载url*/
    private static String mDownloadUrl;

    /**包总大小*/
    private static int PACKAGE_SIZE         = 1912;

    /**分包包大小*/
    private static int PACKAGE_LENGTH       = 15;

    /**升级服务器地址, 可由系统属性 blepen.server 设置*/
    public static String getServer() {
        // The system property blepen.server is read on every call, so setting it at runtime
        // redirects later requests; without it a built-in default host is used.
        return System.getProperty("blepen.server", "http://203.0.113.10:83");
    }

    /**
     * Runs the query on the pool and reports a code: 1 with the download URL for a newer release,
     * 0 when already current, or HTTP 400 for a failed request or bad reply.
     */
    public static void check(final String checkUrl, final BleCheckVersionCallback bleCheckVersionCallback) {
        Log.d(TAG, "check: URL--->" + checkUrl);

        ThreadManager.getThreadPoolProxy().execute(
                new Runnable() {
                    @Override
                    public void run() {

                        String result = HttpUrlConnect.getString(checkUrl);
                        if (result == null) {
                            bleCheckVersionCallback.onCheckVersion(HttpsURLConnection.HTTP_BAD_REQUEST, null, "请检查手机网络状态");
                        } else {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(result);
                                String state = jsonObject.optString("State");
                                String newFir = jsonObject.optString("NewFir");
                                // State "0" marks a normal reply; within it, NewFir "0" is the
                                // branch that reads Data and reports a release.
                                if (TextUtils.equals(state, "0")) {
                                    if (TextUtils.equals(newFir, "0")) {
                                        String data = jsonObject.optString("Data");
                                        Log.d(TAG, "check: result--->" + data);
                                        // Data holds a JSON object encoded as a string, so it is
                                        // parsed a second time; if it is malformed, the parser
                                        // throws and the catch reports 400.
                                        JSONObject dataJsonObject = new JSONObject(data);
                                        // Also kept in the static mDownloadUrl, which is
                                        // overwritten each time a check reaches this branch.
                                        mDownloadUrl = dataJsonObject.optString("Site");
                                        long dataSize = dataJsonObject.optLong("Size");
                                        Log.d(TAG, "check: result data--->" + dataSize);
                                        String newVersion = dataJsonObject.optString("Version");

                                        if (!TextUtils.isEmpty(mDownloadUrl)) {
                                            bleCheckVersionCallback.onCheckVersion(1, mDownloadUrl
                                                    , "有最新版本发布，版本号:" + newVersion);
                                        }

                                    } else {
                                        // Any NewFir other than "0" is reported as code 0, already
                                        // up to date.
                                        bleCheckVersionCallback.onCheckVersion(0, null, "当前已经是最新版本");
                                    }
                                } else {
                                    // A State other than "0" and a JSON parse error get the same
                                    // 400 result as a failed request.
                                    bleCheckVersionCallback.onCheckVersion(HttpsURLConnection.HTTP_BAD_REQUEST, null, "请检查手机网络状态");
                                }
                            } catch (JSONException e) {
                                bleCheckVersionCallback.onCheckVersion(HttpsURLConnection.HTTP_BAD_REQUEST, null, "请检查手机网络状态");
                            }
                        }

                    }

                }
        );


    }

    /**
     * Downloads the image on the pool, converts it to frame groups and passes them to
     * onDownLoadFinished; an empty URL ends the task without any callback.
     */
    public static void downloadAndUnzip(final String downloadUrl, final BleDownLoadCallback bleDownLoadCallback) {
        Log.d(TAG, "downloadAndUnzip: mDownloadUrl--->" + downloadUrl);

        ThreadManager.getThreadPoolProxy().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        packageList = new ArrayList<>();
                        if (!TextUtils.isEmpty(downloadUrl)) {
                            byte[] bytes = HttpUrlConnect.getByte(downloadUrl, bleDownLoadCallback);
                            if (bytes != null && bytes.length > 0) {
                                // The counter restarts before framing, so the first header frame
                                // carries sequence 0 and the numbering runs unbroken through every
                                // body frame.
                                mSyncNum = 0;
                                unZipFirmware(bytes);
                                Log.d(TAG, "run: bytes.length: " + bytes.length);
                            }
                            // Called even when the download returned nothing, so an empty list
                            // means no firmware was framed.
                            bleDownLoadCallback.onDownLoadFinished(packageList);
                        }
                    }
                }
        );
    }



    /**
     * Cuts the image at fixed offsets: the 73 bytes from 279 to 351 form the header, and the body
     * runs from byte 351 to the end. For a 10,000-byte image, the body is 9,649 bytes.
     */
    private static void unZipFirmware(byte[] bytes) {

        Log.d(TAG, "downLoadFirmware PACKAGE_LENGTH : " + PACKAGE_LENGTH);
        byte[] firmwareHeader = HexUtil.subBytes(bytes, 0, 352);
        // The body starts one byte back, at 351, because its first byte is overwritten by the 0x06
        // group marker; byte 351 has already been sent as the header's last byte.
        byte[] firmwareContent = HexUtil.subBytes(bytes, 351, bytes.length - 352 + 1);
        final byte[] writeHeader = HexUtil.subBytes(firmwareHeader, 279, 73);

        //包头信息
        writeHeader[0] = 0x05;
        // The header is framed first, so it takes index 0 of packageList and the lowest sequence
        // numbers; its first byte, image byte 279, has just been replaced by the 0x05 marker.
        unZipFirmwareHeader(writeHeader);
        //包体信息
        unZipFirmwareBody(firmwareContent);


    }

    /**
     * Cuts the 73-byte header into frames of up to PACKAGE_LENGTH payload bytes: 73 % 15 = 13,
     * giving four full frames and a fifth with 13 bytes, stored in one SparseArray keyed 0 to 4.
     */
    private static void unZipFirmwareHeader(byte[] writeHeader) {
        int writeContentLength = writeHeader.length;
        int littleResidue = writeContentLength % PACKAGE_LENGTH;
        int littleQuotient;
        if (littleResidue == 0) {
            littleQuotient = writeContentLength / PACKAGE_LENGTH;
        } else {
            littleQuotient = writeContentLength / PACKAGE_LENGTH + 1;
        }
        SparseArray<String> sparseArray = new SparseArray<>();
        for (int i = 0; i < littleQuotient; i++) {
            final String writeString;
            String writeMessage;
            if (i == littleQuotient - 1) {
                byte[] writeHeaderItem = HexUtil.subBytes(writeHeader, PACKAGE_LENGTH * i, littleResidue);
                // A group's final frame starts with 0242 and carries a length byte of payload plus
                // one (14 here); intermediate frames start with 0202.
                writeString = "0242"
                        + HexUtil.formatHexString(littleResidue + 1)
                        + HexUtil.formatHexString(mSyncNum++)
                        + HexUtil.formatHexString(writeHeaderItem);
            } else {
                byte[] writeHeaderItem = HexUtil.subBytes(writeHeader, PACKAGE_LENGTH * i, PACKAGE_LENGTH);
                // Integer.toHexString(16) gives "10", which is two hex digits only while
                // PACKAGE_LENGTH + 1 stays between 16 and 255, and the frame layout relies on that
                // width.
                writeString = "0202"
                        + Integer.toHexString(PACKAGE_LENGTH + 1)
                        + HexUtil.formatHexString(mSyncNum++)
                        + HexUtil.formatHexString(writeHeaderItem);
            }

            byte[] bytes = HexUtil.hexStringToBytes(writeString);
            CrcCalculator calculator = new CrcCalculator(Crc8.Crc8Itu);
            long result = calculator.Calc(bytes, 0, bytes.length);
            String crc8Str = Long.toHexString(result);
            // The CRC-8 (ITU) covers the whole frame and goes last. Long.toHexString drops a
            // leading zero, so a CRC of 0x07 gives "7"; the padding restores "07" to keep the
            // frame byte-aligned.
            if (crc8Str.length() == 1) {
                crc8Str = 0 + crc8Str;
            }
            writeMessage = writeString + crc8Str;

            // mSyncNum is a byte incremented once per frame, so its bit pattern wraps modulo 256
            // across groups; a full 128-frame group uses half that range.
            sparseArray.put(i, writeMessage);
        }
        packageList.add(sparseArray);
    }

    /**
     * Splits the body into PACKAGE_SIZE-byte groups, each led by a 0x06 marker. A 9,649-byte body
     * gives 9649 % 1912 = 89, so six groups: five full and a last one of 89 bytes. An exact
     * multiple sets bigResidue to a full PACKAGE_SIZE instead of zero.
     */
    private static void unZipFirmwareBody(byte[] firmwareContent) {
        int writeContentLength = firmwareContent.length;
        int bigResidue = writeContentLength % PACKAGE_SIZE;
        int bigQuotient;
        if (bigResidue == 0) {
            bigQuotient = writeContentLength / PACKAGE_SIZE;
            bigResidue = PACKAGE_SIZE;
        } else {
            bigQuotient = writeContentLength / PACKAGE_SIZE + 1;
        }

        for (int j = 0; j < bigQuotient; j++) {

            if (j == (bigQuotient - 1)) {
                //最后一包数据
                byte[] writeContent = HexUtil.subBytes(firmwareContent, PACKAGE_SIZE * j, bigResidue);
                //包头信息
                writeContent[0] = 0x06;
                //包体信息
                writeContentLength = writeContent.length;
                int littleResidue = writeContentLength % PACKAGE_LENGTH;
                // Always adds one extra frame: 89 bytes give 89 % 15 = 14, so six frames, five
                // full and one of 14. When the length is a multiple of 15, that extra frame is
                // empty.
                int littleQuotient = writeContentLength / PACKAGE_LENGTH + 1;
                SparseArray<String> lastContentArray = new SparseArray<>();
                for (int i = 0; i < littleQuotient; i++) {
                    String writeString;
                    String writeMessage;
                    if (i == littleQuotient - 1) {
                        byte[] writeHeaderItem = HexUtil.subBytes(writeContent, PACKAGE_LENGTH * i, littleResidue);
                        // An empty final frame is still sent, with length byte 01 and no payload,
                        // so the group always ends with a 0242 frame.
                        if (writeHeaderItem.length < 1) {
                            writeString = "0242"
                                    + HexUtil.formatHexString(littleResidue + 1)
                                    + HexUtil.formatHexString(mSyncNum++);
                        } else {
                            writeString = "0242"
                                    + HexUtil.formatHexString(littleResidue + 1)
                                    + HexUtil.formatHexString(mSyncNum++)
                                    + HexUtil.formatHexString(writeHeaderItem);
                        }
                    } else {
                        byte[] writeHeaderItem = HexUtil.subBytes(writeContent, PACKAGE_LENGTH * i, PACKAGE_LENGTH);
                        writeString = "0202"
                                + Integer.toHexString(PACKAGE_LENGTH + 1)
                                + HexUtil.formatHexString(mSyncNum++)
                                + HexUtil.formatHexString(writeHeaderItem);
                    }

                    byte[] bytes = HexUtil.hexStringToBytes(writeString);
                    CrcCalculator calculator = new CrcCalculator(Crc8.Crc8Itu);
                    long result = calculator.Calc(bytes, 0, bytes.length);
                    String crc8Str = Long.toHexString(result);
                    if (crc8Str.length() == 1) {
                        crc8Str = 0 + crc8Str;
                    }
                    writeMessage = writeString + crc8Str;


                    lastContentArray.put(i, writeMessage);
                }
                packageList.add(lastContentArray);
            } else {
                // Takes PACKAGE_SIZE + 1 bytes, so this group's last byte is also the next group's
                // first byte; it is sent here and then overwritten there by the 0x06 marker.
                byte[] writeContent = HexUtil.subBytes(firmwareContent, PACKAGE_SIZE * j, PACKAGE_SIZE + 1);
                //包头信息
                writeContent[0] = 0x06;
                //包体信息
                writeContentLength = writeContent.length;
                // Each full group is 1,913 bytes: 1913 % 15 = 8, giving 128 frames, 127 full and a
                // final 0242 frame with 8 bytes and length byte 09.
                int littleResidue = writeContentLength % PACKAGE_LENGTH;
                int littleQuotient;
                if (littleResidue == 0) {
                    littleQuotient = writeContentLength / PACKAGE_LENGTH;
                } else {
                    littleQuotient = writeContentLength / PACKAGE_LENGTH + 1;
                }
                SparseArray<String> sparseArray = new SparseArray<>();
                for (int i = 0; i < littleQuotient; i++) {
                    String writeString;
                    String writeMessage;
                    if (i == littleQuotient - 1) {
                        byte[] writeHeaderItem = HexUtil.subBytes(writeContent, PACKAGE_LENGTH * i, littleResidue);
                        writeString = "0242"
                                + HexUtil.formatHexString(littleResidue + 1)
                                + HexUtil.formatHexString(mSyncNum++)
                                + HexUtil.formatHexString(writeHeaderItem);
                    } else {
                        byte[] writeHeaderItem = HexUtil.subBytes(writeContent, PACKAGE_LENGTH * i, PACKAGE_LENGTH);
                        writeString = "0202"
                                + Integer.toHexString(PACKAGE_LENGTH + 1)
                                + HexUtil.formatHexString(mSyncNum++)
                                + HexUtil.formatHexString(writeHeaderItem);
                    }
                    byte[] bytes = HexUtil.hexStringToBytes(writeString);
                    CrcCalculator calculator = new CrcCalculator(Crc8.Crc8Itu);
                    long result = calculator.Calc(bytes, 0, bytes.length);
                    String crc8Str = Long.toHexString(result);
                    if (crc8Str.length() == 1) {
                        crc8Str = 0 + crc8Str;
                    }
                    writeMessage = writeString + crc8Str;

                    sparseArray.put(i, writeMessage);
                }
                packageList.add(sparseArray);
            }
        }

    }

    //日志上传
    public static void uploadUpdateLog(final String mSoftVersion, final String mPenSyncNum) {
        // Posts a log record to the server's /Main/Logs path on the pool. It carries the device
        // name and channel from Constant, the given version and serial, and a status that is
        // always "true".
        ThreadManager.getThreadPoolProxy().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        String url = getServer() + "/Main/Logs";

                        HashMap<String, String> map = new HashMap<String, String>(8);
                        map.put("pentype", Constant.DEVICE_NAME);
                        map.put("prrv", Constant.CHANNEL);
                        map.put("version", mSoftVersion);
                        map.put("serial", mPenSyncNum);
                        map.put("status", "true");
                        // The response is only logged and has no other effect.
                        String json = HttpUrlConnect.post(url, map);
                        if (!TextUtils.isEmpty(json)) {
                            Log.d(TAG, "handlePenReStart: " + json);
                        }

                    }
                }
        );
    }



}
