/*
 * Stand-in for the user's X6/X3 smart ring: a device, so it is played here over Robolectric's
 * Bluetooth. It offers the ring's service at one address and answers each 16-byte command frame
 * the app writes, a packet at a time from its own thread, from its own battery level and records:
 * 0x13 gives the battery frame; a history command gives its records newer than the BCD time in
 * bytes 4..9 of the frame, 50 a page (the page index is byte 1), then (cmd, FF) after the last.
 */
package ring;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Robolectric's connection interceptor sends each connectGatt to onConnectGatt, which either
 * reports a failed disconnect on the radio thread or publishes the service with its write and
 * notify characteristics and swaps the app's callback for a Link. Link passes every callback
 * through and notes whether the last descriptor write enabled notifications. On each
 * characteristic write, Link copies the frame, forwards the write, and then queues the answer.
 * Because one radio thread runs the connect, the answers and their packets in the order they were
 * queued, replies reach the app after its write callback and never interleave. Packets are dropped
 * silently until notifications are enabled. A frame that is not 16 bytes long, fails the checksum
 * in byte 15, or carries an unknown command yields no reply.
 */
public class X6Ring {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int BATTERY = 0x13;
    private static final List<Integer> HISTORY = List.of(0x52, 0x53, 0x55, 0x56, 0x62, 0x66);
    private static final int PAGE_SIZE = 50;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final int batteryLevel;
    private final Map<Integer, TreeMap<LocalDateTime, byte[]>> records = new HashMap<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "x6-ring");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean refusing;

    /** Plays a ring at the address: every connectGatt to that device reaches this ring. */
    public X6Ring(String address, int batteryLevel) {
        this.batteryLevel = batteryLevel;
        BluetoothDevice device = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Adds a record of a history command, at a time "yyyy-MM-dd HH:mm:ss", with its value bytes. */
    public X6Ring addRecord(int command, String time, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        records.computeIfAbsent(command, c -> new TreeMap<>()).put(LocalDateTime.parse(time, TIME), bytes);
        return this;
    }

    /** While refusing, every connection attempt ends in a disconnect. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    private void onConnectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        if (refusing) {
            radio.execute(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(app, gatt, notify));
        radio.execute(gatt::connect);
    }

    /** Sees the app's writes on their way to its callback, and answers them. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic notify;
        private volatile boolean notifying;

        Link(BluetoothGattCallback app, BluetoothGatt gatt, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.gatt = gatt;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            radio.execute(() -> {
                for (byte[] packet : answer(frame)) {
                    send(packet);
                }
            });
        }

        private void send(byte[] packet) {
            if (notifying) {
                notify.setValue(packet);
                app.onCharacteristicChanged(gatt, notify);
            }
        }
    }

    private List<byte[]> answer(byte[] frame) {
        List<byte[]> packets = new ArrayList<>();
        if (frame.length != 16 || (sum(frame, 15) & 0xFF) != (frame[15] & 0xFF)) {
            return packets;
        }
        int command = frame[0] & 0xFF;
        if (command == BATTERY) {
            byte[] battery = new byte[16];
            battery[0] = (byte) BATTERY;
            battery[1] = (byte) batteryLevel;
            battery[15] = (byte) sum(battery, 15);
            packets.add(battery);
            return packets;
        }
        if (!HISTORY.contains(command)) {
            return packets;
        }
        TreeMap<LocalDateTime, byte[]> history = records.getOrDefault(command, new TreeMap<>());
        // Two-digit years from 69 on are the 1900s, so the app's cleared calendar (70) asks for all.
        int year = fromBcd(frame[4]);
        LocalDateTime since = LocalDateTime.of(year >= 69 ? 1900 + year : 2000 + year, fromBcd(frame[5]),
                fromBcd(frame[6]), fromBcd(frame[7]), fromBcd(frame[8]), fromBcd(frame[9]));
        List<Map.Entry<LocalDateTime, byte[]>> newer = new ArrayList<>(history.tailMap(since, false).entrySet());
        int from = fromBcd(frame[1]) * PAGE_SIZE;
        int to = Math.min(newer.size(), from + PAGE_SIZE);
        for (int index = from; index < to; index++) {
            LocalDateTime time = newer.get(index).getKey();
            byte[] values = newer.get(index).getValue();
            byte[] packet = new byte[9 + values.length];
            packet[0] = (byte) command;
            packet[1] = (byte) (index >> 8);
            packet[2] = (byte) index;
            packet[3] = toBcd(time.getYear() % 100);
            packet[4] = toBcd(time.getMonthValue());
            packet[5] = toBcd(time.getDayOfMonth());
            packet[6] = toBcd(time.getHour());
            packet[7] = toBcd(time.getMinute());
            packet[8] = toBcd(time.getSecond());
            System.arraycopy(values, 0, packet, 9, values.length);
            packets.add(packet);
        }
        if (to == newer.size()) {
            packets.add(new byte[] {(byte) command, (byte) 0xFF});
        }
        return packets;
    }

    private static int sum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum;
    }

    private static int fromBcd(byte bcd) {
        return ((bcd >> 4) & 0x0F) * 10 + (bcd & 0x0F);
    }

    private static byte toBcd(int value) {
        return (byte) ((value / 10) << 4 | value % 10);
    }
}
