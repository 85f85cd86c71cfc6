/*
 * Gives each test a fresh Device and a MainActivity brought through setup, building the Device
 * first so its activities exist when the app starts. Subclasses reach plugins through call, which
 * returns the call settled or not, or through resolved and assertRejects, which first let
 * Device.settle run simulated time on until the call settles and fail after a simulated minute.
 */
package com.calsatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity on a device for each test and calls its plugins as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    Device device;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        device = new Device();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The target is "Plugin.method"; options must be valid JSON, since the JSObject constructor
     * throws JSONException otherwise.
     */
    PluginCall call(String target, String options) throws Exception {
        String[] names = target.split("\\.");
        return activity.callPlugin(names[0], names[1], new JSObject(options));
    }

    /** Calls and lets the call settle, then returns what it resolved with. */
    JSObject resolved(String target, String options) throws Exception {
        PluginCall call = call(target, options);
        device.settle(call);
        // A rejection fails the test here instead of passing a null result on to the caller.
        assertNull(call.getErrorMessage());
        return call.getResult();
    }

    void assertRejects(String message, String target, String options) throws Exception {
        PluginCall call = call(target, options);
        device.settle(call);
        assertNull(call.getResult());
        assertEquals(message, call.getErrorMessage());
    }
}
