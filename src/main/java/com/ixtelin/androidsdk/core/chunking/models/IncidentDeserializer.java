/*
 * Turns each element of the "incidents" array under "plugin_core" into outgoing JSON by passing it
 * through Observation.deserialize and getJSONData. initialize registers this instance with
 * SDKController under "plugin_core", the same key the event deserializers use, and getModule
 * reports "incidents".
 */
package com.ixtelin.androidsdk.core.chunking.models;

import com.ixtelin.androidsdk.core.chunking.IDataDeserializer;
import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentDeserializer implements IDataDeserializer {

    @Override
    public void initialize() {
        SDKController.getInstance().registerDeserializer("plugin_core", this);
    }

    @Override
    public Object deserializeAndGetJSON(JSONObject object) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject pluginData = object.getJSONObject("plugin_core");
        JSONArray incidentsArray = pluginData.getJSONArray("incidents");
        for (int i = 0; i < incidentsArray.length(); i++) {
            JSONObject observationJO = incidentsArray.getJSONObject(i);
            Observation observation = new Observation();
            observation.deserialize(observationJO);
            jsonArray.put(observation.getJSONData());
        }
        return jsonArray;
    }

    @Override
    public String getModule() {
        return "incidents";
    }
}
