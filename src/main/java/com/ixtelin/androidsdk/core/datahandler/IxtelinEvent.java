/*
 * Abstract base for events that adds an event name and leaves the rest of IEvent to subclasses.
 */
package com.ixtelin.androidsdk.core.datahandler;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class IxtelinEvent implements IEvent {

  public abstract String getEventName();

  @Override
  public abstract void deserialize(JSONObject jsonObject) throws JSONException;
}
