/*
 * Callback receiving the current tick and the configuration ConfigManager chose.
 */
package com.ixtelin.androidsdk.core.utils;

import org.json.JSONObject;

public interface ConfigListener {

    void onTick(long tick, JSONObject config);
}
