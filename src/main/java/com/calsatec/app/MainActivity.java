/*
 * Starts the Capacitor bridge activity with a splash screen and three native plugins, registering
 * each plugin before super.onCreate so the bridge built there includes them.
 */
package com.calsatec.app;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        registerPlugin(NativeLocationPlugin.class);
        registerPlugin(NativeNavigationPlugin.class);
        registerPlugin(NativeUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
