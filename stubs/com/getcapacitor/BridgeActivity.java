/*
 * Stand-in for the Capacitor bridge's activity. It creates the registered plugins in onCreate, hands
 * them this activity, runs their load(), and forwards pause and destroy to them. In place of the
 * WebView it has one entry for the web layer: call a plugin method by the plugin's name and the
 * method's name with JSON options, and hear the plugins' events.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private volatile BiConsumer<String, JSObject> eventListener;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnPause();
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }

    /**
     * The web layer's call: runs the plugin's @PluginMethod on the calling thread and returns the
     * call, which settles now or later.
     */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        try {
            method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ignore) {
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + " is not implemented");
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException error) {
            call.reject(String.valueOf(error.getCause()));
        } catch (IllegalAccessException error) {
            call.reject(String.valueOf(error));
        }
        return call;
    }

    /** The web layer's listener for plugin events, named "Plugin.event". */
    public void setEventListener(BiConsumer<String, JSObject> listener) {
        eventListener = listener;
    }

    void notifyWebLayer(Plugin plugin, String eventName, JSObject data) {
        BiConsumer<String, JSObject> listener = eventListener;
        if (listener != null) {
            listener.accept(plugin.getClass().getAnnotation(CapacitorPlugin.class).name() + "." + eventName, data);
        }
    }
}
