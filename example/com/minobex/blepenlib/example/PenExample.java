/*
 * Drives the library end to end under Robolectric. It turns Bluetooth LE on, finds and connects to
 * a PenStandIn pen, opens the pen stream, and sends commands and a stroke. It then installs
 * firmware served by an UpdateServer from a temp folder, reconnects by MAC and disconnects.
 * Results arrive through callbacks that run only while the main looper is advanced, so each call
 * is followed by idle or await. The callbacks store in the instance fields what later steps need.
 */
package com.minobex.blepenlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.callback.BleUpdateCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.stubs.PenStandIn;
import com.minobex.blepenlib.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;

/**
 * What an app does with the library, against the pen stand-in and the update server stand-in:
 * mvn -B test -Dtest=PenExample
 */
@RunWith(RobolectricTestRunner.class)
public class PenExample {

    /**
     * Fetched once; every call in run goes through this one reference.
     */
    private static final BlePenStreamManager manager = BlePenStreamManager.getInstance();
    /**
     * Set by onScanning to the first pen reported; every later connect, stream and disconnect call
     * uses it.
     */
    private BleDevice found;
    /**
     * Filled by onCheckVersion; the download waits until it is no longer null.
     */
    private String newFirmwareUrl;
    /**
     * Set by onUpdateFinished; awaited before the firmware comparison.
     */
    private boolean updateFinished;

    @Test
    public void run() throws Exception {
        // the phone: Bluetooth LE there and on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Enables the default adapter in Robolectric's shadow, next to the LE feature flag set
        // above.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Its advertise and writeStroke calls push data from the pen side, and its firmware field
        // is compared after the update.
        PenStandIn pen = new PenStandIn("A8:90:42:12:34:56", "TD-602B", new byte[]{2, 1, 6});

        System.out.println("init: " + manager.init(RuntimeEnvironment.getApplication(), null) + ", sdk " + manager.getSdkVersion());
        manager.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                System.out.println("onScanStarted: " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                System.out.println("onScanning: " + bleDevice.getName() + " " + bleDevice.getMac());
                found = bleDevice;
                // Stops scanning at the first pen, so all later steps work on that single device.
                manager.cancelScan();
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                System.out.println("onScanFinished: " + scanResultList.size() + " pen(s)");
            }
        });
        // Advertising starts only after scan has registered its callback.
        pen.advertise();

        manager.connect(found, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                System.out.println("onStartConnect");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                System.out.println("onConnectFail: " + exception.getDescription());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                System.out.println("onConnectSuccess: " + bleDevice.getMac());
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                System.out.println("onDisConnected: active " + isActiveDisConnected);
            }
        });
        // Advances the main looper 100 ms of simulated time so the connect callbacks can run
        // before the stream is opened.
        idle(100);

        manager.openPenStream(found, new BlePenStreamCallback() {
            @Override
            public void onOpenPenStreamStatus(boolean status, String message) {
                System.out.println("onOpenPenStreamStatus: " + status + " " + message);
            }

            @Override
            public void onRemainBatteryAndMemory(int battery, int memory, int offLineDataLength) {
                System.out.println("onRemainBatteryAndMemory: battery " + battery + ", memory " + memory + ", offline data " + offLineDataLength);
            }

            @Override
            public void onCoordDraw(CoordinateInfo coordinateInfo) {
                System.out.println("onCoordDraw: " + coordinateInfo);
            }

            @Override
            public void onWarnActiveReport(int warn) {
                System.out.println("onWarnActiveReport: " + warn);
            }

            @Override
            public void onVersionAndserialNumber(String softwareVersion, String serialNumber, String hardwareVersion) {
                System.out.println("onVersionAndserialNumber: software " + softwareVersion + ", serial " + serialNumber + ", hardware " + hardwareVersion);
            }

            @Override
            public void onCurrentTime(long time) {
                System.out.println("onCurrentTime: " + time);
            }
        });
        idle(2000);

        // Pen info, sync number, a fixed clock value and a clock read are requested together;
        // answers come through the stream callback once the looper is idled.
        manager.getPenInfo();
        manager.getPenSyncNum();
        System.out.println("setPenRTC: " + 1796000000000L);
        manager.setPenRTC(1796000000000L);
        manager.getPenRTC();
        idle(500);

        pen.writeStroke(1, 2, 3, 4, new int[]{100, 200, 300}, new int[]{104, 207, 310}, new int[]{111, 215, 305});
        idle(100);

        // firmware update against the update server stand-in, with a firmware file made here
        File folder = Files.createTempDirectory("firmware").toFile();
        // The contents are random because the only check is byte equality with what the pen
        // receives.
        byte[] firmware = new byte[6000];
        new Random().nextBytes(firmware);
        Files.write(new File(folder, "TD-602_Official_1.7.0.bin").toPath(), firmware);
        UpdateServer server = new UpdateServer(0, folder);
        // Set before checkVersion is called.
        System.setProperty("blepen.server", server.url());
        // If no non-null URL ever arrives, await returns after its round limit and updata receives
        // null.
        manager.checkVersion(false, new BleCheckVersionCallback() {
            @Override
            public void onCheckVersion(int code, String url, String message) {
                System.out.println("onCheckVersion: " + code + " " + url + " " + message);
                newFirmwareUrl = url;
            }
        });
        await(() -> newFirmwareUrl != null);
        manager.updata(newFirmwareUrl, new BleUpdateCallback() {
            @Override
            public void onUpdateStart() {
                System.out.println("onUpdateStart");
            }

            @Override
            public void onUpdating(int progress, String message, int percent) {
                System.out.println("onUpdating: " + progress + " " + message + " " + percent);
            }

            @Override
            public void onUpdateFinished(int requestSuccess, String msg) {
                System.out.println("onUpdateFinished: " + requestSuccess + " " + msg);
                updateFinished = true;
            }
        });
        await(() -> updateFinished);
        // Also waits for the server to log a request before comparing.
        await(() -> !server.logs.isEmpty());
        // True only when the pen's bytes equal the file from byte 280 to its end, in content and
        // length.
        System.out.println("the pen holds the firmware from byte 280 on: "
                + java.util.Arrays.equals(pen.firmware.toByteArray(), java.util.Arrays.copyOfRange(firmware, 280, firmware.length)));
        server.stop();

        // Reconnects through the MAC string overload rather than the BleDevice.
        manager.connect(found.getMac(), new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                System.out.println("connected again after the update: " + manager.isConnected(bleDevice));
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                System.out.println("onDisConnected: active " + isActiveDisConnected);
            }
        });
        idle(100);
        manager.disconnect(found);
        idle(100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each round advances the main looper 50 ms and sleeps 5 ms of real time so other threads can
     * progress. At most 2000 rounds run (100 s simulated, about 10 s of sleep), and it returns
     * without error if the condition never holds.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(5);
        }
    }
}
