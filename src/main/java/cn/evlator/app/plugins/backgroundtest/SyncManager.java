/*
 * Runs one background sync pass and reports the outcome as a SyncStatus. It reads the device
 * address, server URL, user codes, device type and token from app preferences, then picks a device
 * protocol. It connects over Bluetooth with up to three attempts, reads and uploads the battery
 * level on its own, and pulls six history metrics, each starting from its last stored timestamp.
 * Only responses whose newest timestamp is later than the stored one are posted to the server's
 * rawmetrics endpoint; after a successful post the new timestamps are merged back into preferences
 * under the device address. performSync sets the protocol field that fetchDataForCommand reads, so
 * fetchDataForCommand only works inside a sync.
 */
package cn.evlator.app.plugins.backgroundtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 这是一个独立的、纯Java的类，不包含ReactContext
public class SyncManager {
    private static final String TAG = "SyncManager";
    /**
     * Preferences file that holds every setting read here and the per-device timestamp record
     * written after a successful upload.
     */
    private static final String PREFS_NAME = "CapacitorStorage";
    private Context context;

    /**
     * Replaced on every performSync call from the stored device type; fetchDataForCommand uses it
     * for UUIDs, command building, hex conversion and packet parsing.
     */
    private DeviceProtocol protocol;
    /**
     * Result of one command: data is the hex of every accepted notification packet concatenated in
     * arrival order, and timestamp is the largest parsed packet timestamp in milliseconds, or 0 if
     * no packet carried one.
     */
    public static class FetchResult {
        public final String data;
        public final long timestamp;
        public FetchResult(String data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }
    /**
     * Outcome of performSync; each constant carries a Chinese label returned by getDescription.
     */
    public enum SyncStatus {
        BLE_FAILED("蓝牙失败"),
        NO_DATA("无新数据"),
        UPLOAD_FAILED("上传失败"),
        SUCCESS("同步成功"),

        MissingParameters("参数缺失"),

        TheEnd("最后失败"),

        NotSupported("不支持设备"),

        Interruption("中断");
        private final String description;
        SyncStatus(String desc) {
            this.description = desc;
        }
        public String getDescription() {
            return description;
        }
    }

    public SyncManager(Context context) {
        this.context = context;
    }
    /**
     * Blocks the calling thread for several seconds per metric, through sleeps of 1–2 s and waits
     * of up to 30 s per command, and returns the first terminal status it reaches.
     */
    public SyncStatus performSync() {
        Log.d(TAG, ">>> 开始执行蓝牙同步任务...");
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        final String deviceId = prefs.getString("ble_device_address", null);
        final String serverUrl = prefs.getString("upload_server_url", null);
        // The timestamp record is stored under a key equal to the device address itself, so each
        // paired device keeps its own history.
        final String lastTimestampJson = prefs.getString(deviceId, null);
        final String userCode = prefs.getString("user_code", null);
        final String userDeviceCode = prefs.getString("user_device_code", null);
        final String deviceType = prefs.getString("device_type", null);
        final String userToken = prefs.getString("user_token", null);

        // The token is not checked here; any of the other five values missing stops the sync
        // before Bluetooth is touched.
        if (deviceId == null || serverUrl == null || userCode == null || userDeviceCode == null || deviceType == null) {
            Log.e(TAG, "缺少必要参数，停止同步");
            return SyncStatus.MissingParameters;
        }

        try {
            // The factory signals an unknown device type with IllegalArgumentException, which maps
            // to NotSupported.
            protocol = DeviceProtocolFactory.getProtocol(deviceType);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "不支持的设备类型: " + deviceType);
            return SyncStatus.NotSupported;
        }

        // 1. 加载上次的时间戳
        Map<String, String> lastTimestamps = new HashMap<>();
        // Expected record shape is {"deviceId": address, "value": {metric: "yyyy-MM-dd
        // HH:mm:ss"}}; a record for another address is ignored, and a JSON error keeps only the
        // entries read before it, so the remaining metrics query from the start.
        if (lastTimestampJson != null && !lastTimestampJson.isEmpty()) {
            try {
                JSONObject timestampObject = new JSONObject(lastTimestampJson);
                if (deviceId.equals(timestampObject.optString("deviceId"))) {
                    JSONObject valueObject = timestampObject.getJSONObject("value");
                    Iterator<String> keys = valueObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        lastTimestamps.put(key, valueObject.getString(key));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "解析历史时间戳失败", e);
            }
        }

        // 2. 准备要采集的指令
        Map<String, Integer> commandsToFetch = new LinkedHashMap<>();
        // LinkedHashMap keeps this insertion order, which is the order commands are sent and,
        // through collectedData, the order metrics are uploaded.
        commandsToFetch.put("sleep_stage", protocol.getSleepHistoryCommand());
        commandsToFetch.put("steps_detail", protocol.getStepHistoryCommand());
        commandsToFetch.put("hrv", protocol.getHrvHistoryCommand());
        commandsToFetch.put("heart_rate", protocol.getHeartRateCommand());
        commandsToFetch.put("blood_oxygen", protocol.getBloodOxygenCommand());
        commandsToFetch.put("temperature", protocol.getTempHistoryCommand());

        // 3. 连接蓝牙并采集数据
        Map<String, String> collectedData = new LinkedHashMap<>();

        // New timestamps wait here and are only persisted once the upload succeeds, so a failed
        // upload re-fetches the same range next time.
        Map<String, String> collectedTimestamps = new HashMap<>();
        final BleManager ble = new BleManager(context);
        // Only a failed connect is retried, after a 1 s pause; an exception during collection ends
        // the sync at once with BLE_FAILED.
        int connectionAttempts = 3; // 定义重连次数
        boolean collected = false;

        for (int i = 1; i <= connectionAttempts; i++) {
            try {
                if (ble.connect(deviceId)) {
                    // 优先采集并处理设备电量
                    FetchResult powerResult =  fetchDataForCommand(ble, protocol.getDevicePowerCommand(), getZeroCalendar());
                    // Battery is read first with a zero calendar, and a null result or any parse
                    // or upload error only logs, never changing the sync status.
                    if (powerResult != null) {
                        try {
                            // 调用协议类的静态方法解析电量
                            byte[] powerBytes = hexStringToByteArray(powerResult.data);
                            int batteryLevel = X6BDeviceProtocol.parseBatteryResponse(powerBytes);

                            // 解析成功后单独上传电量
                            Log.i(TAG, "成功解析电量: " + batteryLevel);
                            // This upload runs while the Bluetooth link is still open; its outcome
                            // is only logged.
                            uploadBatterySeparately(batteryLevel, userCode, userDeviceCode, userToken, serverUrl);

                        } catch (Exception e) {

                            Log.e(TAG, "电量解析失败: " + e.getMessage());
                        }
                    }
                    Thread.sleep(1000);
                    for (Map.Entry<String, Integer> entry : commandsToFetch.entrySet()) {
                        String key = entry.getKey();
                        int command = entry.getValue();
                        // A cleared calendar gives 1970-01-01 00:00:00 local time, so a metric
                        // with no stored timestamp is requested as year 70, month 1, day 1, hour
                        // 0.
                        Calendar queryDate = getZeroCalendar();
                        String timestampStr = lastTimestamps.get(key);
                        if (timestampStr != null) {
                            try {
                                Date lastDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timestampStr);
                                queryDate.setTime(lastDate);
                            } catch (Exception ignored) {
                            }
                        }

                        // 获取旧时间戳
                        long oldTime = 0;
                        // oldTime only feeds the log line in the accept branch.
                        if (timestampStr != null) {
                            try {
                                oldTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timestampStr).getTime();
                            } catch (Exception ignored) {}
                        }


                        // 4. 采集数据
                        FetchResult result = fetchDataForCommand(ble, command, queryDate);

                        // 空数据校验
                        if (result != null) {
                            // 1. 检查 data 是否为空 (null, 或十六进制长度 <= 4)
                            if (result.data == null || result.data.length() <= 4) {
                                // continue also skips the 2 s pause at the loop's end, so the next
                                // command is sent right away; four hex characters or fewer means
                                // at most two bytes came back.
                                Log.i(TAG, "任务 [" + key + "] 设备返回空响应，跳过。");
                                // 继续采下一个指标
                                continue;
                            }

                            // 2. 检查时间戳是否与上次一致 (防止重复上传缓存数据)
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            // Formatting to whole seconds in the local zone makes the value
                            // comparable with the stored string; a result with no parsed timestamp
                            // becomes the 1970 epoch string.
                            String currentTimeStr = formatter.format(new Date(result.timestamp));

                            // Equal strings mean the device returned the same newest record; a
                            // null stored string never matches and never reaches the earlier-than
                            // check, so the first fetch of a metric is always accepted.
                            if (currentTimeStr.equals(timestampStr)) {
                                Log.i(TAG, "任务 [" + key + "] 数据未更新 (时间戳一致)，跳过上传。");
                            } else if (timestampStr != null && result.timestamp < formatter.parse(timestampStr).getTime()) {
                                // 3. 新数据比旧数据还早
                                Log.w(TAG, "任务 [" + key + "] 收到过时数据 (新:" + currentTimeStr + " < 旧:" + timestampStr + ")，跳过。");
                            } else {
                                Log.i(TAG, "当前时间戳 [" + result.timestamp + "]"+" 原来时间戳 [" + oldTime + "]");
                                // ================= [校验通过] =================
                                Log.i(TAG, "任务 [" + key + "] 发现新数据，准备上传。");
                                collectedData.put(key, result.data); // 先存数据
                                collectedTimestamps.put(key, currentTimeStr);
                            }
                        } else {
                            // null covers a failed initial write, the 30 s timeout, or no end
                            // marker; the metric is skipped and the remaining commands still run.
                            Log.e(TAG, "❌ 任务 [" + key + "] 失败：未收到结束符或采集超时");
                        }
                        // 指令间缓冲
                        Thread.sleep(2000);
                    }

                    // The link is closed before any HTTP work, and collected is set so the retry
                    // loop does not run again.
                    ble.disconnect(); // 连接成功并采集完毕后，断开并随即退出循环
                    Log.i(TAG, ">>> 进入最终上传阶段，指标总数: " + collectedData.size());
                    collected = true;
                    break;
                }
                else {
                    Thread.sleep(1000); // 等待1秒后重试
                }
            }
            catch (InterruptedException e) {
                Log.w(TAG, "同步任务由于服务停止而被中断");
                // Re-setting the interrupt flag lets the caller still see the interruption after
                // this method returns.
                Thread.currentThread().interrupt();
                ble.disconnect();
                return SyncStatus.Interruption;
            }
            catch (Exception e) {
                Log.e(TAG, "采集循环出错", e);
                ble.disconnect();
                return SyncStatus.BLE_FAILED;
            }
            catch (Error e) {
                // Errors are not turned into a status; the link is closed and the Error
                // propagates.
                ble.disconnect();
                throw e;
            }

        }
        // 重连次数用尽仍未连接成功
        if (!collected) {
            // Reached only after all three connect attempts fail.
            ble.disconnect();
            return SyncStatus.BLE_FAILED;
        }
        // 4. 上传最终采集到的数据
        if (collectedData.isEmpty()) {
            // Timestamps are not written here, although the battery level may already have been
            // uploaded.
            Log.w(TAG, "finalResults 为空，无需上传 rawmetrics，任务结束。");
            return SyncStatus.NO_DATA;
        }

        try {
            JSONArray metricsArray = new JSONArray();

            JSONObject requestPayload = new JSONObject();
            // Every metric item gets this one upload time, not the device time found in its
            // packets.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The payload labels its times UTC, so they are formatted in UTC.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentSyncTime = sdf.format(new Date());

            // 2. 遍历采集到的所有数据，将每一项都包装成对象并放入数组中

            for (Map.Entry<String, String> entry : collectedData.entrySet()) {
                JSONObject metricItem = new JSONObject();

                // 添加必要字段
                metricItem.put("timestamp", currentSyncTime);
                metricItem.put("type", entry.getKey());      // "heart_rate"
                metricItem.put("value", entry.getValue());   // 具体的十六进制值

                // 将该对象添加到数组中
                metricsArray.put(metricItem);
            }

            requestPayload.put("user_device_code", userDeviceCode);
            requestPayload.put("mac_address",deviceId);
            // Milliseconds since the epoch as a decimal string, so each upload gets a time-based
            // task code.
            requestPayload.put("task_code",String.valueOf(new Date().getTime()));
            requestPayload.put("metrics", metricsArray);
            requestPayload.put("timezone", "UTC");

            // The server receives a JSON array holding this single request object.
            final JSONArray finalPayloadArray = new JSONArray();
            finalPayloadArray.put(requestPayload);

            // HttpUrl.parse returns null for a malformed server URL, so newBuilder then throws and
            // the catch below reports UPLOAD_FAILED; addPathSegment percent-encodes userCode.
            Log.i(TAG, ">>>正在上传: ");

            // 1. 基于服务器地址创建一个构建器来拼接新路径
            HttpUrl baseUrl = HttpUrl.parse(serverUrl);
            // 2. 使用构建器安全地拼接路径
            HttpUrl url = baseUrl.newBuilder()
                    .addPathSegment("users")
                    .addPathSegment(userCode)
                    .addPathSegment("rawmetrics")// 路径为 .../users/{user_code}/rawmetrics
                    .build();

            // Timestamps advance only on a 2xx response, so rejected data is fetched and sent
            // again on the next sync.
            if (uploadData(url.toString(), finalPayloadArray.toString(), userToken)) {
                Log.i(TAG, ">>> 上传成功: ");
                // 6. 上传成功后，更新时间戳以备下次使用
                if (!collectedTimestamps.isEmpty()) {
                    // 将本次采集到的所有新时间戳合并到已有的时间戳中
                    lastTimestamps.putAll(collectedTimestamps);

                    // 构建新的 JSON 对象来保存所有最新的时间戳
                    JSONObject newTimestampObject = new JSONObject();
                    newTimestampObject.put("deviceId", deviceId);
                    // putAll overwrites only the metrics accepted this run; the others keep their
                    // earlier timestamps.
                    newTimestampObject.put("value", new JSONObject(lastTimestamps));

                    // commit writes synchronously, so the record is on disk before SUCCESS is
                    // returned.
                    prefs.edit().putString(deviceId, newTimestampObject.toString()).commit();
                }
                return SyncStatus.SUCCESS;
            } else {
                return SyncStatus.UPLOAD_FAILED;
            }
        } catch (Exception e) {
            Log.e(TAG, "上传流程出错", e);
            return SyncStatus.UPLOAD_FAILED; // 上传过程中出错，也视为上传失败
        }
    }


    // 获取零点日历的辅助方法
    private Calendar getZeroCalendar() {
        // clear() resets every field, including hour and time zone offset handling, which is why
        // the result reads as the epoch rather than today at midnight.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        return cal;
    }
    /**
     * Subscribes to notifications, waits 2 s, writes page 0 of the command from initialCalendar,
     * then blocks up to 30 s until the protocol reports the end of data; the latch is the only
     * handoff between the notification callback and this thread.
     */
    private FetchResult fetchDataForCommand(BleManager ble, int commandId, Calendar initialCalendar) throws InterruptedException {
        StringBuilder responseBuilder = new StringBuilder();
        CountDownLatch latch = new CountDownLatch(1);
        // One-element array so the lambda can set it; it is written before countDown, and the
        // latch makes it visible to the waiting thread.
        final boolean[] taskCompleted = {false};
        // Counts only packets the protocol recognised for this command, and drives paging.
        final java.util.concurrent.atomic.AtomicInteger packetCounter = new java.util.concurrent.atomic.AtomicInteger(0);
        final java.util.concurrent.atomic.AtomicInteger currentPage = new java.util.concurrent.atomic.AtomicInteger(0);

        // 记录本次任务收到的最大时间戳
        final java.util.concurrent.atomic.AtomicLong lastValidTimestamp = new java.util.concurrent.atomic.AtomicLong(0);
        // Each packet is parsed alone first to filter it, then the whole buffer is re-parsed to
        // detect the end of the transfer.
        ble.startNotifications(UUID.fromString(protocol.getServiceUUID()), UUID.fromString(protocol.getNotifyCharacteristicUUID()), (value) -> {
            String packetHex = protocol.bytesToHexString(value); // 先把这一包数据转成字符串
            Log.d(TAG, "RAW_PACKET [" + Integer.toHexString(commandId) + "]: " + packetHex);
            DeviceProtocol.ParseResult parseResult = protocol.parseBluetoothData(value, Collections.singleton(commandId));

            // Packets the protocol cannot tie to this command are dropped before being counted or
            // appended.
            if (parseResult.type == null) return;

            // 更新内存中的最大时间戳
            if (parseResult.timestamp > lastValidTimestamp.get()) {
                lastValidTimestamp.set(parseResult.timestamp);
            }

            byte[] assembledData;
            // 在 synchronized 代码块内部计算出完整数据
            // responseBuilder is appended on the notification callback and read by the caller
            // after the latch, so every access goes through this lock; the whole buffer is
            // re-converted on each packet so the end check sees all data received so far.
            synchronized (responseBuilder) {
                responseBuilder.append(packetHex);
                // 将拼接好的全量 HEX 字符串转为 byte[] 供解析器使用
                assembledData = hexStringToByteArray(responseBuilder.toString());
            }
            int currentCount = packetCounter.incrementAndGet();

            // 为了判断是否解析完成，我们需要对拼接后的【全量数据】进行 parseBluetoothData
            DeviceProtocol.ParseResult fullParseResult = protocol.parseBluetoothData(assembledData, Collections.singleton(commandId));

            // 1. 【任务结束】:只有当解析结果显示该指令任务已 isEnd 时，才设置结束标志
            if (fullParseResult.isEnd) {
                Log.d(TAG, "任务 " + Integer.toHexString(commandId) + " 接收完成，总包数: " + currentCount);
                taskCompleted[0] = true;
                latch.countDown();
            }else if (!fullParseResult.isEnd) {
                // 每收集50个数据包，发送一次后续数据查询
                if (currentCount > 0 && currentCount % 50 == 0) {
                    int nextIndex = currentPage.incrementAndGet();

                    Log.i(TAG, "[分页] 任务 " + Integer.toHexString(commandId) + " 未结束，已收 " + currentCount + " 包，请求下一页 index: " + nextIndex);

                    // Same start date as the initial command, with only the page index changed.
                    byte[] nextPacket = protocol.getCommand(commandId, nextIndex, 0,0,
                            initialCalendar.get(Calendar.YEAR) % 100,
                            initialCalendar.get(Calendar.MONTH) + 1,
                            initialCalendar.get(Calendar.DAY_OF_MONTH),
                            initialCalendar.get(Calendar.HOUR_OF_DAY),
                            initialCalendar.get(Calendar.MINUTE),
                            initialCalendar.get(Calendar.SECOND));
                    // 写入指令
                    new Thread(() -> {
                        // Written on a new thread so the notification callback returns without
                        // waiting on the write; the write result is ignored.
                        ble.write(UUID.fromString(protocol.getServiceUUID()), UUID.fromString(protocol.getDataCharacteristicUUID()), protocol.bytesToHexString(nextPacket));
                    }).start();
                }
            }
        });
        // 2. 在发送指令前，给手环留出处理时间
        Thread.sleep(2000); // 2秒静默期

        byte[] commandPayload = protocol.getCommand(
                commandId,              // 指令 ID
                0,
                0,
                0,
                initialCalendar.get(Calendar.YEAR) % 100,
                initialCalendar.get(Calendar.MONTH) + 1,
                initialCalendar.get(Calendar.DAY_OF_MONTH),
                initialCalendar.get(Calendar.HOUR_OF_DAY),
                initialCalendar.get(Calendar.MINUTE),
                initialCalendar.get(Calendar.SECOND)
        );

        // On a failed write, notifications are stopped before returning null so the next command
        // starts with a fresh subscription.
        if (!ble.write(UUID.fromString(protocol.getServiceUUID()), UUID.fromString(protocol.getDataCharacteristicUUID()), protocol.bytesToHexString(commandPayload))) {
            Log.e(TAG, "写入初始指令 " + Integer.toHexString(commandId) + " 失败");
            ble.stopNotifications(UUID.fromString(protocol.getServiceUUID()), UUID.fromString(protocol.getNotifyCharacteristicUUID()));
            return null;
        }

        // The 30 s limit runs from the first write and is not extended by paging, so long
        // transfers can still time out.
        boolean latchSignaled = latch.await(30, TimeUnit.SECONDS);
        // Notifications are stopped on both the success and the timeout path.
        ble.stopNotifications(UUID.fromString(protocol.getServiceUUID()), UUID.fromString(protocol.getNotifyCharacteristicUUID()));

        if (latchSignaled && taskCompleted[0]) {
            // Read under the same lock the callback appends with, because late packets may still
            // arrive until notifications stop.
            synchronized (responseBuilder) {
                String data = responseBuilder.toString();
                return new FetchResult(data, lastValidTimestamp.get());
            }
        } else {
            Log.w(TAG, "任务 " + Integer.toHexString(commandId) + " 采集失败/超时 (isEnd=" + taskCompleted[0] + ")");
            return null;
        }
    }
    /**
     * Builds a new client on each call with 30 s limits and POSTs JSON with a bearer token; it
     * returns true only for a 2xx status and false for other statuses or IOException, while other
     * runtime exceptions reach the caller, which catches them.
     */
    private boolean uploadData(String urlString, String jsonPayload, String userToken) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            RequestBody body = RequestBody.create(jsonPayload, MediaType.get("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(urlString)
                    .header("Authorization", "Bearer " + userToken)
                    .post(body)
                    .build();

            // 使用 try-with-resources 语法：
            // OkHttp 的 Response 对象实现了 Closeable 接口，
            // client.newCall(request).execute() 的结果会被自动关闭。
            try (Response response = client.newCall(request).execute()) {

                // 检查响应是否成功 (HTTP 状态码 200-299)
                if (response.isSuccessful()) {
                    // 上传成功
                    return true;
                } else {
                    // --- 如果代码执行到这里，意味着上传失败 ---

                    // 在这里获取并打印详细的错误信息
                    int statusCode = response.code();
                    // The status line and body are logged to help diagnose server rejections; the
                    // body is read only in this failure branch.
                    String statusMessage = response.message();
                    String errorResponseBody = "No response body."; // 默认值

                    if (response.body() != null) {
                        try {
                            // 读取错误响应体，这可能包含了服务器返回的错误详情
                            errorResponseBody = response.body().string();
                        } catch (IOException e) {
                            errorResponseBody = "Failed to read response body: " + e.getMessage();
                        }
                    }

                    // 创建一个清晰的错误日志
                    Log.e(TAG, "Upload failed with HTTP Error.");
                    Log.e(TAG, "  - url: " + urlString);
                    Log.e(TAG, "  - Status Code: " + statusCode);
                    Log.e(TAG, "  - Status Message: " + statusMessage);
                    Log.e(TAG, "  - Server Response: " + errorResponseBody);

                    return false;
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "Upload failed due to a network error.", e);
            return false;
        }
    }
    private byte[] hexStringToByteArray(String s) {
        // "0A1" is trimmed to "0A" and yields one byte, 10; "1F" gives (1 << 4) + 15 = 31.
        int len = s.length();
        // 长度为奇数时忽略最后一个字符
        if (len % 2 != 0) len--;
        byte[] data = new byte[len / 2];
        int i = 0;
        try {
            for (; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
        } catch (Exception e) {
            // 如果在转换过程中出错，记录日志并返回空数组，防止崩溃
            Log.e(TAG, "Error converting hex string to byte array at index " + i, e);
            return new byte[0]; // 返回一个空数组，而不是让程序崩溃
        }
        return data;
    }
    /**
     * Posts {"battery_level", "user_device_code"} to .../users/{user_code}/battery; failures are
     * logged and swallowed so the metric sync continues.
     */
    private void uploadBatterySeparately(int batteryLevel, String userCode, String userDeviceCode,
                                         String userToken, String serverUrl) {
        try {
            // 构造电量上传的 JSON
            JSONObject batteryPayload = new JSONObject();
            batteryPayload.put("battery_level", batteryLevel);
            batteryPayload.put("user_device_code", userDeviceCode);
            // 构造接口 URL: .../users/{user_code}/battery
            HttpUrl baseUrl = HttpUrl.parse(serverUrl);
            HttpUrl url = baseUrl.newBuilder()
                    .addPathSegment("users")
                    .addPathSegment(userCode)
                    .addPathSegment("battery")
                    .build();

            // 调用已有的上传工具方法
            boolean success = uploadData(url.toString(), batteryPayload.toString(), userToken);

            if (success) {
                Log.i(TAG, "电量单独上传成功");
            } else {
                Log.w(TAG, "电量上传接口返回失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "构建电量上传请求出错", e);
        }
    }
}
