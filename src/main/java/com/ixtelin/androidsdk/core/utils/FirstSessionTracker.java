package com.ixtelin.androidsdk.core.utils;

import android.content.Context;

import com.ixtelin.androidsdk.core.chunking.models.SessionChunk;
import com.ixtelin.androidsdk.core.controller.SDKController;

/**
 * Marks the current session chunk as first session at most once per install and clears its initial
 * state on the first visibility change.
 */
public class FirstSessionTracker implements IVisibilityListener {
    private static final String logTag = FirstSessionTracker.class.getSimpleName();

    // Listens for the next visibility change of the app.
    public void register() {
        // Pairs with the visibility callbacks below, which unregister on the first change so
        // updateSessionState runs once.
        SDKController.getInstance().getAppStateNotifier().addVisibilityListener(FirstSessionTracker.this);
    }

    public void checkFirstSession() {
        // If we have not reported fs info already, do it right now.
        if (SDKController.getInstance().getSharedPreferenceManager().getBoolean("is_first_session", true)) {
            SessionChunk sessionChunk = SDKController.getInstance().getChunkManager().getSessionInfo();
            sessionChunk.setFirstSession(true);
            SDKController.getInstance().getDataManager().addSessionInfo(sessionChunk.getSessionId(), sessionChunk);
            SDKController.getInstance().getSharedPreferenceManager().putBoolean("is_first_session", false);
        }
    }

    // Clears the initial state flag of the current session chunk and saves it.
    private void updateSessionState() {
        SessionChunk sessionChunk = SDKController.getInstance().getChunkManager().getSessionInfo();
        sessionChunk.setBackground(false);
        SDKController.getInstance().getDataManager().addSessionInfo(sessionChunk.getSessionId(), sessionChunk);
    }

    @Override
    public void onBecameForeground(Context context, long timestamp) {
        // Don't track visibility really.
        SDKController.getInstance().getAppStateNotifier().removeVisibilityListener(FirstSessionTracker.this);
        updateSessionState();
    }

    @Override
    public void onBecameBackground(Context context, long timestamp) {
        // Don't track visibility really.
        SDKController.getInstance().getAppStateNotifier().removeVisibilityListener(FirstSessionTracker.this);
        updateSessionState();
    }
}
