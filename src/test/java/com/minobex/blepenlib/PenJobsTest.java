package com.minobex.blepenlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.stubs.PenStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PenJobsTest {

    private static final int[][] STROKE = {{100, 200, 300}, {110, 205, 310}, {115, 190, 320}, {400, 500, 330}, {900, 100, 340}, {905, 98, 350}};

    /**
     * Holds one string per scan callback, in the order the callbacks came.
     */
    private final List<String> scanEvents = new ArrayList<>();

    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            scanEvents.add("started " + success);
        }

        @Override
        public void onLeScan(BleDevice device) {
            scanEvents.add("seen " + device.getName());
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            scanEvents.add("new " + bleDevice.getName());
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            scanEvents.add("finished " + scanResultList.size());
        }
    };

    /**
     * With the adapter off, the test expects only a failed start. With it on and no pen
     * advertising, 20 s of looper time must end the scan by itself with an empty list.
     */
    @Test
    public void scanNeedsBluetoothAndEndsEmptyWithoutPens() {
        PenRig rig = new PenRig(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        rig.manager.scan(scanCallback);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        rig.manager.scan(scanCallback);
        PenRig.idle(20000);
        assertEquals(List.of("started false", "started true", "finished 0"), scanEvents);
    }

    @Test
    public void scanKeepsPensByNameAndScanRecord() {
        // With the filter {0xAA, 0x55}, all four advertisements are expected as seen, but only
        // TD-602B is reported as new. XY-100 carries the bytes under another name, and TD-603 has
        // only 0xAA. TD-602B's repeat is not new again, and cancelScan ends with one result.
        PenRig rig = new PenRig(new byte[]{(byte) 0xAA, 0x55});
        PenStandIn pen = rig.newPen("TD-602B", new byte[]{2, 1, 6, (byte) 0xAA, 0x55, 9});
        PenStandIn other = rig.newPen("XY-100", new byte[]{(byte) 0xAA, 0x55});
        PenStandIn noRecord = rig.newPen("TD-603", new byte[]{2, 1, 6, (byte) 0xAA});
        rig.manager.scan(scanCallback);
        pen.advertise();
        other.advertise();
        noRecord.advertise();
        pen.advertise();
        rig.manager.cancelScan();
        assertEquals(List.of("started true", "seen TD-602B", "new TD-602B", "seen XY-100", "seen TD-603", "seen TD-602B", "finished 1"), scanEvents);
    }

    @Test
    public void connectAndDisconnectRefuseMissingArguments() {
        PenRig rig = new PenRig(null);
        for (Runnable call : new Runnable[]{
                () -> rig.manager.connect((BleDevice) null, rig.gattCallback),
                () -> rig.manager.connect("", rig.gattCallback),
                () -> rig.manager.connect("A8:90:42:00:00:01", null),
                () -> rig.manager.disconnect((BleDevice) null),
                () -> rig.manager.disconnect("")}) {
            // fail() throws an AssertionError, which this catch does not take, so a call that
            // returns normally fails the test.
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
                // the code refuses it
            }
        }
    }

    @Test
    public void connectAndDisconnect() {
        PenRig rig = new PenRig(null);
        PenStandIn pen = rig.newPen("TD-602B", null);
        rig.manager.connect(pen.device.getAddress(), rig.gattCallback);
        PenRig.idle(100);
        assertTrue(rig.manager.isConnected(pen.device.getAddress()));
        rig.manager.disconnect(pen.device.getAddress());
        PenRig.idle(100);
        assertFalse(rig.manager.isConnected(pen.device.getAddress()));
        assertFalse(pen.isConnected());
        assertEquals(List.of("start", "connected", "disconnected active=true"), rig.events);
    }

    @Test
    public void connectToRefusingPenFails() {
        PenRig rig = new PenRig(null);
        PenStandIn pen = rig.newPen("TD-602B", null);
        pen.refuseConnection = true;
        rig.manager.connect(pen.device.getAddress(), rig.gattCallback);
        PenRig.idle(100);
        assertFalse(rig.manager.isConnected(pen.device.getAddress()));
        assertEquals(List.of("start", "fail"), rig.events);
    }

    @Test
    public void openPenStreamReportsStatusInfoAndSerial() {
        PenRig rig = new PenRig(null);
        // The version line comes from software {1,6,0}, the serial and hardware {2,1,3}. It is
        // followed by battery 85, memory 40, no offline data, and then the open status. A later
        // getPenInfo repeats only the first two.
        rig.openPen();
        assertEquals(List.of("start", "connected", "software 1.6.0 serial TD602B20261216 hardware 2.1.3",
                "battery 85 memory 40 offline 0", "open true"), rig.events);
        rig.events.clear();
        rig.manager.getPenInfo();
        PenRig.idle(500);
        assertEquals(List.of("software 1.6.0 serial TD602B20261216 hardware 2.1.3", "battery 85 memory 40 offline 0"), rig.events);
    }

    @Test
    public void openPenStreamWithoutConnectionFails() {
        PenRig rig = new PenRig(null);
        PenStandIn pen = rig.newPen("TD-602B", null);
        // connect is never called, so no start event appears.
        rig.manager.openPenStream(pen.device.getAddress(), rig);
        PenRig.idle(2000);
        assertEquals(List.of("open false"), rig.events);
    }

    @Test
    public void clockRoundTrip() {
        PenRig rig = new PenRig(null);
        PenStandIn pen = rig.openPen();
        rig.events.clear();
        // the first write fails: it is written again, and the queued command after it still goes out
        pen.failNextWrite = true;
        // now % 1000 is 123, so the expected read-back is 1796000000000 + 1000 = 1796000001000.
        long now = 1796000000123L;
        rig.manager.setPenRTC(now);
        rig.manager.getPenRTC();
        PenRig.idle(100);
        assertEquals(List.of("time " + (now - now % 1000 + 1000)), rig.events);
    }

    @Test
    public void hoverAndStandMode() {
        PenRig rig = new PenRig(null);
        PenStandIn pen = rig.openPen();
        rig.manager.setHoverMode();
        PenRig.idle(100);
        assertTrue(pen.hover);
        rig.manager.setStandMode();
        PenRig.idle(100);
        assertFalse(pen.hover);
    }

    @Test
    public void clearMemoryEndsOfflineData() {
        PenRig rig = new PenRig(null);
        PenStandIn offlinePen = rig.newPen("TD-602B", null);
        // Set before the stream opens, so the pen starts with 1000 bytes of offline data.
        offlinePen.offlineLength = 1000;
        rig.openPen(offlinePen);
        rig.manager.clearMemoryCache();
        PenRig.idle(100);
        assertEquals(1, offlinePen.memoryClears);
        // After the clear, a new stroke must arrive as online points.
        offlinePen.writeStroke(1, 2, 3, 4, STROKE);
        PenRig.idle(100);
        assertStroke(rig.coords, "1.2.3.4", STROKE);
        for (CoordinateInfo info : rig.coords) {
            assertFalse(info.isOFFLine);
        }
    }

    @Test
    public void activeReports() {
        PenRig rig = new PenRig(null);
        PenStandIn pen = rig.openPen();
        rig.events.clear();
        // Codes 5 and 8 are expected as warnings and code 1 as no event. Code 4 is expected to
        // make the library disconnect the pen itself, reported as active.
        pen.report(5);
        pen.report(8);
        pen.report(1);
        pen.report(4);
        PenRig.idle(100);
        assertEquals(List.of("warn 5", "warn 8", "disconnected active=true"), rig.events);
        assertFalse(pen.isConnected());
    }

    @Test
    public void v2StrokeGivesCoordinates() {
        PenRig rig = new PenRig(null);
        PenStandIn pen = rig.openPen();
        // Page 2049 (0x801) is split into 0x01 and a high nibble 8. Book 1000 (0x3E8) puts its low
        // nibble 8 beside that nibble, giving 0x88, and sends 62 in the next byte.
        pen.writeStroke(7, 300, 1000, 2049, STROKE);
        PenRig.idle(100);
        assertStroke(rig.coords, "7.300.1000.2049", STROKE);
    }

    @Test
    public void v1StrokeGivesCoordinates() {
        PenRig rig = new PenRig(null);
        PenStandIn pen = rig.newPen("TD-602", null);
        pen.software = new int[]{1, 5, 9};
        rig.openPen(pen);
        pen.writeStroke(1, 2, 3, 4, STROKE);
        PenRig.idle(100);
        assertStroke(rig.coords, "1.2.3.4", STROKE);
    }

    @Test
    public void lostPackageIsAskedForAgain() {
        // {first package number, package lost}: inside the numbers, 31 lost after 30, 0 lost after 31
        for (int[] loss : new int[][]{{0, 2}, {30, 31}, {30, 0}}) {
            PenRig rig = new PenRig(null);
            PenStandIn pen = rig.openPen();
            // A stroke takes four packages: the header, two point groups and the pen-up. Starting
            // at 30 they are numbered 30, 31, 0 and 1, so both wrap cases fall inside one stroke.
            // Starting at 0, package 2 is the second point group.
            pen.packageNum = loss[0];
            pen.dropOnce(loss[1]);
            pen.writeStroke(1, 2, 3, 4, STROKE);
            PenRig.idle(100);
            assertStroke(rig.coords, "1.2.3.4", STROKE);
            // nothing is left asked for: the next stroke comes whole
            rig.coords.clear();
            pen.writeStroke(1, 2, 3, 5, STROKE);
            PenRig.idle(100);
            assertStroke(rig.coords, "1.2.3.5", STROKE);
        }
    }

    /** pen down, each point in order, pen up, all on the page */
    private static void assertStroke(List<CoordinateInfo> coords, String page, int[][] points) {
        List<String> expected = new ArrayList<>();
        List<String> actual = new ArrayList<>();
        expected.add("-26 " + page);
        for (int[] point : points) {
            expected.add("-114 " + page + " " + point[0] + "," + point[1] + " " + point[2]);
        }
        expected.add("-25 " + page);
        for (CoordinateInfo info : coords) {
            // Only states of -114 add coordinates and force. -26 and -25 give the state and page
            // alone, as the expected list does.
            actual.add(info.state + " " + info.pageAddress + (info.state == -114 ? " " + info.coordX + "," + info.coordY + " " + info.coordForce : ""));
        }
        assertEquals(expected, actual);
    }
}
