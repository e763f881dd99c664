/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor.PluginCall): one call from the
 * JavaScript side, with its data, and the answer kept for the host to read.
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String rejectMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        this.rejectMessage = message;
    }

    /** The resolved answer, or null while the call is not resolved. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection message, or null when the call was not rejected. */
    public String getRejectMessage() {
        return rejectMessage;
    }
}
