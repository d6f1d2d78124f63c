/*
 * A single incident with a type, a tick, a time of occurrence and optional JSON details. It gives
 * itself as a database row and as JSON, and can be rebuilt from a stored row. The full constructor
 * gives each incident a fresh random id, while the empty one leaves every field unset for
 * deserialize to fill. The two forms differ: only the row carries the tick, and the row holds the
 * details as text.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An incident, such as a custom error, stored in the observations table.
 */
public class Observation extends IxtelinEvent {

    private String incidentId;
    private String incidentType;
    private long tick;
    private double time;
    private JSONObject incidentSpecificDetails;

    public Observation() {
    }

    public Observation(String incidentType, long tick, double time) {
        // A random UUID, so two incidents of the same type and time still get distinct ids.
        this.incidentId = UUID.randomUUID().toString();
        this.incidentType = incidentType;
        this.tick = tick;
        this.time = time;
    }

    public void setIncidentSpecificDetails(JSONObject details) {
        this.incidentSpecificDetails = details;
    }

    @Override
    public String getEventName() {
        // The incident type serves as the event name, which is what EventManager looks listeners
        // up by.
        return incidentType;
    }

    @NonNull
    @Override
    public String getModule() {
        return Constants.OBSERVATION;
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
        cv.put(Constants.INCIDENT_TYPE, incidentType);
        cv.put(Constants.INCIDENT_ID, incidentId);
        cv.put(Constants.TIME_OF_OCCURRENCE, time);
        // With no details, the row has no details column at all.
        if (incidentSpecificDetails != null) {
            cv.put(Constants.INCIDENT_SPECIFIC_DETAILS, incidentSpecificDetails.toString());
        }
        return cv;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Constants.INCIDENT_ID, incidentId);
            jsonObject.put(Constants.INCIDENT_TYPE, incidentType);
            jsonObject.put(Constants.TIME_OF_OCCURRENCE, time);
            // A null details object removes the key, so that JSON has no details entry.
            jsonObject.put(Constants.INCIDENT_SPECIFIC_DETAILS, incidentSpecificDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void deserialize(JSONObject jsonObject) throws JSONException {
        // Strict getters: a row missing the tick, type, id or time throws JSONException to the
        // caller.
        tick = jsonObject.getLong(Constants.TICK);
        incidentType = jsonObject.getString(Constants.INCIDENT_TYPE);
        incidentId = jsonObject.getString(Constants.INCIDENT_ID);
        time = jsonObject.getDouble(Constants.TIME_OF_OCCURRENCE);
        // Details are stored as text and parsed back into an object; text that is not a JSON
        // object throws JSONException.
        String details = jsonObject.optString(Constants.INCIDENT_SPECIFIC_DETAILS, null);
        incidentSpecificDetails = details != null ? new JSONObject(details) : null;
    }
}
