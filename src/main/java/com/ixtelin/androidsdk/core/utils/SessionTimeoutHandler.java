/*
 * Starts a fresh session when the app returns to the foreground after staying in the background
 * longer than max_inactive_session_time, in seconds. configure must succeed first: it reads the
 * limit, registers for visibility changes and enables the handler. onBecameBackground stamps the
 * time, and onBecameForeground measures against that stamp.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;

import com.ixtelin.androidsdk.core.chunking.models.SystemEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTimeoutHandler implements IVisibilityListener {

    private static final String TAG = SessionTimeoutHandler.class.getSimpleName();
    private long maxInactiveTime = Long.MAX_VALUE;
    /**
     * Long.MAX_VALUE until the first backgrounding, which makes the elapsed time negative, so a
     * foreground event before then never times out.
     */
    private long backgroundedAt = Long.MAX_VALUE;
    private boolean enabled;

    public SessionTimeoutHandler() {

    }

    public void configure(JSONObject config) {
        try {
            maxInactiveTime = config.getLong("max_inactive_session_time");
            // Limits under 10 seconds are raised to 10; a missing key leaves the handler disabled
            // and unregistered.
            if (maxInactiveTime < 10) {
                maxInactiveTime = 10;
            }
            SDKController.getInstance().getAppStateNotifier().addVisibilityListener(this);
            enabled  = true;
        } catch (JSONException e) {
        }
    }

	@Override
	public void onBecameForeground(Context context, long currentTick) {

		if (enabled && SDKController.getInstance().isSdkInitialized()) {
			// Example: with a limit of 1800, backgrounding 2000 s ago gives 2000 > 1800, so the
			// session ends and restarts.
			long inactiveTime = (System.currentTimeMillis() - backgroundedAt) / 1000;
			if (backgroundedAt > 0 && inactiveTime > maxInactiveTime) {
				SDKController.getInstance().endSession(context);
				SDKController.getInstance().startSession(context, true);
				// Saved on the SDK thread, behind the reset that startSession posts there, so it
				// lands in the new session.
				SDKController.getInstance().getSdkHandler().post(new Runnable() {
					@Override
					public void run() {
						double time = SDKController.getInstance().getCurrentTime();
						SystemEvent systemEvent = new SystemEvent("FOREGROUND", time, 0);
						SDKController.getInstance().saveEvent("plugin_core", systemEvent.getModule(), systemEvent);
					}
				});
				Logger.d(TAG, "New session is started");
			}
		}
	}

	@Override
	public void onBecameBackground(Context context, long tick) {

		if (enabled) {
			backgroundedAt = System.currentTimeMillis();
		}
	}
}
