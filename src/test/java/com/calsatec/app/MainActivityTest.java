/*
 * Checks the state right after MainActivity's setup: the theme left by the splash screen, the log
 * line NativeLocation writes on load, and that NativeNavigation answers calls.
 */
package com.calsatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends BridgeTestCase {
    @Test
    public void startsWithSplashScreenAndThreeLoadedPlugins() throws Exception {
        // The splash screen has switched the launch theme to its post-splash theme.
        assertEquals(R.style.AppTheme_NoActionBar, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));
        assertTrue(ShadowLog.getLogsForTag("NativeLocation").stream().anyMatch(log -> log.msg.equals("AMap privacy compliance initialized")));
        // Latitude 91 is out of range; getting this plugin's own message, not BridgeActivity's "is
        // not implemented" rejection, shows the plugin was registered and loaded.
        assertRejects("Invalid destination coordinates", "NativeNavigation.openNavigation", "{\"lat\":91,\"lng\":0}");
    }
}
