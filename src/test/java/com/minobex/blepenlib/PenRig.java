package com.minobex.blepenlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.stubs.PenStandIn;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the phone's Bluetooth on, the library initialised, a pen stand-in, and callbacks recorded. */
class PenRig implements BlePenStreamCallback {

    /**
     * Shared by all rigs, so each pen in a run gets its own address, the first being
     * A8:90:42:00:00:01.
     */
    private static int macCount;

    final BlePenStreamManager manager = BlePenStreamManager.getInstance();
    final List<String> events = new ArrayList<>();
    final List<CoordinateInfo> coords = new ArrayList<>();
    final BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            events.add("start");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            events.add("fail");
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            events.add("connected");
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            events.add("disconnected active=" + isActiveDisConnected);
        }
    };

    PenRig(byte[] scanRecord) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The LE feature and the enabled adapter are set before init runs. scanRecord is null in
        // the tests that do not filter a scan.
        manager.init(app, scanRecord);
    }

    PenStandIn newPen(String name, byte[] advertisement) {
        return new PenStandIn(String.format("A8:90:42:00:00:%02X", ++macCount), name, advertisement);
    }

    /** A pen connected with its stream open. */
    PenStandIn openPen() {
        return openPen(newPen("TD-602B", new byte[]{2, 1, 6}));
    }

    PenStandIn openPen(PenStandIn pen) {
        manager.connect(pen.device.getAddress(), gattCallback);
        idle(100);
        manager.openPenStream(pen.device.getAddress(), this);
        idle(2000);
        return pen;
    }

    static void idle(long millis) {
        // Advances the looper's clock and runs each task that falls due within the span; no real
        // time is waited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds: for work that a background thread posts back. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Gives a 10 s real-time limit. The last check is returned so the caller asserts on it,
        // rather than this method throwing.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle(50);
            // The short real sleep lets other threads finish and post back between looper runs.
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    @Override
    public void onOpenPenStreamStatus(boolean status, String message) {
        events.add("open " + status);
    }

    @Override
    public void onRemainBatteryAndMemory(int battery, int memory, int offLineDataLength) {
        events.add("battery " + battery + " memory " + memory + " offline " + offLineDataLength);
    }

    @Override
    public void onCoordDraw(CoordinateInfo coordinateInfo) {
        coords.add(coordinateInfo);
    }

    @Override
    public void onWarnActiveReport(int warn) {
        events.add("warn " + warn);
    }

    @Override
    public void onVersionAndserialNumber(String softwareVersion, String serialNumber, String hardwareVersion) {
        events.add("software " + softwareVersion + " serial " + serialNumber + " hardware " + hardwareVersion);
    }

    @Override
    public void onCurrentTime(long time) {
        events.add("time " + time);
    }
}
