/*
 * Single shared manager for Bluetooth LE pens. scan reports devices whose name starts with the
 * filter prefix and whose advertisement contains the bytes given to init. connect opens one GATT
 * link per MAC, and notify and write act on a characteristic of a link whose services were
 * discovered. init must run first, since it sets the context and adapter the other calls use. GATT
 * callbacks and the scan timeout run on a main-looper Handler, and each link's PenGattCallback
 * turns system callbacks into library callbacks, tracking one pending descriptor write and one
 * pending characteristic write.
 */
package com.minobex.blepenlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BleNotifyCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.callback.BleWriteCallback;
import com.minobex.blepenlib.constant.Constant;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.utils.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * 蓝牙 LE 管理: 扫描, 连接, 通知, 写入. 连接按 mac 查找.
 */
public class BlePenManager {

    private static final String SDK_VERSION = "1.0.0";

    /**
     * Milliseconds until mScanTimeOut calls cancelScan.
     */
    private static final long SCAN_TIME_OUT = 10000;

    private static final int MTU = 512;

    /**
     * Client Characteristic Configuration descriptor; notify writes the enable value to it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BlePenManager mBlePenManager = new BlePenManager();

    /**
     * Runs the scan timeout and receives every GATT callback passed to connectGatt.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Entry added when connect starts, removed on failure or drop; lookups ignore it until its
     * connected flag is set.
     */
    private final HashMap<String, PenGattCallback> mConnections = new HashMap<>();

    /**
     * Filtered hits of the current scan, one per MAC; cleared when a scan starts.
     */
    private final ArrayList<BleDevice> mScanResultList = new ArrayList<>();

    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;

    /**扫描规则: 广播数据须包含它*/
    private byte[] mScanRecord;

    /**
     * Non-null exactly while a scan runs, which also blocks a second scan.
     */
    private BleScanCallback mScanCallback;

    public static BlePenManager getInstance() {
        return mBlePenManager;
    }

    /**
     * Returns true only when an adapter exists and the LE feature is reported; a null or empty
     * scanRecord disables the advertisement check in scan.
     */
    public boolean init(Context context, byte[] scanRecord) {
        mContext = context.getApplicationContext();
        mScanRecord = scanRecord;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public Context getmContext() {
        return mContext;
    }

    public void enableLog(boolean enable) {
        BleLog.isPrint = enable;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Reports failure without starting when there is no adapter, it is off, a scan is running, or
     * startLeScan refuses; startLeScan is tried only after the other checks pass.
     */
    public void scan(BleScanCallback callback) {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mScanCallback != null
                || !mBluetoothAdapter.startLeScan(mLeScanCallback)) {
            callback.onScanStarted(false);
            return;
        }
        mScanCallback = callback;
        mScanResultList.clear();
        callback.onScanStarted(true);
        mHandler.postDelayed(mScanTimeOut, SCAN_TIME_OUT);
    }

    /**
     * mScanCallback is cleared first, so a second call or a later timeout returns at once. A copy
     * is reported so a new scan clearing the list leaves it intact.
     */
    public void cancelScan() {
        BleScanCallback callback = mScanCallback;
        if (callback == null) {
            return;
        }
        mScanCallback = null;
        mHandler.removeCallbacks(mScanTimeOut);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        callback.onScanFinished(new ArrayList<>(mScanResultList));
    }

    private final Runnable mScanTimeOut = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    /**
     * Every raw result, duplicates included, goes to onLeScan; only named, prefixed, matching
     * devices new by MAC reach the list and onScanning.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleScanCallback callback = mScanCallback;
            if (callback == null) {
                return;
            }
            BleDevice bleDevice = new BleDevice(device);
            callback.onLeScan(bleDevice);
            String name = device.getName();
            if (name == null || !name.startsWith(Constant.DEVICE_NAME_FILTER) || !contains(scanRecord, mScanRecord)) {
                return;
            }
            for (BleDevice found : mScanResultList) {
                if (found.getMac().equals(bleDevice.getMac())) {
                    return;
                }
            }
            mScanResultList.add(bleDevice);
            callback.onScanning(bleDevice);
        }
    };

    /**
     * True when part occurs contiguously in data; a null or empty part matches anything, and null
     * data matches nothing else. Example: data {1,2,6,7}, part {2,6} fails at i=0 and matches at
     * i=1.
     */
    private static boolean contains(byte[] data, byte[] part) {
        if (part == null || part.length == 0) {
            return true;
        }
        for (int i = 0; data != null && i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs the adapter from init; getRemoteDevice throws IllegalArgumentException for an invalid
     * MAC string.
     */
    public BleDevice mac2BleDevice(String mac) {
        return new BleDevice(mBluetoothAdapter.getRemoteDevice(mac));
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(mac2BleDevice(mac), callback);
    }

    /**
     * The entry is stored before connectGatt so the callbacks find it; autoConnect is off and LE
     * transport with the 1M PHY is used. A second connect for a MAC replaces the earlier entry.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        PenGattCallback connection = new PenGattCallback(bleDevice, callback);
        mConnections.put(bleDevice.getMac(), connection);
        connection.gatt = bleDevice.getDevice().connectGatt(mContext, false, connection,
                BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, mHandler);
        if (connection.gatt == null) {
            mConnections.remove(bleDevice.getMac());
            callback.onConnectFail(bleDevice, new BleException("connectGatt failed"));
        }
    }

    public void disconnect(BleDevice bleDevice) {
        disconnect(bleDevice.getMac());
    }

    /**
     * No-op for an unknown MAC. The flag makes onDisConnected report the drop as active; closing
     * and removal happen in onConnectionStateChange.
     */
    public void disconnect(String mac) {
        PenGattCallback connection = mConnections.get(mac);
        if (connection != null && connection.gatt != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    /**
     * True only after service discovery succeeded, not merely when the link is up.
     */
    public boolean isConnected(BleDevice bleDevice) {
        return connection(bleDevice) != null;
    }

    public boolean isConnected(String mac) {
        return connection(mac) != null;
    }

    private PenGattCallback connection(BleDevice bleDevice) {
        return bleDevice == null ? null : connection(bleDevice.getMac());
    }

    private PenGattCallback connection(String mac) {
        PenGattCallback connection = mConnections.get(mac);
        return connection != null && connection.connected ? connection : null;
    }

    /**
     * Null when not connected or the service or characteristic is missing; malformed UUID strings
     * throw.
     */
    private BluetoothGattCharacteristic characteristic(PenGattCallback connection, String uuidService, String uuidCharacteristic) {
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    /**
     * Enables notifications locally, then on the pen through the descriptor; success comes later
     * from onDescriptorWrite. Only one descriptor write is tracked per link, so await its result
     * before the next notify.
     */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        PenGattCallback connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify: not connected or characteristic not found"));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        connection.descriptorCallback = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.descriptorCallback = null;
            callback.onNotifyFailure(new BleException("notify: writeDescriptor failed"));
        }
    }

    /**
     * Turns notifications off locally only, without writing the descriptor; false when not
     * connected or not found.
     */
    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        PenGattCallback connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        if (characteristic == null) {
            return false;
        }
        connection.notifyCallbacks.remove(characteristic.getUuid());
        return connection.gatt.setCharacteristicNotification(characteristic, false);
    }

    /**
     * One writeCharacteristic with the whole array; the result comes from onCharacteristicWrite,
     * and one write is tracked per link at a time.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        PenGattCallback connection = connection(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidWrite);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("write: not connected or characteristic not found"));
            return;
        }
        connection.writeCallback = callback;
        connection.writeData = data;
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallback = null;
            callback.onWriteFailure(new BleException("write: writeCharacteristic failed"));
        }
    }

    /**
     * No-op unless connected.
     */
    public void setMtu(BleDevice bleDevice) {
        PenGattCallback connection = connection(bleDevice);
        if (connection != null) {
            connection.gatt.requestMtu(MTU);
        }
    }

    /**
     * 一个连接: 把系统的 gatt 回调转给库的回调
     */
    private class PenGattCallback extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final HashMap<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        /**
         * Set after discovery; decides whether a drop yields onDisConnected or onConnectFail.
         */
        boolean connected;
        boolean activeDisconnect;
        BleNotifyCallback descriptorCallback;
        BleWriteCallback writeCallback;
        byte[] writeData;

        PenGattCallback(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        /**
         * Success with the link up starts discovery, and a refused start disconnects, which
         * returns here. Any other state or status closes the gatt and removes the entry unless a
         * newer connect replaced it.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleLog.d("onConnectionStateChange: " + bleDevice.getMac() + " status " + status + " newState " + newState);
            this.gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
                return;
            }
            gatt.close();
            if (mConnections.get(bleDevice.getMac()) == this) {
                mConnections.remove(bleDevice.getMac());
            }
            if (connected) {
                connected = false;
                callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
            } else {
                callback.onConnectFail(bleDevice, new BleException("connect failed, status " + status));
            }
        }

        /**
         * Failure disconnects, and since connected is still false the next state change reports
         * onConnectFail.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }
            connected = true;
            callback.onConnectSuccess(bleDevice, gatt, status);
        }

        /**
         * Takes and clears the pending callback before dispatch so it may start the next notify; a
         * write with none pending is ignored.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notifyCallback = descriptorCallback;
            descriptorCallback = null;
            if (notifyCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyCallback.onNotifySuccess();
            } else {
                notifyCallback.onNotifyFailure(new BleException("notify: descriptor write status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            if (notifyCallback != null) {
                notifyCallback.onCharacteristicChanged(value);
            }
        }

        /**
         * Older platforms call this overload; it reads the value and joins the same dispatch.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        /**
         * Success hands back the data write stored.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback callback = writeCallback;
            writeCallback = null;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onWriteSuccess(1, 1, writeData);
            } else {
                callback.onWriteFailure(new BleException("write: status " + status));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleLog.d("onMtuChanged: " + mtu + " status " + status);
        }
    }
}
