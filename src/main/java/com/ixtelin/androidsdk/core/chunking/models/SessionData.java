/*
 * Pairs a SessionChunk with a JSON object of session attributes. initSessionInfo passes the
 * attributes only to SessionChunk.initialize, so the sessionAttributes field is set only by
 * deserialize. getJSONData nests the two parts under "session_info" and "session_attributes", and
 * deserialize reads the same keys. There is no row form, because getContentValues returns null.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.content.Context;

import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionData implements IDataProvider {

    private static final String TAG = SessionData.class.getSimpleName();
    private SessionChunk sessionInfo;
    private JSONObject sessionAttributes;

    public SessionData() {
        sessionInfo = new SessionChunk();
        sessionAttributes = new JSONObject();
    }

    public void initSessionInfo(Context context, String sessionId, JSONObject sessionAttrs) {
        this.sessionInfo.initialize(context, sessionId, sessionAttrs);
    }

    @Override
    public void deserialize(JSONObject jsonObject) throws JSONException {
        sessionInfo.deserialize(jsonObject.getJSONObject("session_info"));
        sessionAttributes = jsonObject.getJSONObject("session_attributes");
    }

    @Override
    public ContentValues getContentValues() {
        return null;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("session_info", sessionInfo.getJSONData());
            jsonObject.accumulate("session_attributes", sessionAttributes);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject;
    }

    public SessionChunk getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Returns the held object itself, so changes made by a caller appear in later getJSONData
     * output.
     */
    public JSONObject getSessionAttributes() {
        return sessionAttributes;
    }
}
