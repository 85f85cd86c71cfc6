/*
 * Stand-in for the Capacitor bridge's plugin base class: the bridge hands each plugin its activity,
 * and the plugin's events go back through it to the web layer.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    BridgeActivity bridge;

    public void load() {
    }

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyWebLayer(this, eventName, data);
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }
}
