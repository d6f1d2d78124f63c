/*
 * Turns the system_events array inside a chunk's plugin_core object into outgoing JSON by passing
 * each entry through SystemEvent. initialize registers this instance with the controller under
 * plugin_core, and deserializeAndGetJSON just delegates to deserializeSystemEvents.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import com.ixtelin.androidsdk.core.chunking.IDataDeserializer;
import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemEventsDeserializer implements IDataDeserializer {
  private static final String TAG = SystemEventsDeserializer.class.getSimpleName();

  @Override
  public Object deserializeAndGetJSON(JSONObject data) throws JSONException {
    return deserializeSystemEvents(data);
  }

  @Override
  public void initialize() {
    SDKController.getInstance().registerDeserializer("plugin_core", this);
  }

  /**
   * Throws JSONException if plugin_core or its system_events array is missing. An empty array
   * gives an empty result. Otherwise the output holds one entry per input, in the same order.
   */
  public JSONArray deserializeSystemEvents(JSONObject data) throws JSONException {
    JSONArray array = new JSONArray();
    JSONObject coreJson = data.getJSONObject("plugin_core");
    JSONArray systemEventsArray = coreJson.getJSONArray("system_events");

    for (int i = 0; i < systemEventsArray.length(); ++i) {
      JSONObject obj = systemEventsArray.getJSONObject(i);
      SystemEvent event = new SystemEvent();
      event.deserialize(obj);
      array.put(event.getJSONData());
    }
    return array;
  }

  @Override
  public String getModule() {
    return "system_events";
  }
}
