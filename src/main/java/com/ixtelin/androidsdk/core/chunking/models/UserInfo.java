package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import org.json.JSONObject;

/**
 * The user attributes sent with each chunk. They are stored as key/value rows, not as one row.
 */
public class UserInfo implements IDataProvider {

    private JSONObject attributes = new JSONObject();

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    @Override
    public JSONObject getJSONData() {
        // The held object itself, so changes made through it change these attributes.
        return attributes;
    }

    @Override
    public ContentValues getContentValues() {
        // Null, since the attributes are not kept as one row.
        return null;
    }

    /**
     * A null object leaves no attributes.
     */
    @Override
    public void deserialize(JSONObject jsonObject) {
        // Never leaves attributes null, unlike setAttributes, which keeps whatever it is given.
        attributes = jsonObject != null ? jsonObject : new JSONObject();
    }
}
