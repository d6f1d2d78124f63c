/*
 * Holds a chunk's event details as one JSON object keyed by category. initializeEventCategories
 * adds empty system, navigation and app event objects, addEvents adds an array under a name, and
 * deserialize replaces the whole object with what ChunkManager's deserializers return. getJSONData
 * returns the live object, not a copy.
 */
package com.ixtelin.androidsdk.core.chunking;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsDataProvider implements IDataProvider {

    private static final String tag = EventsDataProvider.class.getSimpleName();

    private JSONObject data;

    public EventsDataProvider() {
        data = new JSONObject();
    }

    public void initializeEventCategories() {
        try {
            data.accumulate("system_events", new JSONObject());
            data.accumulate("navigation_events", new JSONObject());
            data.accumulate("app_events", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        data = SDKController.getInstance().getChunkManager()
                .collectDeserializedData(jsonObject);
    }

    @Override
    public ContentValues getContentValues() {
        return null;
    }

    @Override
    public JSONObject getJSONData() {
        return data;
    }

    public void addEvents(String eventName, JSONArray array) {
        try {
            // If the name already holds a value, accumulate gathers the old and new values into a
            // JSONArray instead of replacing them.
            data.accumulate(eventName, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
