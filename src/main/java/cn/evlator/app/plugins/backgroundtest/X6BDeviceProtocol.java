/*
 * Implements DeviceProtocol for one device family by building 16-byte command frames and
 * classifying incoming notification packets. getCommand places a command code and up to 14
 * BCD-encoded numbers into a frame closed by an additive checksum. parseBluetoothData checks a
 * packet's first byte against the expected codes. It treats fixed-length codes as complete at 16
 * bytes and variable-length codes as complete on an end marker, taking a BCD timestamp from the
 * packet header. The static parse methods decode single 16-byte replies for MAC address, battery
 * level and device time.
 */
package cn.evlator.app.plugins.backgroundtest;

import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

//X6B 设备协议实现类
public class X6BDeviceProtocol implements DeviceProtocol {
    private static final String TAG = "X6BDeviceProtocol";

    // UUID 常量
    private static final String SERVICE_DATA_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Both characteristics sit under the 0xFFF0 service; the interface names FFF6 the data-write
     * characteristic and FFF7 the notify one.
     */
    private static final String DATA_CHARACTERISTIC_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY_CHARACTERISTIC_UUID = "0000fff7-0000-1000-8000-00805f9b34fb";

    // Command Byte 常量
    private static final int SET_CURRENT_TIME_COMMAND = 0x01;
    private static final int GET_CURRENT_TIME_COMMAND = 0x41;
    private static final int GET_USER_INFO_COMMAND = 0x42;
    private static final int GET_TOTAL_STEP_COMMAND = 0x51;
    private static final int GET_STEP_HISTORY_COMMAND = 0x52;
    private static final int GET_SLEEP_HISTORY_COMMAND = 0x53;
    private static final int GET_HEART_RATE_COMMAND = 0x55;
    private static final int GET_HRV_HISTORY_COMMAND = 0x56;
    private static final int GET_BLOOD_OXYGEN_COMMAND = 0x66;
    private static final int GET_TEMP_HISTORY_COMMAND = 0x62;
    private static final int GET_DEVICE_POWER_COMMAND = 0x13;
    private static final int MAC_ADDRESS_COMMAND = 0x22;

    // 固定16字节长度指令集合
    private static final Set<Integer> FIXED_LENGTH_COMMANDS =
            new HashSet<>(Arrays.asList(GET_CURRENT_TIME_COMMAND, SET_CURRENT_TIME_COMMAND, 0x02, GET_USER_INFO_COMMAND, 0x05, GET_DEVICE_POWER_COMMAND, MAC_ADDRESS_COMMAND, 0x14, 0x2A, 0x2B,0x28));
    // 可变长度指令的集合 (包含从FF截止的逻辑)
    private static final Set<Integer> VARIABLE_LENGTH_COMMANDS =
            new HashSet<>(Arrays.asList(0x09, GET_TOTAL_STEP_COMMAND, GET_HEART_RATE_COMMAND, GET_STEP_HISTORY_COMMAND,
                    GET_SLEEP_HISTORY_COMMAND, 0x54,GET_HRV_HISTORY_COMMAND, GET_TEMP_HISTORY_COMMAND, GET_BLOOD_OXYGEN_COMMAND,0x28));

    // ----------------------------------------------------------------------------------------
    // 1. 蓝牙 UUID 实现
    // ----------------------------------------------------------------------------------------

    @Override
    public String getServiceUUID() {
        return SERVICE_DATA_UUID;
    }

    @Override
    public String getDataCharacteristicUUID() {
        return DATA_CHARACTERISTIC_UUID;
    }

    @Override
    public String getNotifyCharacteristicUUID() {
        return NOTIFY_CHARACTERISTIC_UUID;
    }

    // ----------------------------------------------------------------------------------------
    // 2. 蓝牙指令实现 (封装指令逻辑 getCommand)
    // ----------------------------------------------------------------------------------------

    @Override
    public byte[] getCommand(int commandByte, int... dataNumber) {
        // Codes outside 0–255 cannot fit the first byte and are refused with
        // IllegalArgumentException.
        if (commandByte < 0 || commandByte > 255) {
            throw new IllegalArgumentException("Command byte must be a valid byte value (0-255).");
        }
        byte[] finalCommand = new byte[15];
        Arrays.fill(finalCommand, (byte) 0x00);
        finalCommand[0] = (byte) commandByte;

        // Only the first 14 numbers fit between the command byte and the checksum; any further
        // ones are dropped without notice.
        int maxDataLength = 14;
        for (int i = 0; i < dataNumber.length && i < maxDataLength; i++) {
            try {

                // Each number becomes one BCD byte, so 23 becomes 0x23; a value outside 0–99 is
                // logged and sent as 0x00.
                finalCommand[i + 1] = decimalToBcdByte(dataNumber[i]);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Error converting dataNumber to BCD: " + dataNumber[i] + ". Using 0x00 instead.", e);
                finalCommand[i + 1] = (byte) 0x00;
            }
        }

        // The checksum is the low 8 bits of the unsigned sum of bytes 0–14. For getCommand(0x52,
        // 1) the bytes are 0x52, 0x01 and zeros, so the sum is 0x53 and the frame ends in 0x53.
        int checkSum = 0;
        // 计算前15个字节的总和 (索引 0 到 14)
        for (int i = 0; i < 15; i++) {
            checkSum += (finalCommand[i] & 0xFF);
        }

        // 取总和的低8位
        byte checkByte = (byte) (checkSum & 0xFF);
        // Layout: byte 0 command, bytes 1–14 data, byte 15 checksum.
        byte[] check16ByteCommand = new byte[16];
        System.arraycopy(finalCommand, 0, check16ByteCommand, 0, 15); // 前15个字节
        check16ByteCommand[15] = checkByte; // 校验和字节

        return check16ByteCommand;
    }

    // ----------------------------------------------------------------------------------------
    // 3. 蓝牙数据解析实现 (parseBluetoothData)
    // ----------------------------------------------------------------------------------------

    @Override
    public ParseResult parseBluetoothData(byte[] data, Set<Integer> expectedCommands) {

        // A null or empty packet gives a result with null type and null data.
        if (data == null || data.length < 1) {
            return new ParseResult(null, false, null, 0);
        }

        // The code is read unsigned, so a first byte 0xFF is 255 and not -1.
        int responseCommand = data[0] & 0xFF;

        // expectedCommands must not be null. A code not in it yields a null type with the raw data
        // and isEnd false, which the caller can tell apart from a recognised partial packet.
        if (!expectedCommands.contains(responseCommand)) {
            return new ParseResult(null, false, data, 0);
        }

        // 解析固定 16 字节的指令
        if (FIXED_LENGTH_COMMANDS.contains(responseCommand)) {
            // 固定长度指令必须是 16 字节
            if (data.length >= 16) {
                // Any packet of 16 bytes or more counts as complete; shorter ones come back with
                // isEnd false.
                return new ParseResult(responseCommand, true, data, 0);
            } else {
                // 数据不足 16 字节，继续累积
                return new ParseResult(responseCommand, false, data, 0);
            }
        }

        // Reached only for codes not in the fixed set; 0x28 is in both sets, so it is always
        // treated as fixed-length and never gets here.
        if (VARIABLE_LENGTH_COMMANDS.contains(responseCommand)) {
            long packTimestamp = 0;
            // The timestamp stays 0 for total-step packets and for packets shorter than 9 bytes,
            // which cannot hold the date fields.
            if (responseCommand == GET_TOTAL_STEP_COMMAND) {
                // 读全天步数是单包指令，它的数据长度是固定的，不需要去解析和提取时间戳
            } else if (data.length >= 9) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    // 时间字段为 BCD 编码，位于 data[3] 至 data[8]
                    int year = bcdToDecimal(data[3]) + 2000;
                    // Calendar months count from 0, so a month byte 0x03 (3) becomes 2, which is
                    // March.
                    int month = bcdToDecimal(data[4]) - 1;
                    int day = bcdToDecimal(data[5]);
                    int hour = bcdToDecimal(data[6]);
                    int minute = bcdToDecimal(data[7]);
                    int second = bcdToDecimal(data[8]);

                    // Calendar is lenient by default, so invalid BCD values roll over into later
                    // dates instead of throwing. The time is interpreted in the device's default
                    // time zone, with milliseconds cleared so a record always gives one time.
                    calendar.set(year, month, day, hour, minute, second);
                    calendar.set(Calendar.MILLISECOND, 0);
                    packTimestamp = calendar.getTimeInMillis(); // 转换成时间戳
                } catch (Exception e) {
                    // Any exception leaves the timestamp at 0 rather than failing the whole parse.
                    packTimestamp = 0; // 解析失败则置空
                }
            }
            // 检查数据包中是否包含结束标志 (type, FF)
            for (int i = 1; i < data.length - 1; i++) {
                // End marker: the command code followed by 0xFF at any position from index 1,
                // wherever it falls. For code 0x52, a packet holding ..., 0x52, 0xFF is complete.
                if ((data[i] & 0xFF) == responseCommand) {
                    if ((data[i + 1] & 0xFF) == 0xFF) {
                        // 找到结束标志，返回时间戳
                        return new ParseResult(responseCommand, true, data, packTimestamp);
                    }
                }
            }

            // 第二字节为 FF 也表示无更多数据
            if (data.length >= 2 && (data[1] & 0xFF) == 0xFF) {
                // Covers packets like 0x55, 0xFF that hold no records; at 2 bytes the loop above
                // does not run, and the timestamp stays 0.
                return new ParseResult(responseCommand, true, data, packTimestamp);
            }

            // 未发现结束标志，需要继续累积
            return new ParseResult(responseCommand, false, data, packTimestamp);
        }

        // 兜底逻辑 (处理不在 Fixed/Variable 集合中的指令)
        return new ParseResult(responseCommand, false, data, 0);
    }

    @Override
    public String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // 确保每个字节转换为两位的十六进制
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    // ----------------------------------------------------------------------------------------
    // 4. 辅助方法 (Decimal converting BCD)
    // ----------------------------------------------------------------------------------------

    /**
     * 将十进制数字 (0-99) 转换为 BCD 字节对象。
     */
    private static byte decimalToBcdByte(int decimal) {
        // Only 0–99 fit in two BCD digits; other values throw, and getCommand turns that into a
        // 0x00 byte.
        if (decimal < 0 || decimal > 99) {
            throw new IllegalArgumentException("Input for BCD conversion must be between 0 and 99. Got: " + decimal);
        }

        int tens = decimal / 10;
        int units = decimal % 10;

        // Tens go in the high nibble and units in the low, so 59 gives 0x59.
        return (byte) ((tens << 4) | units);
    }

    /**
     * 检查响应长度是否为 16，并验证响应码。
     * @param responseData 响应字节数组。
     * @param expectedResponseCode 期望的响应码。
     * @return 除校验位以外的数据字节 (15个字节)。
     * @throws IllegalArgumentException 如果长度或响应码不正确。
     */
    private static byte[] parseGeneric16ByteResponse(byte[] responseData, int expectedResponseCode) {
        // Requires exactly 16 bytes, stricter than parseBluetoothData, which accepts 16 or more,
        // plus the given code in byte 0; either failure throws IllegalArgumentException to the
        // caller of the public parser.
        if (responseData.length != 16) {
            throw new IllegalArgumentException("Data length error. Expected 16 bytes, but received " + responseData.length);
        }

        int responseCode = responseData[0] & 0xFF;
        if (responseCode != expectedResponseCode) {
            throw new IllegalArgumentException("Command code mismatch. Expected " + expectedResponseCode + ", but received " + responseCode);
        }
        // 返回除校验位以外的 15 个字节数据
        return Arrays.copyOfRange(responseData, 0, 15);
    }

    /**
     * 解析设备 MAC 地址。
     *
     * @param responseData 响应字节数组。
     * @return 格式化的 MAC 地址字符串 (XX:XX:XX:XX:XX:XX)。
     */
    public static String parseMacAddressResponse(byte[] responseData) {

        // Bytes 1–6 of the reply are the address, printed in reply order as uppercase pairs: 0x0A,
        // 0x1B, ... gives "0A:1B:...".
        byte[] data = parseGeneric16ByteResponse(responseData, MAC_ADDRESS_COMMAND);

        // 取 data[1] 至 data[6] 共 6 个字节作为 MAC 地址
        byte[] macBytes = Arrays.copyOfRange(data, 1, 7);

        StringBuilder macBuilder = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++) {
            macBuilder.append(String.format("%02X", macBytes[i]));
            if (i < macBytes.length - 1) {
                macBuilder.append(":");
            }
        }
        return macBuilder.toString();
    }

    /**
     * 解析设备电量和状态。
     *
     * @param responseData 响应字节数组。
     * @return 电量百分比 (0-100)。
     */
    public static int parseBatteryResponse(byte[] responseData) {
        // Returns byte 1 as unsigned, so the result can be 0–255; staying within 0–100 depends on
        // the device reply.
        byte[] data = parseGeneric16ByteResponse(responseData, GET_DEVICE_POWER_COMMAND);

        // 0x13[0], 电量[1], 电池是否在充电[2], 工作模式[3], 显示状态[4]...
        // 电量返回范围 0~100
        return data[1] & 0xFF;
    }

    /**
     * 解析设备当前时间。 (BCD 格式)
     *
     * @param responseData 响应字节数组。
     * @return 格式化的时间字符串 (YYYY-MM-DD HH:MM:SS)。
     */
    public static String parseCurrentTime(byte[] responseData) {
        // Each field is one BCD byte and the century is a fixed "20" prefix. Bytes are not
        // range-checked, so a month byte 0x13 prints as 13.
        byte[] data = parseGeneric16ByteResponse(responseData, GET_CURRENT_TIME_COMMAND);

        // 0x41[0], 年[1], 月[2], 日[3], 时[4], 分[5], 秒[6]
        int year = bcdByteToDecimal(data[1]);
        int month = bcdByteToDecimal(data[2]);
        int day = bcdByteToDecimal(data[3]);
        int hour = bcdByteToDecimal(data[4]);
        int minute = bcdByteToDecimal(data[5]);
        int second = bcdByteToDecimal(data[6]);

        // 返回 YYYY-MM-DD HH:MM:SS YYYY年YY前两个数字是20
        return String.format("20%02d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }

    /**
     * 辅助方法：将 BCD 字节转换为十进制整数。
     *
     * @param bcdByte BCD 字节。
     * @return 十进制整数。
     */
    private static int bcdByteToDecimal(byte bcdByte) {
        // High nibble times ten plus low nibble: 0x59 gives 59. A nibble above 9 is not rejected,
        // so 0x3A gives 40.
        int highNibble = (bcdByte >> 4) & 0x0F; // 高位
        int lowNibble = bcdByte & 0x0F;        // 低位
        return (highNibble * 10) + lowNibble;
    }

    /**
     * Same arithmetic as bcdByteToDecimal, but public; parseBluetoothData uses it for the
     * timestamp fields.
     */
    public static int bcdToDecimal(byte bcd) {
        return ((bcd >> 4) & 0x0F) * 10 + (bcd & 0x0F);
    }

    // ----------------------------------------------------------------------------------------
    // 5. 指令字节常量实现 (Getters)
    // ----------------------------------------------------------------------------------------

    @Override
    public int getCurrentTimeCommand() {
        // These getters expose the private codes through DeviceProtocol, so code holding only the
        // interface can pass them to getCommand and put them in expectedCommands.
        return GET_CURRENT_TIME_COMMAND;
    }

    @Override
    public int getTotalStepCommand() {
        return GET_TOTAL_STEP_COMMAND;
    }

    @Override
    public int getStepHistoryCommand() {
        return GET_STEP_HISTORY_COMMAND;
    }

    @Override
    public int getSleepHistoryCommand() {
        return GET_SLEEP_HISTORY_COMMAND;
    }

    @Override
    public int getHeartRateCommand() {
        return GET_HEART_RATE_COMMAND;
    }

    @Override
    public int getBloodOxygenCommand() {return GET_BLOOD_OXYGEN_COMMAND;}
    @Override
    public int getTempHistoryCommand() {return GET_TEMP_HISTORY_COMMAND;}
    @Override
    public int getHrvHistoryCommand() {return GET_HRV_HISTORY_COMMAND;}

    @Override
    public int getDevicePowerCommand() {
        return GET_DEVICE_POWER_COMMAND;
    }

    @Override
    public int getMacAddressCommand() {
        return MAC_ADDRESS_COMMAND;
    }
}
