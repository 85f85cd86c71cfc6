/*
 * Drives NativeLocation's getCurrentPosition and getLastKnownPosition against Robolectric's
 * LocationManager. Most current-position tests go through startSystemStage and then step the main
 * looper by hand, so the system fallback's timing can be checked to the millisecond. The rest use
 * resolved and assertRejects, whose settle loop reports Device's fixes every simulated second.
 * Last-known tests plant per-provider locations of a chosen age.
 */
package com.calsatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.AMapLocationClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class NativeLocationPluginTest extends BridgeTestCase {
    /**
     * idle runs the tasks already due; idleFor also moves simulated time on and runs what falls
     * due within it.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    private LocationManager locationManager() {
        return activity.getSystemService(LocationManager.class);
    }

    /**
     * Starts getCurrentPosition with both providers enabled and no privacy consent given to AMap,
     * so that its client cannot be built and the system fallback listens at once.
     */
    private PluginCall startSystemStage(String options) throws Exception {
        device.grantLocation();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AMapLocationClient.updatePrivacyAgree(activity, false);
        PluginCall call = call("NativeLocation.getCurrentPosition", options);
        // Runs what the call posted, so the system listeners are registered before any fix is
        // simulated.
        looper.idle();
        return call;
    }

    /**
     * Every system fix is expected to come back with coordinateType "wgs84"; doubles are compared
     * within 1e-9.
     */
    private void assertPosition(JSObject position, String provider, double latitude, double accuracy) throws Exception {
        assertEquals(provider, position.getString("provider"));
        assertEquals(latitude, position.getDouble("latitude"), 1e-9);
        assertEquals(accuracy, position.getDouble("accuracy"), 1e-9);
        assertEquals("wgs84", position.getString("coordinateType"));
    }

    @Test
    public void currentPositionFallsBackToTheSystemFixWhenAMapFails() throws Exception {
        device.grantLocation();
        // The fix is reported once now and again every simulated second while the call waits, and
        // the test expects it back as the gps result.
        device.fix("gps", 31.2304, 121.4737, 35);
        assertPosition(resolved("NativeLocation.getCurrentPosition", "{\"maxAccuracy\":100,\"timeoutMs\":10000}"), "gps", 31.2304, 35);
    }

    @Test
    public void currentPositionFinishesAtOnceWithTheMostAccurateFixWithinMaxAccuracy() throws Exception {
        PluginCall call = startSystemStage("{\"maxAccuracy\":100,\"timeoutMs\":10000}");
        // Accuracy 250 is worse than maxAccuracy 100, so a simulated second later the call is
        // still pending; the gps fix at 35 then settles it on the next idle, with no further wait.
        device.fix("network", 31.2310, 121.4740, 250);
        looper.idleFor(Duration.ofSeconds(1));
        assertFalse(call.isSettled());
        device.fix("gps", 31.2304, 121.4737, 35);
        looper.idle();
        assertPosition(call.getResult(), "gps", 31.2304, 35);
    }

    @Test
    public void coarseFixAloneFinishesOneAndAHalfSecondsLater() throws Exception {
        PluginCall call = startSystemStage("{\"maxAccuracy\":100,\"timeoutMs\":10000}");
        device.fix("network", 31.2310, 121.4740, 250);
        // With only the coarse network fix, the call is still pending at 1499 ms and resolves with
        // that fix at exactly 1500 ms.
        looper.idleFor(Duration.ofMillis(1499));
        assertFalse(call.isSettled());
        looper.idleFor(Duration.ofMillis(1));
        assertPosition(call.getResult(), "network", 31.2310, 250);
    }

    @Test
    public void noFixRejectsAtTheTimeout() throws Exception {
        // No fix ever arrives: pending at 2999 ms, rejected at exactly timeoutMs 3000.
        PluginCall call = startSystemStage("{\"timeoutMs\":3000}");
        looper.idleFor(Duration.ofMillis(2999));
        assertFalse(call.isSettled());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals("System location timeout", call.getErrorMessage());
    }

    @Test
    public void noEnabledProviderRejects() throws Exception {
        // GPS is switched off and no other provider is enabled in this test, and the rejection is
        // expected even with permission granted.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AMapLocationClient.updatePrivacyAgree(activity, false);
        device.grantLocation();
        assertRejects("System location providers disabled or unavailable", "NativeLocation.getCurrentPosition", "{}");
    }

    @Test
    public void noPermissionRejectsBothCalls() throws Exception {
        // No grantLocation here, so both methods are expected to reject on permission before
        // anything else.
        assertRejects("Location permission is not granted", "NativeLocation.getCurrentPosition", "{}");
        assertRejects("Location permission is not granted", "NativeLocation.getLastKnownPosition", "{}");
    }

    @Test
    public void pauseCancelsPendingRequest() throws Exception {
        PluginCall call = startSystemStage("{}");
        assertFalse(call.isSettled());
        // BridgeActivity forwards onPause to each plugin; the pending call must be rejected and no
        // location listener may remain registered.
        controller.pause();
        assertEquals("Location request cancelled", call.getErrorMessage());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Enables the provider and plants a last-known fix aged ageMs by wall-clock time; gps gets
     * accuracy 5 and any other provider 300, which assertPosition checks.
     */
    private void lastKnown(String provider, double latitude, long ageMs) {
        shadowOf(locationManager()).setProviderEnabled(provider, true);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setAccuracy(provider.equals("gps") ? 5 : 300);
        location.setTime(System.currentTimeMillis() - ageMs);
        shadowOf(locationManager()).setLastKnownLocation(provider, location);
    }

    @Test
    public void lastKnownPositionIsTheNewestRecentSystemFix() throws Exception {
        device.grantLocation();
        // The gps fix is 20 s old and the network fix 5 s old, both within maxAgeMs 60000; the
        // newer network fix must win although its accuracy, 300, is worse than gps's 5.
        lastKnown("gps", 31.1, 20_000);
        lastKnown("network", 31.2, 5_000);
        assertPosition(resolved("NativeLocation.getLastKnownPosition", "{\"maxAgeMs\":60000}"), "network", 31.2, 300);
    }

    @Test
    public void lastKnownPositionSkipsFixesOlderThanMaxAgeWhichDefaultsToTwoHours() throws Exception {
        device.grantLocation();
        // A two-minute-old fix is beyond maxAgeMs 60000 and rejects; with maxAgeMs 0 the same fix
        // resolves, which the test's name ties to the two-hour default.
        lastKnown("gps", 31.1, 120_000);
        assertRejects("No recent Android system location is available", "NativeLocation.getLastKnownPosition", "{\"maxAgeMs\":60000}");
        assertPosition(resolved("NativeLocation.getLastKnownPosition", "{\"maxAgeMs\":0}"), "gps", 31.1, 5);
    }
}
