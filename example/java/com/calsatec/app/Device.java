/*
 * The device's part for the start and the tests, under Robolectric: location permissions, location
 * fixes, installed apps, the install permission, trust in a local HTTPS server, and simulated time
 * running on until a plugin call settles. The system's settings screen and package installer are
 * always there; as on a device, starting an activity that nothing handles throws.
 */
package com.calsatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.PluginCall;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Device {
    static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    /** The fix each enabled provider keeps reporting, by provider. */
    private final Map<String, double[]> fixes = new LinkedHashMap<>();

    Device() throws Exception {
        shadowOf(app).checkActivities(true);
        installActivity(new ComponentName("com.android.settings", "com.android.settings.ManageExternalSources"),
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package", null);
        installActivity(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"),
            Intent.ACTION_INSTALL_PACKAGE, "content", APK_TYPE);
    }

    private void installActivity(ComponentName component, String action, String scheme, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (type != null) {
            filter.addDataType(type);
        }
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** The app PACKAGE is installed and opens SCHEME: URIs sent to it. */
    void installApp(String packageName, String scheme) throws Exception {
        installActivity(new ComponentName(packageName, packageName + ".MainActivity"), Intent.ACTION_VIEW, scheme, null);
    }

    void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    void allowInstalls() {
        packageManager.setCanRequestPackageInstalls(true);
    }

    /** Enables the provider, which reports this fix now and again each second while a call waits. */
    void fix(String provider, double latitude, double longitude, float accuracy) {
        shadowOf(locationManager).setProviderEnabled(provider, true);
        fixes.put(provider, new double[] { latitude, longitude, accuracy });
        report(provider);
    }

    private void report(String provider) {
        double[] fix = fixes.get(provider);
        Location location = new Location(provider);
        location.setLatitude(fix[0]);
        location.setLongitude(fix[1]);
        location.setAccuracy((float) fix[2]);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Trusts the self-signed certificate in a PEM file for HTTPS. */
    void trust(Path certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        try (InputStream in = Files.newInputStream(certificate)) {
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Runs the main looper and simulated time on, a second a step, with the providers reporting
     * their fixes, and waits for worker threads, until the call settles (a minute at most). The
     * events posted before the call settled are delivered too.
     */
    void settle(PluginCall call) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int step = 0; ; step++) {
            boolean settled = call.isSettled();
            looper.idle();
            if (settled) {
                return;
            }
            if (step == 1200) {
                throw new IllegalStateException("The call did not settle");
            }
            fixes.keySet().forEach(this::report);
            looper.idle();
            Thread.sleep(50);
            looper.idleFor(Duration.ofSeconds(1));
        }
    }
}
