package cn.evlator.app.plugins.backgroundtest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/**
 * 设备协议接口
 * <p>
 * 该接口定义了与特定蓝牙设备进行数据交换的标准方法集。
 * 任何实现了该接口的类都必须提供设备的服务/特征UUID、
 * 指令封装、以及响应数据的解析和格式化功能。
 * </p>
 */
public interface DeviceProtocol {
    // UUID 相关方法

    /**
     * 获取设备的核心服务UUID。
     *
     * @return 服务UUID字符串
     */
    String getServiceUUID();

    /**
     * 获取用于写入数据的特征UUID。
     *
     * @return 数据写入特征UUID字符串
     */
    String getDataCharacteristicUUID();

    /**
     * 获取用于接收通知（Notify）数据的特征UUID。
     *
     * @return 通知特征UUID字符串
     */
    String getNotifyCharacteristicUUID();

    // 指令常量获取方法

    int getCurrentTimeCommand();

    /**
     * Returns the command code that queries the day's total step count.
     */
    int getTotalStepCommand();

    /**
     * 获取历史步数的查询指令代码。
     *
     * @return 历史步数指令的整数代码
     */
    int getStepHistoryCommand();

    /**
     * 获取睡眠历史数据的查询指令代码。
     *
     * @return 睡眠历史指令的整数代码
     */
    int getSleepHistoryCommand();

    /**
     * 获取心率历史数据的查询指令代码。
     *
     * @return 心率历史指令的整数代码
     */
    int getHeartRateCommand();

    /**
     * 获取血氧历史数据的查询指令代码。
     *
     * @return 血氧历史指令的整数代码
     */
    int getBloodOxygenCommand();

    /**
     * 获取体温历史数据的查询指令代码。
     *
     * @return 体温历史指令的整数代码
     */
    int getTempHistoryCommand();

    /**
     * 获取HRV（心率变异性）历史数据的查询指令代码。
     *
     * @return HRV 历史指令的整数代码
     */
    int getHrvHistoryCommand();

    /**
     * Returns the command code that queries battery level and status.
     */
    int getDevicePowerCommand();

    /**
     * 获取MAC地址的查询指令代码。
     *
     * @return MAC地址指令的整数代码
     */
    int getMacAddressCommand();

    // 协议逻辑方法

    /**
     * 封装指定指令和可选的数据编号，生成可直接通过蓝牙发送的命令字节数组。
     *
     * @param command    要发送的指令代码
     * @param dataNumber 指令可选的数据编号（例如天数、小时数等）
     * @return 封装后的字节数组
     */
    byte[] getCommand(int command, int... dataNumber);

    /**
     * Formats bytes as hex for logging. It must never return null.
     */
    @NonNull String bytesToHexString(byte[] bytes);

    /**
     * 解析从蓝牙设备接收到的原始数据。
     *
     * @param data             原始字节数组
     * @param expectedCommands 预期接收到的指令集合
     * @return 解析结果对象 {@link ParseResult}
     */
    ParseResult parseBluetoothData(byte[] data, Set<Integer> expectedCommands);

    /**
     * 蓝牙数据解析结果类。
     */
    class ParseResult {
        /**
         * 解析出的指令类型。可能为 null。
         */
        @Nullable public final Integer type;
        /**
         * 标记该结果是否为完整的数据包。
         */
        public final boolean isEnd;
        /**
         * 解析出的数据内容。可能为 null。
         */
        @Nullable public final byte[] data;
        /**
         * 数据对应的时间戳。
         */
        public final long timestamp;

        public ParseResult(@Nullable Integer type, boolean isEnd, @Nullable byte[] data, long timestamp) {
            this.type = type;
            this.isEnd = isEnd;
            this.data = data;
            this.timestamp = timestamp;
        }
    }
}
