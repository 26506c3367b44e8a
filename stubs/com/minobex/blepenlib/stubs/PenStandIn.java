/*
 * Pen side of the tests. Every answer and notification goes through the main looper, so it arrives
 * only when a test runs that looper, as PenRig.idle does. deliver drops a frame if the connection
 * it was meant for has closed or been replaced by then. Public fields set the pen's state and its
 * fault switches, and tests may change them between calls.
 */
package com.minobex.blepenlib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.minobex.blepenlib.constant.Constant;
import com.minobex.blepenlib.crccalc.Crc8;
import com.minobex.blepenlib.crccalc.CrcCalculator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the smart pen, a Bluetooth LE device: not the pen, but a plain replacement on
 * Robolectric's Bluetooth shadows that lets the library's own code run its jobs in tests and the example.
 * It is found by a running scan, accepts connectGatt and shows service fff0 (fff2 notify, fff3 write),
 * sees each command the library writes, checks its CRC-8 and answers on fff2 from its own state,
 * through the main looper as a radio link would. It writes strokes given to it as points.
 */
public class PenStandIn {

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler radio = new Handler(Looper.getMainLooper());

    public final BluetoothDevice device;
    private final byte[] advertisement;

    public int battery = 85;
    public int memory = 40;
    public int offlineLength;
    /** main, minorMinor, minor: 1.6.0 and up writes V2 frames */
    public int[] software = {1, 6, 0};
    public int[] hardware = {2, 1, 3};
    public String serial = "TD602B20261216";
    /** seconds since 2018-01-01 00:00:00 */
    public long clockSeconds = 100000000L;
    public boolean hover;
    public int memoryClears;
    public boolean refuseConnection;
    public boolean inBootloader;
    /** firmware bytes written to the pen, less each package's marker */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** the next firmware package's last packet (0242) is lost once */
    public boolean missNextPackageEnd;
    /** the next write the library makes fails, and the pen does not see it */
    public boolean failNextWrite;
    /** next coordinate package number, 0..31 */
    public int packageNum;

    private final byte[][] sentPackages = new byte[32][];
    private int dropPackage = -1;
    private int strokeNum;
    private final ByteArrayOutputStream firmwarePackage = new ByteArrayOutputStream();
    private int firmwarePackets;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public PenStandIn(String mac, String name, byte[] advertisement) {
        this.advertisement = advertisement;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Shows itself to every running scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, advertisement);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        if (refuseConnection) {
            radio.post(() -> app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constant.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(Constant.NOTIFY_CHARACTION_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Constant.WRITE_CHARACTION_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyCharacteristic);
        final BluetoothGattCallback appCallback = app;
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (failNextWrite) {
                    failNextWrite = false;
                    appCallback.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                appCallback.onCharacteristicWrite(g, characteristic, status);
                onCommand(characteristic.getValue().clone());
            }
        });
        radio.post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    private static int crc(byte[] data, int length) {
        return (int) new CrcCalculator(Crc8.Crc8Itu).Calc(data, 0, length);
    }

    private void onCommand(byte[] cmd) {
        if (cmd.length < 4 || crc(cmd, cmd.length - 1) != (cmd[cmd.length - 1] & 0xff)) {
            return;
        }
        switch (cmd[1] & 0xff) {
            case 0x18:
                send(0x98, battery, memory, offlineLength, offlineLength >> 8, offlineLength >> 16, offlineLength >> 24,
                        software[1] << 4 | software[2], software[0], hardware[1] << 4 | hardware[2], hardware[0]);
                break;
            case 0x14:
                send(0x94, serial.chars().toArray());
                break;
            case 0x15:
                send(0x95, (int) clockSeconds, (int) (clockSeconds >> 8), (int) (clockSeconds >> 16), (int) (clockSeconds >> 24));
                break;
            case 0x16:
                clockSeconds = (cmd[3] & 0xffL) | (cmd[4] & 0xffL) << 8 | (cmd[5] & 0xffL) << 16 | (cmd[6] & 0xffL) << 24;
                send(0x96, 0x00);
                break;
            case 0x17:
                offlineLength = 0;
                memoryClears++;
                send(0x97, 0x00);
                break;
            case 0x10:
                hover = true;
                send(0x90, 0x00);
                break;
            case 0x12:
                hover = false;
                send(0x92, 0x00);
                break;
            case 0x08:
                send(0x88, inBootloader ? 0x01 : 0x02);
                break;
            case 0x00:
                send(0x80, 0x00);
                inBootloader = true;
                firmware.reset();
                final BluetoothGatt oldGatt = gatt;
                radio.post(() -> shadowOf(oldGatt).notifyDisconnection(device.getAddress()));
                break;
            case 0x02:
            case 0x42:
                firmwarePacket(cmd);
                break;
            case 0x03:
                inBootloader = false;
                send(0x83, 0x06);
                break;
            case 0x1F:
                for (int i = 4; i < 3 + (cmd[2] & 0xff); i++) {
                    deliver(frame(0x9F, sentPackages[cmd[i] & 0x1f]));
                }
                break;
            default:
                break;
        }
    }

    private void firmwarePacket(byte[] cmd) {
        if (!inBootloader) {
            return;
        }
        if (cmd[1] == 0x42 && missNextPackageEnd) {
            missNextPackageEnd = false;
            return;
        }
        firmwarePackage.write(cmd, 4, (cmd[2] & 0xff) - 1);
        firmwarePackets++;
        if (cmd[1] == 0x42) {
            byte[] data = firmwarePackage.toByteArray();
            firmware.write(data, 1, data.length - 1);
            send(0xC2, data[0] == 0x05 ? firmwarePackets : firmwarePackets + 5);
            send(0x82, 0x06);
            firmwarePackage.reset();
            firmwarePackets = 0;
        }
    }

    /** An active report: 0x01 started, 0x04 will disconnect, 0x05 battery low, 0x08 memory low. */
    public void report(int code) {
        send(0x9C, code);
    }

    /** The coordinate package with this number is lost once; it is sent when the library asks for it. */
    public void dropOnce(int packageNumber) {
        dropPackage = packageNumber;
    }

    /**
     * Writes one stroke on a page: page address, pen down, the points {x, y, force}, pen up.
     * V2 frames for software 1.6.0 and up, V1 frames below; the V2 pen-up package asks for an answer (0xDF).
     */
    public void writeStroke(int section, int shelf, int book, int page, int[]... points) {
        boolean v2 = Integer.parseInt("" + software[0] + software[1] + software[2]) >= Constant.VersionCheck;
        int[] address = {page, (page >> 8 & 0x0f) | (book & 0x0f) << 4, book >> 4, shelf, shelf >> 8 & 0x0f, section, section >> 8 & 0x0f};
        strokeNum = (strokeNum + 1) & 0xff;
        int[] seconds = {(int) clockSeconds, (int) (clockSeconds >> 8), (int) (clockSeconds >> 16), (int) (clockSeconds >> 24)};
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        put(p, 0x03, address);
        if (v2) {
            put(p, 1 << 3 | 0x01, strokeNum, 0, 0);
        } else {
            put(p, 0x01, strokeNum);
        }
        put(p, -1, seconds);
        sendPackage(0x9F, p);
        final int time = 2;
        for (int i = 0; i < points.length; i += 3) {
            int count = Math.min(3, points.length - i);
            if (v2) {
                boolean relative = true;
                for (int j = i + 1; j < i + count; j++) {
                    relative &= Math.abs(points[j][0] - points[j - 1][0]) < 128 && Math.abs(points[j][1] - points[j - 1][1]) < 128;
                }
                putV2Point(p, 0x04, points[i], null, time);
                if (count > 1) {
                    put(p, (count - 1) << 3 | (relative ? 0x06 : 0x04));
                    for (int j = i + 1; j < i + count; j++) {
                        putV2Point(p, -1, points[j], relative ? points[j - 1] : null, time);
                    }
                }
            } else {
                for (int j = i; j < i + count; j++) {
                    int[] pt = points[j];
                    put(p, 0x04, j & 0x3f | (pt[2] & 0x03) << 6, pt[2] >> 2, time, pt[0], pt[0] >> 8, pt[1], pt[1] >> 8);
                }
            }
            sendPackage(0x9F, p);
        }
        if (v2) {
            put(p, 0x07, points.length, points.length >> 8, 0, 0, 0);
            sendPackage(0xDF, p);
        } else {
            put(p, 0x07, address);
            sendPackage(0x9F, p);
        }
    }

    private static void putV2Point(ByteArrayOutputStream p, int header, int[] pt, int[] previous, int time) {
        if (header >= 0) {
            p.write(header);
        }
        p.write(pt[2]);
        p.write(time << 2 | (pt[2] >> 8 & 0x03));
        if (previous != null) {
            p.write(pt[0] - previous[0]);
            p.write(pt[1] - previous[1]);
        } else {
            put(p, -1, pt[0], pt[0] >> 8, pt[1], pt[1] >> 8);
        }
    }

    /** Writes a command byte (none if negative), then its values, one byte each. */
    private static void put(ByteArrayOutputStream p, int header, int... values) {
        if (header >= 0) {
            p.write(header);
        }
        for (int value : values) {
            p.write(value);
        }
    }

    /** The package number goes into the first command byte's high five bits. */
    private void sendPackage(int type, ByteArrayOutputStream p) {
        byte[] payload = p.toByteArray();
        p.reset();
        payload[0] |= packageNum << 3;
        sentPackages[packageNum] = payload;
        if (packageNum == dropPackage) {
            dropPackage = -1;
        } else {
            deliver(frame(type, payload));
        }
        packageNum = (packageNum + 1) % 32;
    }

    private void send(int type, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        deliver(frame(type, bytes));
    }

    /** byte 0, type, payload length, payload, CRC-8 of all before it */
    private static byte[] frame(int type, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x02;
        frame[1] = (byte) type;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = (byte) crc(frame, frame.length - 1);
        return frame;
    }

    private void deliver(final byte[] frame) {
        final BluetoothGatt target = gatt;
        radio.post(() -> {
            if (target == gatt && isConnected()) {
                notifyCharacteristic.setValue(frame);
                app.onCharacteristicChanged(target, notifyCharacteristic, frame);
            }
        });
    }
}
