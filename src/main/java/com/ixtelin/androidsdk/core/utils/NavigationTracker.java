/*
 * Turns activity lifecycle callbacks into navigation events. Each resume opens a NavigationEvent
 * named after the activity's title, and the next pause closes it with its duration and tick and
 * saves it through SDKController. The first activity start also logs one app-opened event, marked
 * as normal or push-triggered. register hooks the tracker into the controller's app state
 * notifier.
 */
package com.ixtelin.androidsdk.core.utils;

import android.app.Activity;

import com.ixtelin.androidsdk.core.chunking.models.NavigationEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.HashMap;

public class NavigationTracker extends ActivityChangeListener {
    private static final String TAG = NavigationTracker.class.getSimpleName();
    private NavigationEvent currentNavigationItem;

    /**
     * Per-instance flag, so the app-opened event is logged once for the tracker's lifetime.
     */
    private boolean appOpenedReported = false;

    public void register() {
        SDKController.getInstance().getAppStateNotifier().addActivityListener(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!appOpenedReported) {
            appOpenedReported = true;
            HashMap<String, String> props = new HashMap<>();
            props.put("type", "normal");
            // The launch counts as a push open only when the intent's extras contain
            // apx_notification_id; the id then sent comes from the separate notification_id extra.
            if (activity.getIntent() != null && activity.getIntent().getExtras() != null
                    && activity.getIntent().getExtras().size() > 0
                    && activity.getIntent().getExtras().containsKey("apx_notification_id")) {
                props.put("type", "apx_push");
                String notificationId = activity.getIntent().getStringExtra("notification_id");
                if (notificationId != null)
                    props.put("notification_id", notificationId);
            }
            SDKController.getInstance().logAppEvent("apx_app_opened", props);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause with no open item only logs a warning.
        reportNavigationEnd();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String name = null;
        if (activity.getTitle() != null)
            name = activity.getTitle().toString();
        // The event is keyed by the activity class name and starts at the controller's current
        // time.
        currentNavigationItem = new NavigationEvent(activity.getClass().getName(), SDKController.getInstance().getCurrentTime());
        currentNavigationItem.setName(name);
    }

    public void setTitle(String name) {
        if (currentNavigationItem != null) {
            currentNavigationItem.setName(name);
        }
    }


    public void reportNavigationEnd() {
        if (currentNavigationItem != null) {
            // Example: an item opened at 10.0 and paused at 25.5 gets a duration of 15.5 in the
            // controller's time units.
            double transitionTime = SDKController.getInstance().getCurrentTime() - currentNavigationItem.getTransitionTime();
            currentNavigationItem.setDuration(transitionTime);
            currentNavigationItem.setTick(SDKController.getInstance().getCurrentTick());
            SDKController.getInstance().saveEvent("plugin_core", currentNavigationItem.getModule(), currentNavigationItem);
            // Cleared so a second pause cannot save the same item twice.
            currentNavigationItem = null;
        } else {
            Logger.w(TAG, "Navigation Item is null");
        }
    }

    public void addElapsedTime(long time) {
        if (currentNavigationItem != null) {
            // Moving the start later shortens the reported duration: a start of 10.0 plus
            // addElapsedTime(3) becomes 13.0, so a pause at 20.0 reports 7.0.
            double timeStamp = currentNavigationItem.getTransitionTime() + time;
            currentNavigationItem.setTransitionTime(timeStamp);
        }
    }

    public boolean isAppOpenPending() {
        return !appOpenedReported;
    }
}
