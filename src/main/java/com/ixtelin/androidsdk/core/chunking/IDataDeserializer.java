/*
 * Module converter ChunkManager runs over chunk JSON; results are grouped under getModule.
 */
package com.ixtelin.androidsdk.core.chunking;

import org.json.JSONException;
import org.json.JSONObject;

public interface IDataDeserializer {

    void initialize();
    Object deserializeAndGetJSON(JSONObject rootObj) throws JSONException;
    String getModule();
}
