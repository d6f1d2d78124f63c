/*
 * Holds the parts that make up one chunk report: app and device info, session data, chunk
 * metadata, event details and user info. start collects app and device info and then creates a
 * session, which also sets up empty event categories. persist writes app, device and session info
 * to the data manager under the session id and then loads user attributes back from it.
 * getJSONData builds the report object from all parts, and deserialize rebuilds them from such an
 * object, using ChunkManager's registered deserializers for the event details.
 */
package com.ixtelin.androidsdk.core.chunking;

import android.content.ContentValues;
import android.content.Context;

import com.ixtelin.androidsdk.core.chunking.models.AppAndDeviceInfo;
import com.ixtelin.androidsdk.core.chunking.models.AppInfo;
import com.ixtelin.androidsdk.core.chunking.models.Chunk;
import com.ixtelin.androidsdk.core.chunking.models.DeviceInfo;
import com.ixtelin.androidsdk.core.chunking.models.SessionChunk;
import com.ixtelin.androidsdk.core.chunking.models.SessionData;
import com.ixtelin.androidsdk.core.chunking.models.UserInfo;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;
import com.ixtelin.androidsdk.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ChunkDataProvider implements IDataProvider {

    private static final String tag = ChunkDataProvider.class.getSimpleName();

    private SessionData sessionData;
    private AppAndDeviceInfo appDeviceInfo;
    private Chunk chunkMeta;
    /**
     * Event details keyed by category; its deserialize goes through the controller's ChunkManager
     * instead of reading the JSON itself.
     */
    private EventsDataProvider chunkDetails;
    private UserInfo userInfo;

    /**
     * Every part starts as an empty model, so the getters return objects rather than null even
     * before start runs.
     */
    public ChunkDataProvider() {
        sessionData = new SessionData();
        appDeviceInfo = new AppAndDeviceInfo();
        chunkMeta = new Chunk();
        chunkDetails = new EventsDataProvider();
        userInfo = new UserInfo();
    }

    public void start(Context ctx, JSONObject sdkParams) {
        // Device info must be collected first, because createSession reads the device id to build
        // the session id.
        appDeviceInfo.collectInfo(ctx);
        createSession(ctx, sdkParams);
    }

    void createSession(Context ctx, JSONObject sdkParams) {
        // The id joins the controller's session_id counter, the device id and the current
        // millisecond time with +; ChunkManager.resetSession calls this again to replace the
        // session.
        String sessionID = SDKController.getInstance().getIncrementalNumberFor("session_id")
                + appDeviceInfo.getDeviceInfo().getDeviceId() + System.currentTimeMillis();
        sessionData.initSessionInfo(ctx, sessionID, sdkParams);
        // Adds the empty system, navigation and app event categories to the chunk details of the
        // new session.
        chunkDetails.initializeEventCategories();
    }

    public void persist() {
        // Needs createSession to have run, since this session id keys every row written below.
        String sessionID = sessionData.getSessionInfo().getSessionId();

        SDKController.getInstance().getDataManager().addBasicInfo(sessionID,
                "app_info_tbl", appDeviceInfo.getAppInfo());

        SDKController.getInstance().getDataManager().addBasicInfo(sessionID,
                "device_info_tbl", appDeviceInfo.getDeviceInfo());

        SDKController.getInstance().getDataManager().addSessionInfo(sessionID,
                sessionData.getSessionInfo());

        // After the three writes, user attributes are reloaded from the data manager's stored user
        // data, replacing those held in userInfo.
        userInfo.setAttributes(SDKController.getInstance().getDataManager().getUserData());
    }

    /**
     * IDataProvider interface implementation
     */

    @Override
    public void deserialize(JSONObject jsonObject) throws JSONException {
        // session_data, chunk_meta and chunk_details must be present or getJSONObject throws and
        // the parts after it keep their old values; user_info is optional, and optJSONObject
        // passes null when it is absent.
        appDeviceInfo.deserialize(jsonObject);
        sessionData.deserialize(jsonObject.getJSONObject("session_data"));
        userInfo.deserialize(jsonObject.optJSONObject("user_info"));
        chunkMeta.deserialize(jsonObject.getJSONObject("chunk_meta"));
        chunkDetails.deserialize(jsonObject.getJSONObject("chunk_details"));
    }

    @Override
    public ContentValues getContentValues() {
        return null;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject jsonObject = new JSONObject();
        try {
            // session_info here and session_attributes below each come from a fresh
            // sessionData.getJSONData() call; a missing key throws and ends the build.
            JSONObject sessionInfoObj = sessionData.getJSONData().getJSONObject("session_info");
            JSONObject sdkInfoObj = new JSONObject();
            sdkInfoObj.put("sdk_version", getSessionInfo().getSdkVersion());
            // config_id is always the literal "test"; the other sdk_info fields come from the
            // session info and the controller's retry window.
            sdkInfoObj.put("config_id", "test");
            sdkInfoObj.put("sdk_start_time", getSessionInfo().getSdkStartTime());
            sdkInfoObj.put("tick_interval", getSessionInfo().getTickInterval());
            sdkInfoObj.put("chunk_retry_window", SDKController
                    .getInstance().getRetryWindowTime());

            // Each key is added once to a new object, so accumulate behaves like put here.
            jsonObject.accumulate("sdk_info", sdkInfoObj);
            jsonObject.accumulate("app_info", appDeviceInfo.getAppInfo().getJSONData());
            jsonObject.accumulate("device_info", appDeviceInfo.getDeviceInfo().getJSONData());
            jsonObject.accumulate("session_info", sessionInfoObj);
            jsonObject.accumulate("chunk_meta", chunkMeta.getJSONData());

            // chunk details
            JSONObject userInfoObj = userInfo.getJSONData();
            JSONObject sessionAttributesObj = sessionData.getJSONData().getJSONObject
                    ("session_attributes");
            // chunkObj is the object EventsDataProvider holds, so the three attributes below are
            // added to its stored data rather than to a copy.
            JSONObject chunkObj = chunkDetails.getJSONData();
            chunkObj.accumulate("session_attributes", sessionAttributesObj);
            chunkObj.accumulate("user_attributes", userInfoObj);
            chunkObj.accumulate("chunk_attributes", new JSONObject());
            jsonObject.accumulate("chunk_details", chunkObj);
        } catch (JSONException e) {
            // On failure the partly built object is still returned, holding only the keys added
            // before the exception.
            Logger.e(tag, "Chunk failed: " + e.getMessage());
        }

        return jsonObject;
    }

    public SessionChunk getSessionInfo() {
        return sessionData.getSessionInfo();
    }

    public String getProcessName() {
        return getSessionInfo().getProcessName();
    }

    public AppInfo getAppInfo() {
        return appDeviceInfo.getAppInfo();
    }

    public String getChunkMetaId() {
        return chunkMeta.getId();
    }

    /**
     * Returns the live Chunk, so changes made through it show up in later getJSONData output.
     */
    public Chunk getChunkMeta() {
        return chunkMeta;
    }

    public DeviceInfo getDeviceInfo() {
        return appDeviceInfo.getDeviceInfo();
    }

    public UserInfo getUserInfoModel() {
        return userInfo;
    }

    /**
     * Returns the session attributes straight from sessionData, not the copy inside getJSONData.
     */
    public JSONObject getSessionJson() {
        return sessionData.getSessionAttributes();
    }

    public AppAndDeviceInfo getAppAndDeviceInfo() {
        return appDeviceInfo;
    }

    public EventsDataProvider getChunkDetails() {
        return chunkDetails;
    }
}
