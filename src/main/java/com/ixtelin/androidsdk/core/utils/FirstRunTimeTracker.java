package com.ixtelin.androidsdk.core.utils;

import com.ixtelin.androidsdk.core.chunking.models.AppInfo;
import com.ixtelin.androidsdk.core.chunking.models.SessionChunk;
import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONObject;

/**
 * Derives the server-side first run time from the config's responding_time, corrected by one tick
 * interval, and stores it once.
 */
public class FirstRunTimeTracker implements ConfigListener {
    private static final String logTag = FirstRunTimeTracker.class.getSimpleName();

    // call when you want to start tracking
    public void start() {
        SDKController.getInstance().getConfigReader().addTickListener(FirstRunTimeTracker.this);
    }

    // Removes both stored first run times.
    private void clearFirstRunTimes() {
        SDKController.getInstance().getSharedPreferenceManager().remove("sdk_first_run_time_device");
        SDKController.getInstance().getSharedPreferenceManager().remove("sdk_first_run_time_web");
    }

    private long getFirstRunTimeWeb() {
        return SDKController.getInstance().getSharedPreferenceManager().getLong("sdk_first_run_time_web", 0L);
    }

    private long getFirstRunTimeDevice() {
        return SDKController.getInstance().getSharedPreferenceManager().getLong("sdk_first_run_time_device", 0L);
    }

    private long subtractTickInterval(long pausedTick, long pausingTime) {
        return pausingTime - SDKController.getInstance().getTickIntervalInMilliseconds(pausedTick);
    }

    private void updateLaunchTimeWeb(long timestamp) {
        SessionChunk sessionChunk = SDKController.getInstance().getChunkManager().getSessionInfo();
        sessionChunk.setLaunchTimeWeb(timestamp);
        SDKController.getInstance().getDataManager().addSessionInfo(sessionChunk.getSessionId(), sessionChunk);
    }

    private boolean isFirstRun() {
        return !SDKController.getInstance().getConfigReader().isConfigLoadedFromDisk();
    }

    private void setFirstRunTimeDevice(long time) {
        SDKController.getInstance().getSharedPreferenceManager().putLong("sdk_first_run_time_device", time);
    }

    private void setFirstRunTimeWeb(long time) {
        SDKController.getInstance().getSharedPreferenceManager().putLong("sdk_first_run_time_web", time);
    }

    /**
     * Returns 0 if any input is 0 or the clock went backwards; otherwise the web time minus the
     * elapsed device time, e.g. 5000 - (1300 - 1000) = 4700.
     */
    private long computeRemainingTime(long currentTime, long firstRunTime, long savedFirstRunTimeWeb) {
        long remainingTime = 0;
        if (currentTime != 0 && firstRunTime != 0 && savedFirstRunTimeWeb != 0 && currentTime >= firstRunTime) {
            remainingTime = savedFirstRunTimeWeb - (currentTime - firstRunTime);
        }
        return  remainingTime;
    }

    private void saveAppInfo(long firstAppRunTimeWeb) {
        // Update the app info
        AppInfo appInfo = SDKController.getInstance().getChunkManager().getAppInfo();
        appInfo.setFirstRunTimeWeb(firstAppRunTimeWeb);
        String sessionId = SDKController.getInstance().getChunkManager().getSessionId();
        SDKController.getInstance().getDataManager().addBasicInfo(sessionId, "app_info_tbl", appInfo);
    }

    // has to get config response listener from config reader
    @Override
    public void onTick(long tick, JSONObject config) {
        long respondingTime = config.optLong("responding_time");

        // The listener is dropped only after a nonzero responding time, so configs without one
        // keep it registered for the next response.
        if (respondingTime != 0) {
            SDKController.getInstance().getConfigReader().removeTickListener(FirstRunTimeTracker.this);
        }
        if (respondingTime != 0) { // config is responding, hence update the chunk time with the tick offset
            // Moves the server time back by the interval of the tick the config arrived on, giving
            // the time at that tick's start.
            respondingTime = subtractTickInterval(tick, respondingTime);
            updateLaunchTimeWeb(respondingTime);
        }

        // Use the responding time for first run time.
        long savedFirstRunTimeWeb = 0;
        SessionChunk sessionChunk = SDKController.getInstance().getChunkManager().getSessionInfo();
        long currentTime = sessionChunk.getSdkStartTime();
        // On the first run the device first run time is reset to now, so a later
        // computeRemainingTime starts from a zero elapsed interval.
        if (isFirstRun()) {
            // Update the first run time -- Set it and make it a zero duration interval!
            clearFirstRunTimes();
            setFirstRunTimeDevice(currentTime);
            // The adjusted responding time, if any, is still used as first run time.
            savedFirstRunTimeWeb = respondingTime;
        } else if (respondingTime != 0) {
            // For the first check if fistRunTimeWeb exists from last storage...
            long firstRunTimeWeb = getFirstRunTimeWeb();
            // A stored web time is reused as is; only the first report computes one.
            if (firstRunTimeWeb == 0) { // Compute the fistRunTimeWeb and update it...
                savedFirstRunTimeWeb = computeRemainingTime(currentTime, getFirstRunTimeDevice(), respondingTime);
            } else { // use it as this is not the first report
                savedFirstRunTimeWeb = firstRunTimeWeb;
            }
        }
        // Zero or negative results are never stored, so the web key stays absent and is recomputed
        // on the next response.
        if (savedFirstRunTimeWeb > 0) {
            setFirstRunTimeWeb(savedFirstRunTimeWeb);
            saveAppInfo(savedFirstRunTimeWeb);
        }
    }
}
