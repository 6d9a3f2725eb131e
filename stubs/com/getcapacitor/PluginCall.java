// Stand-in for Capacitor's PluginCall: the options of one call from the web layer and its answer.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
    private final JSObject data;
    private final CountDownLatch done = new CountDownLatch(1);
    /** The answer: the resolved data, or the rejection's message and exception. */
    public volatile JSObject result;
    public volatile String errorMessage;
    public volatile Exception error;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public boolean hasOption(String name) {
        return data.has(name);
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any number is cut to an int here (2.9 gives 2), unlike Capacitor, which returns the
        // default unless the value is an Integer.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Keeps the answer for the host to read after await, unlike Capacitor, which sends it back to
     * the web layer.
     */
    public void resolve(JSObject value) {
        result = value;
        done.countDown();
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception exception) {
        errorMessage = message;
        error = exception;
        done.countDown();
    }

    /** Host side: waits until the call was answered; true when it was. */
    public boolean await(long millis) throws InterruptedException {
        return done.await(millis, TimeUnit.MILLISECONDS);
    }
}
