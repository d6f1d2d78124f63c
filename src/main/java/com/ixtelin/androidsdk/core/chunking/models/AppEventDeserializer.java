/*
 * Converts stored app event entries into outgoing JSON. Each element of the "app_events" array
 * under "plugin_core" goes through AppEvent.deserialize and then getJSONData, so the results carry
 * no tick. initialize registers this instance with SDKController under "plugin_core", and
 * getModule reports "app_events".
 */
package com.ixtelin.androidsdk.core.chunking.models;

import com.ixtelin.androidsdk.core.chunking.IDataDeserializer;
import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEventDeserializer implements IDataDeserializer{
    private static final String TAG = AppEventDeserializer.class.getSimpleName();

    @Override
    public Object deserializeAndGetJSON(JSONObject object) throws JSONException {
        return parseAppEvents(object);
    }

    @Override
    public void initialize() {
        SDKController.getInstance().registerDeserializer("plugin_core", this);
    }

    /**
     * Throws if "plugin_core" or "app_events" is missing, or if any entry lacks tick, name or
     * time. One bad entry abandons the whole result, and an empty array yields an empty array.
     */
    public JSONArray parseAppEvents(JSONObject data) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject object = data.getJSONObject("plugin_core");
        JSONArray appEventsArray = object.getJSONArray("app_events");
        for (int i = 0; i < appEventsArray.length(); i++) {
            JSONObject appEventJO = appEventsArray.getJSONObject(i);
            AppEvent appEvent = new AppEvent();
            appEvent.deserialize(appEventJO);
            jsonArray.put(appEvent.getJSONData());
        }
        return jsonArray;
    }

    @Override
    public String getModule() {
        return "app_events";
    }

}
