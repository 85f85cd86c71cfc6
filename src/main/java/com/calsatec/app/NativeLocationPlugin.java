/*
 * Exposes two location calls to the web layer: a fresh one-shot fix and a cached last-known
 * position. getCurrentPosition runs on the main looper and tries an AMap client first; if the
 * client fails to build or start, or reports an error, it falls back to the system
 * LocationManager, which collects fixes for a time window and keeps the most accurate one. Both
 * stages share a completed flag and a cleanup runnable, so each call is settled once and its AMap
 * client is freed. Each request also registers a cancel runnable in pendingStops, and pausing or
 * destroying the plugin runs these to reject calls still in flight; the system stage adds its stop
 * there too, so its listener is removed with them. getLastKnownPosition prefers
 * the AMap cache, then the newest system fix within the age limit.
 */
package com.calsatec.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "NativeLocation")
public class NativeLocationPlugin extends Plugin {
    private static final String TAG = "NativeLocation";
    /**
     * Default age limit for cached fixes when the caller gives no positive maxAgeMs: 2 * 60 * 60 *
     * 1000 = 7,200,000 ms, which is two hours.
     */
    private static final long MAX_LOCATION_AGE_MS = 2 * 60 * 60 * 1000L;

    /**
     * Request setup, timeouts and early-finish callbacks are posted here, and system updates are
     * delivered on the same main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds one cancel runnable per in-flight getCurrentPosition call, plus the stop of each
     * running system stage; each entry removes itself when that request's cleanup runs.
     */
    private final List<Runnable> pendingStops = new ArrayList<>();

    @Override
    public void load() {
        // Privacy flags are set once at load. A failure is only logged, so a later client
        // construction that throws lands in the fallback catch blocks.
        super.load();
        // 高德隐私合规：必须在创建 AMapLocationClient 之前调用
        try {
            AMapLocationClient.updatePrivacyShow(getContext(), true, true);
            AMapLocationClient.updatePrivacyAgree(getContext(), true);
            Log.i(TAG, "AMap privacy compliance initialized");
        } catch (Throwable updateError) {
            Log.w(TAG, "Failed to update AMap privacy compliance: " + updateError.getMessage());
        }
    }

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // All per-request state below is created inside this main-thread task, and the task reads
        // it later through the captured arrays.
        handler.post(() -> {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                call.reject("Location permission is not granted");
                return;
            }

            // maxAccuracy (metres) is read only by the system fallback to decide when to finish
            // early. timeoutMs is both the AMap HTTP timeout and the length of the system
            // collection window.
            int maxAccuracy = call.getInt("maxAccuracy", 100);
            int timeoutMs = call.getInt("timeoutMs", 10000);
            long startedAt = SystemClock.elapsedRealtime();
            // Single-element arrays let the lambdas and listeners share mutable state. Once
            // completed is true, later callbacks do nothing, so the call is resolved or rejected
            // only once.
            boolean[] completed = { false };
            AMapLocationClient[] clientRef = new AMapLocationClient[1];

            Runnable[] pendingRef = new Runnable[1];
            // Removes this request's cancel entry, then stops and destroys any live AMap client.
            // Because the reference is cleared to null, a second run skips the client.
            Runnable cleanup = () -> {
                pendingStops.remove(pendingRef[0]);
                AMapLocationClient client = clientRef[0];
                if (client != null) {
                    try {
                        client.stopLocation();
                        client.onDestroy();
                    } catch (Throwable ignore) {
                    }
                    clientRef[0] = null;
                }
            };
            // Cancel path used on pause or destroy: it rejects only if neither stage has finished
            // yet, then releases the AMap client.
            pendingRef[0] = () -> {
                if (completed[0]) {
                    return;
                }
                completed[0] = true;
                cleanup.run();
                call.reject("Location request cancelled");
            };
            pendingStops.add(pendingRef[0]);

            // 优先高德定位
            try {
                AMapLocationClient locationClient = new AMapLocationClient(getContext().getApplicationContext());
                clientRef[0] = locationClient;

                AMapLocationClientOption option = new AMapLocationClientOption();
                // 高精度模式（GPS+WiFi+基站）
                option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                // Requests a single fix, and with "latest" set the SDK waits for a fresh one
                // rather than an early cached result.
                option.setOnceLocation(true);
                option.setOnceLocationLatest(true);
                option.setNeedAddress(false);
                option.setMockEnable(false);
                option.setHttpTimeOut(timeoutMs);
                // 启用定位缓存
                option.setLocationCacheEnable(true);
                locationClient.setLocationOption(option);

                locationClient.setLocationListener(new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        // Ignores callbacks arriving after a cancel or an earlier result.
                        if (completed[0]) {
                            return;
                        }

                        // An error code of 0 is success. A null location or any non-zero code
                        // sends the request to the system fallback.
                        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                            completed[0] = true;
                            cleanup.run();

                            JSObject result = new JSObject();
                            result.put("latitude", aMapLocation.getLatitude());
                            result.put("longitude", aMapLocation.getLongitude());
                            // accuracy: AMap Android SDK 单位已经是米
                            result.put("accuracy", aMapLocation.getAccuracy());
                            result.put("timestamp", aMapLocation.getTime());
                            result.put("provider", "amap_" + aMapLocation.getLocationType());
                            // AMap coordinates are tagged gcj02; the system path tags its results
                            // wgs84, so callers must convert before mixing the two.
                            result.put("coordinateType", "gcj02");

                            Log.i(TAG, "AMap fix in " + (SystemClock.elapsedRealtime() - startedAt) + "ms, type=" + aMapLocation.getLocationType() + ", accuracy=" + aMapLocation.getAccuracy());
                            call.resolve(result);
                        } else {
                            // 高德失败，降级到系统定位
                            Log.w(TAG, "AMap location failed (code=" + (aMapLocation != null ? aMapLocation.getErrorCode() : -1) +
                                ", " + (aMapLocation != null ? aMapLocation.getErrorInfo() : "null") + "), falling back to system LocationManager");
                            // The AMap client is torn down here, but completed stays false and the
                            // cancel entry remains registered, so a pause during the system stage
                            // can still cancel the call.
                            AMapLocationClient client = clientRef[0];
                            if (client != null) {
                                try {
                                    client.stopLocation();
                                    client.onDestroy();
                                } catch (Throwable ignore) {
                                }
                                clientRef[0] = null;
                            }
                            startSystemLocation(call, maxAccuracy, timeoutMs, startedAt, completed, cleanup);
                        }
                    }
                });

                locationClient.startLocation();
            } catch (Throwable error) {
                // 高德SDK初始化失败，降级
                Log.w(TAG, "AMapLocationClient init failed: " + error.getMessage() + ", falling back to system LocationManager");
                // clientRef may already hold a client if the failure happened after construction.
                // The shared cleanup destroys it when the system stage ends.
                startSystemLocation(call, maxAccuracy, timeoutMs, startedAt, completed, cleanup);
            }
        });
    }

    /**
     * 系统定位兜底，收集窗口内精度最高的点，适用于高德失败。
     */
    private void startSystemLocation(PluginCall call, int maxAccuracy, int timeoutMs, long startedAt, boolean[] completed, Runnable cleanup) {
        // Registers one listener on the enabled network and GPS providers. It keeps the most
        // accurate fresh fix and ends on the first fix within maxAccuracy, 1.5 s after the first
        // coarser fix, or after timeoutMs, whichever comes first.
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        final Location[] bestRef = { null };

        LocationListener[] listenerRef = new LocationListener[1];
        Runnable[] timeoutRef = new Runnable[1];
        Runnable[] earlyRef = new Runnable[1];
        Runnable[] stopRef = new Runnable[1];

        // 停止系统定位更新并取消所有待执行的回调
        Runnable stopUpdates = () -> {
            // Runs the shared cleanup first, so the cancel entry and any AMap client are gone,
            // then drops its own entry, unregisters the listener and drops both pending handler
            // callbacks.
            cleanup.run();
            pendingStops.remove(stopRef[0]);
            LocationListener listener = listenerRef[0];
            if (listener != null) {
                manager.removeUpdates(listener);
            }
            handler.removeCallbacks(timeoutRef[0]);
            Runnable early = earlyRef[0];
            if (early != null) {
                handler.removeCallbacks(early);
            }
        };

        // Resolves with the best fix collected so far, or rejects if no usable fix has arrived.
        Runnable finish = () -> {
            if (completed[0]) return;
            completed[0] = true;
            stopUpdates.run();
            Location best = bestRef[0];
            if (best == null) {
                Log.i(TAG, "system location timeout after " + (SystemClock.elapsedRealtime() - startedAt) + "ms");
                call.reject("System location timeout");
                return;
            }
            JSObject result = new JSObject();
            result.put("latitude", best.getLatitude());
            result.put("longitude", best.getLongitude());
            result.put("accuracy", best.getAccuracy());
            result.put("timestamp", best.getTime());
            result.put("provider", best.getProvider());
            result.put("coordinateType", "wgs84");
            Log.i(TAG, "system " + best.getProvider() + " fix in " + (SystemClock.elapsedRealtime() - startedAt) + "ms, accuracy=" + best.getAccuracy());
            call.resolve(result);
        };

        // The same finish runnable serves as the timeout, the early-finish callback and the direct
        // finish. Its completed check makes whichever runs first the only one that has any effect.
        timeoutRef[0] = finish;
        listenerRef[0] = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (completed[0]) return;
                // Fix age comes from elapsed-realtime nanoseconds. For example, a difference of
                // 25,000,000,000 ns gives 25,000 ms, which is over the 20,000 ms limit, so the fix
                // is dropped; a negative age is also rejected.
                long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
                if (ageMs < 0 || ageMs > 20000) return;
                if (!location.hasAccuracy() || location.getAccuracy() <= 0) return;
                // A smaller accuracy value is a tighter radius, so the lower one is kept as best.
                if (bestRef[0] == null || location.getAccuracy() < bestRef[0].getAccuracy()) {
                    bestRef[0] = location;
                }
                // With maxAccuracy 100, a 35 m fix finishes at once. A 250 m fix is stored and
                // schedules finish 1500 ms later; only the first coarse fix schedules, and a later
                // fix under 100 m still finishes sooner.
                if (location.getAccuracy() <= maxAccuracy) {
                    finish.run();
                } else if (earlyRef[0] == null) {
                    earlyRef[0] = finish;
                    handler.postDelayed(earlyRef[0], 1500L);
                }
            }
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        int registered = 0;
        // Both providers are registered when enabled, with a 1000 ms minimum interval and no
        // minimum distance.
        String[] wantedProviders = new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
        for (String provider : wantedProviders) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, listenerRef[0], Looper.getMainLooper());
                    registered++;
                }
            } catch (SecurityException | IllegalArgumentException ignore) {
            }
        }

        // completed is set before stopUpdates so no callback can settle the call again. The
        // timeout has not been posted yet, so removing it does nothing.
        if (registered == 0) {
            completed[0] = true;
            stopUpdates.run();
            call.reject("System location providers disabled or unavailable");
            return;
        }
        // A pause or destroy runs this after the request's cancel entry, which rejects the call.
        stopRef[0] = stopUpdates;
        pendingStops.add(stopUpdates);

        // The window is counted from this point, not from startedAt, so time already spent in the
        // AMap stage adds to the total.
        handler.postDelayed(timeoutRef[0], timeoutMs);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // The list is copied because each cancel runnable removes itself from pendingStops through
        // cleanup while the loop runs.
        for (Runnable pendingStop : new ArrayList<>(pendingStops)) {
            pendingStop.run();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Pending requests are cancelled before super.handleOnDestroy so their clients and
        // listeners are released while the plugin is still set up.
        for (Runnable pendingStop : new ArrayList<>(pendingStops)) {
            pendingStop.run();
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getLastKnownPosition(PluginCall call) {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Location permission is not granted");
            return;
        }

        Long requestedMaxAge = call.getLong("maxAgeMs");
        // A missing, zero or negative maxAgeMs falls back to the two-hour default; for example, 0
        // becomes 7,200,000.
        long maxAgeMs = requestedMaxAge == null || requestedMaxAge <= 0 ? MAX_LOCATION_AGE_MS : requestedMaxAge;

        // 尝试高德缓存
        try {
            AMapLocationClient client = new AMapLocationClient(getContext().getApplicationContext());
            // A temporary client is created only to read the cached fix and is destroyed right
            // after the read.
            AMapLocation lastLocation = client.getLastKnownLocation();
            client.onDestroy();
            if (lastLocation != null && lastLocation.getErrorCode() == 0) {
                // Age is measured on the wall clock. A fix stamped in the future gives a negative
                // age and is skipped.
                long ageMs = System.currentTimeMillis() - lastLocation.getTime();
                if (ageMs >= 0 && ageMs <= maxAgeMs) {
                    JSObject result = new JSObject();
                    result.put("latitude", lastLocation.getLatitude());
                    result.put("longitude", lastLocation.getLongitude());
                    result.put("accuracy", lastLocation.getAccuracy());
                    result.put("timestamp", lastLocation.getTime());
                    result.put("provider", "amap_last");
                    result.put("coordinateType", "gcj02");
                    call.resolve(result);
                    return;
                }
            }
        } catch (Throwable error) {
            Log.w(TAG, "AMap getLastKnownLocation: " + error.getMessage());
        }

        // 降级到系统缓存
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;

        // Only enabled providers are queried. Among fixes within the age limit, the newest
        // timestamp wins, not the best accuracy.
        for (String provider : manager.getProviders(true)) {
            Location candidate = manager.getLastKnownLocation(provider);
            if (candidate == null) continue;
            long ageMs = System.currentTimeMillis() - candidate.getTime();
            if (ageMs < 0 || ageMs > maxAgeMs) continue;
            if (bestLocation == null || candidate.getTime() > bestLocation.getTime()) {
                bestLocation = candidate;
            }
        }

        if (bestLocation == null) {
            call.reject("No recent Android system location is available");
            return;
        }

        JSObject result = new JSObject();
        result.put("latitude", bestLocation.getLatitude());
        result.put("longitude", bestLocation.getLongitude());
        result.put("accuracy", bestLocation.getAccuracy());
        result.put("timestamp", bestLocation.getTime());
        result.put("provider", bestLocation.getProvider());
        result.put("coordinateType", "wgs84");
        call.resolve(result);
    }
}
