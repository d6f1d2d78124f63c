/*
 * Holds one named, categorized app event with a time, a tick and optional string extras kept as a
 * JSONObject. getContentValues writes the storage row, and deserialize reads that row shape back,
 * with the time stored as text and the extras as JSON text. getJSONData builds the outgoing
 * payload, which leaves out tick. getModule reports "AppEvent", and subclasses can override it to
 * file the same data under another module.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEvent extends IxtelinEvent {

    private double time;
    private long tick;
    private String category;
    private String name;
    private JSONObject additionalInfo;

    public AppEvent() {
    }

    /**
     * A null map leaves the extras null, so getContentValues writes no "additional_info" column
     * and the JSON payload omits that key, because org.json drops a key that is put with a null
     * value.
     */
    public AppEvent(double time, long tick, String category, String name, HashMap<String, String> additionalInfo) {
        this.category = category;
        this.name = name;
        this.time = time;
        this.tick = tick;
        if (additionalInfo != null) {
            this.additionalInfo = new JSONObject(additionalInfo);
        }
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("time", time);
            jsonObject.put("category", category);
            jsonObject.put("additional_info", this.additionalInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String getEventName() {
        return name;
    }

    @Override
    public double getTime() {
        return time;
    }

    @Override
    public long getTick() {
        return 0L;
    }

    @Override
    public ContentValues getContentValues() {
        // The time is stored as its string form, so 1.5 becomes "1.5". deserialize's getDouble
        // parses that numeric string back.
        ContentValues cv = new ContentValues();
        cv.put("tick", tick);
        cv.put("time", time+"");
        cv.put("name", name);
        cv.put("category", category);
        if(additionalInfo!=null){
            cv.put("additional_info", additionalInfo.toString());
        }
        return cv;
    }

    @NonNull
    @Override
    public String getModule() {
        return "AppEvent";
    }

    @Override
    public void deserialize(JSONObject jsonObject) throws JSONException {
        tick = jsonObject.getLong("tick");
        category = jsonObject.optString("category", null);
        name = jsonObject.getString("name");
        time = jsonObject.getDouble("time");
        String additionalInfoString = jsonObject.optString("additional_info", null);
        if(additionalInfoString != null){
            this.additionalInfo = new JSONObject(additionalInfoString);
        }
    }
}
