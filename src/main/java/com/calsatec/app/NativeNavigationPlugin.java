/*
 * Opens navigation to a destination in an external map app. The web layer supplies the
 * coordinates, which are checked before an androidamap navi URI is built and sent to a single
 * package. The call resolves with opened true or false instead of rejecting when that app is
 * missing.
 */
package com.calsatec.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeNavigation")
public class NativeNavigationPlugin extends Plugin {
    @PluginMethod
    public void openNavigation(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        // Rejects null, NaN or infinite values and anything outside the latitude and longitude
        // ranges; for example, lat 91 or lng -181 fails here.
        if (lat == null || lng == null || !Double.isFinite(lat) || !Double.isFinite(lng) || lat < -90 || lat > 90 || lng < -180 || lng > 180) {
            call.reject("Invalid destination coordinates");
            return;
        }
        Uri uri = new Uri.Builder()
            .scheme("androidamap")
            .authority("navi")
            .appendQueryParameter("sourceApplication", "回收箱管理")
            .appendQueryParameter("poiname", call.getString("name", "回收箱"))
            .appendQueryParameter("lat", lat.toString())
            .appendQueryParameter("lon", lng.toString())
            .appendQueryParameter("dev", "0")
            .appendQueryParameter("style", "0")
            .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits the intent to this one package. If that app is not installed, startActivity
        // throws ActivityNotFoundException instead of offering another app.
        intent.setPackage("com.autonavi.minimap");
        JSObject response = new JSObject();
        try {
            getActivity().startActivity(intent);
            response.put("opened", true);
        } catch (ActivityNotFoundException error) {
            // A missing app is reported as a resolved result with opened false, so the caller
            // decides what to do next.
            response.put("opened", false);
        }
        call.resolve(response);
    }
}
