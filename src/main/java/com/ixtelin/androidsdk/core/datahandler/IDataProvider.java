/*
 * A record that can be turned into ContentValues for a database row or into JSON, and filled back
 * from JSON.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public interface IDataProvider {

  abstract public JSONObject getJSONData();

  abstract public ContentValues getContentValues();

  abstract public void deserialize(JSONObject jsonObject) throws JSONException;
}
