/*
 * Records one navigation as a navigation id, a display name, a transition time, a duration and a
 * tick. getContentValues writes a storage row using the controller's current tick, and deserialize
 * reads such a row back, including its tick. getJSONData builds the outgoing payload without the
 * tick. getEventName returns the navigation id rather than the name.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationEvent extends IxtelinEvent {

    private static final String TAG = NavigationEvent.class.getSimpleName();
    private double transitionTime;
    /**
     * -1 marks the tick and duration as unset until a setter or deserialize assigns them.
     */
    private long tick = -1L;
    private String navigationId = null;
    private double duration = -1;
    private String name = null;

    /**
     * Package-private, so that NavigationEventDeserializer can create an empty instance and then
     * fill it through deserialize.
     */
    NavigationEvent() { transitionTime = 0.0; navigationId = null; }

    /**
     * The Double is unboxed, so passing null throws NullPointerException, as it also does in
     * setTransitionTime and setDuration.
     */
    public NavigationEvent(String navigationId, Double transitionTime) {
        super();
        this.navigationId = navigationId;
        this.transitionTime = transitionTime;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject jsonObject = new JSONObject();
        try {
            navigationId = navigationId != null ? navigationId : "unknown";
            jsonObject.put("navigation_id", navigationId);
            name = name != null ? name : "unknown";
            jsonObject.put("name", name);
            jsonObject.put("transition_time", transitionTime);
            jsonObject.put("duration", duration);
        } catch (JSONException exception) {
            SDKController.getInstance().logException("ne_g_jd", exception);
        }
        return jsonObject;
    }


    @Override
    public String getEventName() {
        return navigationId;
    }

    @Override
    public double getTime() {
        return transitionTime;
    }

    @Override
    public long getTick() {
        return tick;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // The tick comes from SDKController.getCurrentTick at the time of this call, not from the
        // tick field.
        cv.put("tick", SDKController.getInstance().getCurrentTick());
        cv.put("transition_time", transitionTime);
        cv.put("name", name);
        cv.put("navigation_id", navigationId);
        cv.put("duration", duration);
        return cv;
    }

    @NonNull
    @Override
    public String getModule() {
        return "NavigationEvent";
    }

    @Override
    public void deserialize(JSONObject jsonObject) throws JSONException {
        transitionTime = jsonObject.getDouble("transition_time");
        tick = jsonObject.getLong("tick");
        navigationId = jsonObject.getString("navigation_id");
        name = jsonObject.getString("name");
        duration = jsonObject.getDouble("duration");
    }

    public double getTransitionTime(){
        return this.transitionTime;
    }

    public void setTransitionTime(Double transitionTime){
        this.transitionTime = transitionTime;
    }

    public void setDuration(Double duration) { this.duration = duration; }

    public void setName(String name) {this.name = name;}

    public void setTick(long tick) {this.tick = tick;}

}
