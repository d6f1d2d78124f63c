/*
 * A named internal event with a description and optional extra fields, turned into JSON for
 * ExceptionReporter's payload.
 */
package com.ixtelin.androidsdk.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalEvent {
    private String name;
    private String description;
    private JSONObject additionalInfo;

    InternalEvent(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public InternalEvent addInfo(String label, Object value) {
        if (additionalInfo == null) {
            additionalInfo = new JSONObject();
        }

        try {
            // accumulate turns a repeated label into an array: addInfo("k", 1).addInfo("k", 2)
            // gives "k": [1, 2].
            additionalInfo.accumulate(label, value);
        } catch (JSONException e) {
        }
        return this;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("description", description);
            // additionalInfo is null when addInfo was never called, and the key is then left out.
            json.accumulate("additional_info", additionalInfo);
        } catch (JSONException e) {
        }
        return json;
    }
}
