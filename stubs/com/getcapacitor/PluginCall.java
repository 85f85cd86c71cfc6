/*
 * Stand-in for the Capacitor bridge's plugin call: the options the web layer sent, and the one
 * resolve or reject that goes back to it. A later resolve or reject is dropped, as the web layer
 * has let go of the call by then.
 */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private boolean settled;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : null;
    }

    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject data) {
        if (!settled) {
            settled = true;
            result = data;
        }
    }

    public synchronized void reject(String message) {
        if (!settled) {
            settled = true;
            errorMessage = message;
        }
    }

    public void reject(String message, Exception error) {
        reject(message);
    }

    /** What the web layer reads once the call has settled. */
    public synchronized boolean isSettled() {
        return settled;
    }

    public synchronized JSObject getResult() {
        return result;
    }

    public synchronized String getErrorMessage() {
        return errorMessage;
    }
}
