/*
 * Tests the version check and the firmware update against an UpdateServer that serves a temporary
 * folder. The system property blepen.server is set to the server's url before each test and
 * cleared after it. Each test opens a pen through PenRig, calls checkVersion or updata, and waits
 * with PenRig.await because the answers come back from other threads. results gathers the callback
 * strings in order.
 */
package com.minobex.blepenlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleUpdateCallback;
import com.minobex.blepenlib.stubs.PenStandIn;
import com.minobex.blepenlib.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write, because callbacks may add to it from other threads while await reads it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final PenRig rig = new PenRig(null);
    private UpdateServer server;
    private byte[] firmware;

    @Before
    public void startServer() throws Exception {
        // Seed 7 gives the same 5000 bytes on every run. They are written as an older official
        // file, the newest official file and a newer test-channel file.
        firmware = new byte[5000];
        new Random(7).nextBytes(firmware);
        Files.write(new File(folder.getRoot(), "TD-602_Official_1.7.0.bin").toPath(), firmware);
        Files.write(new File(folder.getRoot(), "TD-602_Official_1.6.5.bin").toPath(), firmware);
        Files.write(new File(folder.getRoot(), "TD-602_OfficialTest_1.8.0.bin").toPath(), firmware);
        server = new UpdateServer(0, folder.getRoot());
        System.setProperty("blepen.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("blepen.server");
    }

    private String checkVersion(boolean test) throws InterruptedException {
        results.clear();
        rig.manager.checkVersion(test, new BleCheckVersionCallback() {
            @Override
            public void onCheckVersion(int code, String url, String message) {
                results.add(code + " " + url + " " + message);
            }
        });
        // Waits up to 10 s. results was cleared first, so only this call's answer counts.
        assertTrue(PenRig.await(() -> !results.isEmpty()));
        return results.get(0);
    }

    @Test
    public void checkVersionAsksTheServer() throws Exception {
        rig.openPen();
        // The pen runs 1.6.0, so the official channel should offer 1.7.0 rather than 1.6.5, and
        // the test channel should offer 1.8.0. A pen already at 1.7.0 should get code 0 and no
        // url. With the server stopped, the answer should be code 400.
        assertEquals("1 " + server.url() + "/Firmware/TD-602_Official_1.7.0.bin 有最新版本发布，版本号:1.7.0", checkVersion(false));
        assertEquals("1 " + server.url() + "/Firmware/TD-602_OfficialTest_1.8.0.bin 有最新版本发布，版本号:1.8.0", checkVersion(true));
        PenStandIn newest = rig.newPen("TD-602B", null);
        newest.software = new int[]{1, 7, 0};
        rig.openPen(newest);
        assertEquals("0 null 当前已经是最新版本", checkVersion(false));
        server.stop();
        assertEquals("400 null 请检查手机网络状态", checkVersion(false));
    }

    private final BleUpdateCallback updateCallback = new BleUpdateCallback() {
        @Override
        public void onUpdateStart() {
            results.add("start");
        }

        @Override
        public void onUpdating(int progress, String message, int percent) {
        }

        @Override
        public void onUpdateFinished(int requestSuccess, String msg) {
            results.add("finished " + requestSuccess);
        }
    };

    @Test
    public void updateWritesTheFirmwareAndLogsIt() throws Exception {
        PenStandIn pen = rig.openPen();
        // the pen misses a package's end once: the library sends it again
        pen.missNextPackageEnd = true;
        rig.manager.updata(server.url() + "/Firmware/TD-602_Official_1.7.0.bin", updateCallback);
        assertTrue(PenRig.await(() -> results.size() == 2));
        assertEquals(List.of("start", "finished 0"), results);
        // Of the 5000 bytes, the pen is expected to hold the last 4720, from offset 280.
        assertArrayEquals(Arrays.copyOfRange(firmware, 280, firmware.length), pen.firmware.toByteArray());
        assertTrue(PenRig.await(() -> server.logs.size() == 1));
        Map<String, String> log = server.logs.get(0);
        // The log should carry the version and serial the pen reported before the update.
        assertEquals("1.6.0", log.get("version"));
        assertEquals("TD602B20261216", log.get("serial"));
        // a body of whole 1912-byte packages ends with a full package
        byte[] whole = Arrays.copyOf(firmware, 351 + 2 * 1912);
        Files.write(new File(folder.getRoot(), "TD-602_Official_1.7.1.bin").toPath(), whole);
        results.clear();
        pen = rig.openPen();
        rig.manager.updata(server.url() + "/Firmware/TD-602_Official_1.7.1.bin", updateCallback);
        assertTrue(PenRig.await(() -> results.size() == 2));
        assertEquals(List.of("start", "finished 0"), results);
        assertArrayEquals(Arrays.copyOfRange(whole, 280, whole.length), pen.firmware.toByteArray());
    }

    @Test
    public void failedDownloadEndsTheUpdate() throws Exception {
        rig.openPen();
        // The server has no such file, so the download fails and is reported as finished 1 after
        // start.
        rig.manager.updata(server.url() + "/Firmware/missing.bin", updateCallback);
        assertTrue(PenRig.await(() -> results.size() == 2));
        assertEquals(List.of("start", "finished 1"), results);
    }
}
