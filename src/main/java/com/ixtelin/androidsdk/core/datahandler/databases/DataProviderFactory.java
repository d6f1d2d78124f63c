/*
 * Lazily creates one shared factory. Its createProvider wraps a key and value pair in an
 * IDataProvider that exposes them as a "key"/"value" ContentValues row or JSON object.
 */
package com.ixtelin.androidsdk.core.datahandler.databases;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderFactory {

    private static final String TAG = DataProviderFactory.class.getSimpleName();

    private static DataProviderFactory instance = null;

    public static DataProviderFactory getInstance() {

        if (instance == null) {
            instance = new DataProviderFactory();
        }
        return instance;
    }

    /**
     * The pair is captured at creation and cannot change, since deserialize ignores its input. For
     * example, createProvider("mode", "debug") gives {"key":"mode","value":"debug"} from
     * getJSONData and the same two columns from getContentValues.
     */
    public IDataProvider createProvider(final String key, final String value) {

        return new IDataProvider() {
            @Override
            public void deserialize(JSONObject jsonObject) throws JSONException {

            }

            @Override
            public ContentValues getContentValues() {
                // A new ContentValues is built on each call, so callers may change it without
                // affecting later calls.
                ContentValues contentValues = new ContentValues();
                contentValues.put("key", key);
                contentValues.put("value", value);
                return contentValues;
            }

            @Override
            public JSONObject getJSONData() {

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key", key);
                    jsonObject.put("value", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jsonObject;
            }
        };
    }

}
