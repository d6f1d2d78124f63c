package com.ixtelin.androidsdk.core.pluginmanager;

import android.content.Context;

import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;

import org.json.JSONObject;

/**
 * What a plugin module hands in through SDKController.registerToPlugin, for PluginLoader to drive.
 */
public interface IxtelinPluginCallback {

    void start(Context context, JSONObject config);

    void stop();

    /**
     * Called on every plugin, whether or not it held data for that session.
     */
    void removeSession(String sessionId);

    /**
     * The plugin's database of a stored session whose file names start with sessionPrefix.
     */
    IApxDatabase getStoredDatabase(Context context, String sessionPrefix);
}
