/*
 * Checks that openNavigation starts a VIEW intent for the map app when Device.installApp has
 * registered that package for the androidamap scheme, resolves with opened false and starts
 * nothing when it hasn't, and rejects coordinates out of range or missing.
 */
package com.calsatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class NativeNavigationPluginTest extends BridgeTestCase {
    @Test
    public void openNavigationSendsTheNaviIntentToTheInstalledMapApp() throws Exception {
        device.installApp("com.autonavi.minimap", "androidamap");
        assertTrue(resolved("NativeNavigation.openNavigation", "{\"lat\":31.23,\"lng\":121.47,\"name\":\"Box 7\"}").getBoolean("opened"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.autonavi.minimap", intent.getPackage());
        // The expected URI carries the encoded app label as sourceApplication, the name encoded as
        // "Box%207", lng sent as lon, and fixed dev=0 and style=0.
        assertEquals(Uri.parse("androidamap://navi?sourceApplication=" + Uri.encode("回收箱管理") + "&poiname=Box%207&lat=31.23&lon=121.47&dev=0&style=0"), intent.getData());

        // Negative coordinates within range are accepted; with no name given, poiname falls back
        // to the value checked on the next line.
        resolved("NativeNavigation.openNavigation", "{\"lat\":-10,\"lng\":-20.5}");
        assertEquals("回收箱", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("poiname"));
    }

    @Test
    public void openNavigationWithoutTheMapAppIsNotOpened() throws Exception {
        // With no handler installed, the plugin must report opened false rather than start an
        // activity, which Device's activity check would turn into an exception.
        assertFalse(resolved("NativeNavigation.openNavigation", "{\"lat\":31.23,\"lng\":121.47}").getBoolean("opened"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void badOrMissingCoordinatesReject() throws Exception {
        // Longitude 181 is out of range, and a missing lat rejects with the same message.
        assertRejects("Invalid destination coordinates", "NativeNavigation.openNavigation", "{\"lat\":10,\"lng\":181}");
        assertRejects("Invalid destination coordinates", "NativeNavigation.openNavigation", "{\"lng\":0}");
    }
}
