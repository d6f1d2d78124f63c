/*
 * One app state change with a name, time and tick. It can also carry a background duration, which
 * only the four-argument constructor sets. The duration is a boxed Double, so an event without one
 * has no value rather than 0. This holds in the row and in the JSON, and deserialize restores the
 * absence.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app state change, FOREGROUND or BACKGROUND, stored in sys_events. Only a foreground event
 * carries the time spent in background.
 */
public class SystemEvent extends IxtelinEvent {

    private String name;
    private double time;
    private long tick;
    /**
     * Null unless the four-argument constructor was used.
     */
    private Double backgroundTime;

    public SystemEvent() {
    }

    public SystemEvent(String name, double time, long tick) {
        this.name = name;
        this.time = time;
        this.tick = tick;
    }

    public SystemEvent(String name, double time, long tick, double backgroundTime) {
        this(name, time, tick);
        this.backgroundTime = backgroundTime;
    }

    @Override
    public String getEventName() {
        return name;
    }

    @NonNull
    @Override
    public String getModule() {
        return Constants.SYSTEM_EVENT;
    }

    @Override
    public double getTime() {
        return time;
    }

    @Override
    public long getTick() {
        return tick;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Constants.TICK, tick);
        cv.put(Constants.TIME, time);
        cv.put(Constants.NAME, name);
        // A null Double is stored as SQL NULL in this column.
        cv.put("background_time", backgroundTime);
        return cv;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Constants.NAME, name);
            jsonObject.put(Constants.TIME, time);
            // A null duration removes the key, so events without one carry no background_time. The
            // tick is never put in this JSON.
            jsonObject.put("background_time", backgroundTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void deserialize(JSONObject jsonObject) throws JSONException {
        tick = jsonObject.getLong(Constants.TICK);
        time = jsonObject.getDouble(Constants.TIME);
        name = jsonObject.getString(Constants.NAME);
        // An absent key restores null; a present value that is not a number throws JSONException.
        backgroundTime = jsonObject.has("background_time") ? jsonObject.getDouble("background_time") : null;
    }
}
