/*
 * Maps a device type string to its protocol: "X6" and "X3" both get a new X6BDeviceProtocol on
 * every call, while null or any other string throws IllegalArgumentException.
 */
package cn.evlator.app.plugins.backgroundtest;

import androidx.annotation.NonNull;

// 协议工厂
public class DeviceProtocolFactory {
    public static final String DEVICE_TYPE_X6B = "X6";
    public static final String DEVICE_TYPE_X3B = "X3";

    @NonNull
    public static DeviceProtocol getProtocol(String deviceType) {
        if (deviceType == null) {
            throw new IllegalArgumentException("Device type cannot be null.");
        }
        switch (deviceType) {
            case DEVICE_TYPE_X6B:
            case DEVICE_TYPE_X3B:
                return new X6BDeviceProtocol();
            // 在这里添加其他设备类型
            default:
                throw new IllegalArgumentException("Unsupported device type: " + deviceType);
        }
    }
}
