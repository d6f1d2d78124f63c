/*
 * Watches how long the app stays in the background and, once a configured number of ticks has
 * passed, asks the SDK controller to enter its background-running state and records an internal
 * timer_pause event. start reads the limit and subscribes to both visibility changes and timer
 * ticks. Going to the foreground drops the tick subscription; going to the background stores the
 * timestamp and subscribes again. onTick measures elapsed ticks from that stored timestamp.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;

import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONObject;

public class BackgroundTimerMonitor implements IVisibilityListener, TimerTickListener {
    private static final String logTag = BackgroundTimerMonitor.class.getSimpleName();
    /**
     * Starts true with backgroundTimestamp 0, so ticks after start are measured from tick 0 until
     * the first visibility callback arrives.
     */
    private boolean isInBackground = true;
    private long allowedBackgroundRunTime = 150;
    private long backgroundTimestamp = 0;

    public void start(JSONObject config) {
        allowedBackgroundRunTime = config.optLong("allowed_background_run_time", 150);
        SDKController.getInstance().getAppStateNotifier().addVisibilityListener(BackgroundTimerMonitor.this);
        SDKController.getInstance().registerForTimerTick(BackgroundTimerMonitor.this);
    }

    @Override
    public void onBecameForeground(Context context, long timestamp) {
        isInBackground = false;
        SDKController.getInstance().unregisterFromTimerTick(BackgroundTimerMonitor.this);
    }

    @Override
    public void onBecameBackground(Context context, long timestamp) {
        backgroundTimestamp = timestamp;
        isInBackground = true;
        SDKController.getInstance().registerForTimerTick(BackgroundTimerMonitor.this);
    }

    @Override
    public void onTick(long tick) {
        // With the default limit 150 and backgroundTimestamp 1000, ticks 1000 to 1149 do nothing,
        // and every tick from 1150 on fires while still in the background and registered.
        if (isInBackground && tick - backgroundTimestamp >= allowedBackgroundRunTime) {
            Logger.d(logTag, "onTick: Stopping timer -BackgroundStateDetected- " + tick);
            SDKController.getInstance().triggerBackgroundRunningState();
            // report pause
            SDKController.getInstance().getExceptionLogger().recordInternalEvent("timer_pause", "timer_running_in_background")
                    .addInfo("tick", tick)
                    .addInfo("background_time", backgroundTimestamp)
                    .addInfo("allowed_background_run_time", allowedBackgroundRunTime)
                    .addInfo("session_id", SDKController.getInstance().getSessionId());
        }
    }

    @Override
    public long getTimeout() {
        return allowedBackgroundRunTime;
    }

    /**
     * Replaces the limit read in start; the next onTick uses the new value.
     */
    @Override
    public void setTimeout(long timeout) {
        allowedBackgroundRunTime = timeout;
    }
}
