/*
 * Wraps one Android GATT client connection and turns its asynchronous callbacks into blocking
 * calls. connect() opens or reuses a link and waits until services are discovered.
 * startNotifications() and stopNotifications() switch a characteristic's notifications through its
 * CCCD. write() sends a hex string and waits for the result, and disconnect() releases the client.
 * Each blocking call creates a CountDownLatch that the shared gattCallback counts down from the
 * Bluetooth callback thread, while flag fields carry the outcome. Service lookups in the
 * notification and write methods only find services discovered during connect().
 */
package cn.evlator.app.plugins.backgroundtest;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * Standard 16-bit descriptor 0x2902 (Client Characteristic Configuration) expanded with the
     * Bluetooth base UUID; writing it tells the remote device whether to send notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context context;
    private BluetoothGatt bluetoothGatt;
    private BleNotificationCallback notificationCallback;

    /**
     * One latch for each kind of pending operation. Each is replaced just before its operation
     * starts and counted down by gattCallback, while the calling thread waits on it with a
     * timeout.
     */
    private CountDownLatch connectionLatch;
    private CountDownLatch writeLatch;
    private CountDownLatch descriptorLatch;
    
    /**
     * Set by onConnectionStateChange. It is true from STATE_CONNECTED until
     * STATE_DISCONNECTED, even before service discovery has finished; connect() clears it when it
     * times out, so a link without discovered services is not reused.
     */
    private boolean connectionState = false;
    // 写入状态标志
    private boolean writeStatus = false;

    public interface BleNotificationCallback {
        void onNotification(byte[] data);
    }

    public BleManager(Context context) {
        this.context = context;
    }

    /**
     * Blocks the calling thread for up to 15 seconds. Returns true only when the link is up and
     * service discovery succeeded in that time; a disconnect, timeout, missing permission or
     * interruption gives false.
     */
    @SuppressLint("MissingPermission")
    public boolean connect(String macAddress) {
        // 已连接到同一设备时直接复用现有连接
        if (bluetoothGatt != null && connectionState && bluetoothGatt.getDevice().getAddress().equals(macAddress)) {
            Log.i(TAG, "设备 " + macAddress + " 已经连接，跳过连接步骤。");
            return true;
        }

        // 如果已有对象但地址不一致或连接已断开，确保旧资源被安全释放
        if (bluetoothGatt != null) {
            Log.d(TAG, "发现残留的 GATT 对象，正在清理...");
            if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "缺少 BLUETOOTH_CONNECT 权限，无法清理旧的 GATT 对象。");
                return false;
            }
            // The old client is closed before a new connectGatt so at most one is held, and the
            // field is cleared so a failed permission check below cannot leave a closed client in
            // place.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(macAddress);
        // The latch is created before connectGatt, so a quick callback counts down this latch and
        // not one from an earlier attempt.
        connectionLatch = new CountDownLatch(1);

        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "缺少 BLUETOOTH_CONNECT 权限。");
            return false;
        }
        
        // 主动直连 (autoConnect = false)
        bluetoothGatt = device.connectGatt(this.context, false, this.gattCallback);

        try {
            // The latch is released by onServicesDiscovered on success or by a disconnect, and
            // connectionState tells the two apart. If discovery fails, nothing counts down, so the
            // wait runs the full 15 seconds and the result is false.
            if (!connectionLatch.await(15, TimeUnit.SECONDS)) {
                connectionState = false;
            }
            return connectionState;
        } catch (InterruptedException e) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public void startNotifications(UUID serviceUuid, UUID characteristicUuid, BleNotificationCallback callback) {
        if (bluetoothGatt == null) {
            Log.e(TAG, "GATT 连接未建立，无法开启通知。");
            return;
        }

        // getService only sees services found by the discovery in connect(); before that it
        // returns null and this method logs and returns.
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (service == null) {
            Log.e(TAG, "找不到服务: " + serviceUuid);
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Log.e(TAG, "找不到特征: " + characteristicUuid);
            return;
        }

        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "缺少 BLUETOOTH_CONNECT 权限。");
            return;
        }

        // Stored before notifications are enabled so the first notification after enabling already
        // finds a listener.
        this.notificationCallback = callback;

        bluetoothGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            Log.e(TAG, "找不到特征的 CCCD: " + characteristicUuid);
            return;
        }

        // Local enabling alone is not enough. The remote device sends notifications only after its
        // CCCD holds the enable value. The GATT takes one operation at a time, so this waits for
        // the descriptor write to finish before a following write() can be accepted.
        descriptorLatch = new CountDownLatch(1);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // When writeDescriptor refuses the request no callback will come, so the method returns at
        // once instead of waiting.
        if (bluetoothGatt.writeDescriptor(descriptor)) {
            try {
                // The await result is ignored: after success, failure (onDescriptorWrite counts
                // down on any status) or the 5-second timeout, the method returns with no report
                // to the caller.
                descriptorLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    // 写入指令 (同步等待结果)
    @SuppressLint("MissingPermission")
    public boolean write(UUID serviceUuid, UUID characteristicUuid, String hexValue) {
        // Returns false without touching the link when there is no client or the service or
        // characteristic was not discovered.
        if (bluetoothGatt == null) return false;
        
        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (service == null) return false;
        
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) return false;
        
        // A fresh latch and a cleared status keep a result left over from an earlier write from
        // being read as this write's result.
        writeLatch = new CountDownLatch(1);
        writeStatus = false;

        byte[] bytes = hexStringToByteArray(hexValue);
        characteristic.setValue(bytes);

        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // 如果权限不足，直接返回，避免调用 gatt
            return false;
        }

        // If the write does not start, no onCharacteristicWrite arrives, and the wait below ends
        // after 5 seconds with false.
        bluetoothGatt.writeCharacteristic(characteristic);

        // True only when onCharacteristicWrite arrived within 5 seconds and reported GATT_SUCCESS.
        try {
            // 等待写入回调 (阻塞)
            return writeLatch.await(5, TimeUnit.SECONDS) && writeStatus;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * 停止特征的通知
     */
    @SuppressLint("MissingPermission")
    public void stopNotifications(UUID serviceUuid, UUID characteristicUuid) {
        // Unlike startNotifications, this returns right after sending the descriptor write and
        // does not wait for onDescriptorWrite.
        if (bluetoothGatt == null) {
            Log.e(TAG, "GATT 连接未建立，无法停止通知。");
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
        if (service == null) {
            Log.e(TAG, "找不到服务: " + serviceUuid);
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Log.e(TAG, "找不到特征: " + characteristicUuid);
            return;
        }

        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "缺少 BLUETOOTH_CONNECT 权限。");
            return;
        }

        // 清空回调
        this.notificationCallback = null;

        // 1. 在本地禁用通知
        bluetoothGatt.setCharacteristicNotification(characteristic, false);

        // 2. 向远程设备写入描述符，彻底取消订阅
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            Log.e(TAG, "找不到特征的 CCCD: " + characteristicUuid);
            return;
        }

        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
        
        Log.d(TAG, "正在请求停止对特征 " + characteristicUuid + " 的通知。");
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        if (bluetoothGatt == null) return;
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // 如果沒有權限，直接返回，避免崩溃
            return;
        }
        Log.d(TAG, "正在断开 GATT 连接...");

        // After close() no further callbacks arrive for this client, so connectionState may keep
        // its last value; connect() tests bluetoothGatt for null first, so that flag cannot cause
        // a reuse.
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Shared by every client this manager creates and invoked on a Bluetooth binder thread; the
     * waiting thread reads the fields set here only after the matching latch is counted down.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Decisions rest on newState alone; an attempt ending in STATE_DISCONNECTED releases
            // connect() with connectionState false.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "设备已连接。正在发现服务...");
                connectionState = true;
                // Without the permission discovery never starts, the latch is not released, and
                // connect() waits out its timeout.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "设备已断开连接。");
                connectionState = false;
                // 释放可能正在等待的连接锁
                if (connectionLatch != null) {
                    connectionLatch.countDown();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery releases connect(); a failure just logs, leaving
            // connect() to time out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "服务已发现。");
                if (connectionLatch != null) {
                    connectionLatch.countDown();
                }
            } else {
                Log.w(TAG, "服务发现失败: " + status);
            }
        }

        // 写入特征回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "写入特征成功。");
                // The status is stored before countDown, so write() reads the value for this write
                // once await returns.
                writeStatus = true;
            } else {
                Log.w(TAG, "写入特征失败: " + status);
                writeStatus = false;
            }
            // 释放写入锁
            if (writeLatch != null) {
                writeLatch.countDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 根据描述符写入的不同值，输出不同的日志
                if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                    Log.d(TAG, "成功写入描述符，通知已开启。");
                } else if (descriptor.getValue() == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) {
                    Log.d(TAG, "成功写入描述符，通知已关闭。");
                }
            } else {
                Log.w(TAG, "写入描述符失败: " + status);
            }
            // Counted down on every status, so startNotifications stops waiting on failure as well
            // as on success.
            if (descriptorLatch != null) {
                descriptorLatch.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (notificationCallback != null) {
                notificationCallback.onNotification(characteristic.getValue());
            }
        }
    };
    // Utility methods
    private byte[] hexStringToByteArray(String s) {
        // Reads two hex characters per output byte, high nibble first: "0A3C" gives 0x0A, 0x3C. An
        // odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException on the last pair.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private String bytesToHexString(byte[] bytes) {
        // Returns null for null input; otherwise two uppercase hex digits per byte, so 0x0A, 0xFF
        // gives "0AFF".
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
