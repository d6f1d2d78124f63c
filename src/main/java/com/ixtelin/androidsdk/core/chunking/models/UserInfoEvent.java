/*
 * Wraps a user_info JSON object as an event. deserialize and setData both replace the held object,
 * and getJSONData returns that same instance. Time and tick are always 0, and getContentValues
 * returns null, so the event yields no row values.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.ixtelin.androidsdk.core.datahandler.IEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoEvent implements IEvent{
  private static final String TAG = UserInfoEvent.class.getSimpleName();

  private JSONObject data;

  public UserInfoEvent() {
    this.data = new JSONObject();
  }

  public void setData(JSONObject data) {
    this.data = data;
  }

  @Override
  public double getTime() {
    return 0;
  }

  @Override
  public long getTick() {
    return 0;
  }

  @NonNull
  @Override
  public String getModule() {
    return "user_info";
  }

  @Override
  public void deserialize(JSONObject data) throws JSONException {
    this.data = data;
  }

  @Override
  public ContentValues getContentValues() {
    return null;
  }

  @Override
  public JSONObject getJSONData() {
    return data;
  }
}
