/*
 * Registry of plugin callbacks keyed by plugin name, along with the module name each plugin stores
 * its data under. Once initialize or startAllPlugins has supplied a context, later registrations
 * start at once with that context and the saved config. Start, stop and session removal reach
 * every registered plugin. Stored databases come only from plugins registered with a module name.
 */
package com.ixtelin.androidsdk.core.pluginmanager;

import android.content.Context;

import com.ixtelin.androidsdk.core.datahandler.PluginDatabaseHolder;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps the registered plugins by name with their module names, and starts, stops and queries
 * them for the SDK's sessions.
 */
public class PluginLoader {

    private final Map<String, IxtelinPluginCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<String, String> moduleNames = new ConcurrentHashMap<>();
    /**
     * Null until the first start; registerToPlugin checks it to decide whether to start a new
     * plugin immediately.
     */
    private Context context;
    private JSONObject config;

    /**
     * A plugin registered while the SDK runs starts at once.
     */
    public void registerToPlugin(String pluginName, String moduleName, IxtelinPluginCallback callback) {
        // Registering the same name again replaces the callback. Its earlier module name stays
        // unless a new one is given.
        callbacks.put(pluginName, callback);
        if (moduleName != null) {
            moduleNames.put(pluginName, moduleName);
        }
        if (context != null) {
            callback.start(context, config);
        }
    }

    public void initialize(Context context, JSONObject config) {
        this.config = config;
        startAllPlugins(context);
    }

    public void startAllPlugins(Context context) {
        this.context = context;
        for (IxtelinPluginCallback callback : callbacks.values()) {
            callback.start(context, config);
        }
    }

    /**
     * The saved context is not cleared here, so a plugin registered after a stop still starts at
     * once.
     */
    public void stopAllPlugins() {
        for (IxtelinPluginCallback callback : callbacks.values()) {
            callback.stop();
        }
    }

    public void removeSessionFromAllPlugins(String sessionId) {
        for (IxtelinPluginCallback callback : callbacks.values()) {
            callback.removeSession(sessionId);
        }
    }

    public ArrayList<PluginDatabaseHolder> getStoredDatabasesFrom(Context context, String sessionPrefix) {
        ArrayList<PluginDatabaseHolder> holders = new ArrayList<>();
        // Walks the module names, so a plugin registered with a null module name yields no holder.
        for (Map.Entry<String, String> entry : moduleNames.entrySet()) {
            holders.add(new PluginDatabaseHolder(entry.getValue(),
                    callbacks.get(entry.getKey()).getStoredDatabase(context, sessionPrefix)));
        }
        return holders;
    }
}
