/*
 * Tracks whether the app is in the foreground by listening to every activity's lifecycle, and
 * passes each lifecycle callback on to registered ActivityChangeListeners. A resume marks the app
 * foreground at once. A pause only schedules a check 500 ms later, which moves the app to
 * background if no resume arrived in between. Each transition saves a FOREGROUND or BACKGROUND
 * SystemEvent through SDKController and notifies the IVisibilityListeners. A return from
 * background also adds the time spent away to the controller and to the chunk manager's time
 * offset.
 */
package com.ixtelin.androidsdk.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.ixtelin.androidsdk.core.chunking.models.SystemEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AppVisibilityTracker extends ActivityChangeListener {
    private static final String TAG = AppVisibilityTracker.class.getSimpleName();
    /**
     * isForeground and isPaused together decide the delayed check: background is entered only when
     * the app was foreground and no resume has cleared isPaused since the last pause.
     */
    private boolean isForeground = false;
    private boolean isPaused = true;
    /**
     * Wall-clock milliseconds when the app last went to background; it is zero until then, so the
     * first foreground reports no background time.
     */
    private long backgroundTimestamp = 0;
    private Handler handler;
    private Runnable backgroundRunnable;

    /**
     * LinkedBlockingQueue iterators are weakly consistent, so listeners can be added or removed
     * while a dispatch loop runs without a ConcurrentModificationException.
     */
    private BlockingQueue<IVisibilityListener> visibilityListeners = new LinkedBlockingQueue<>();
    private BlockingQueue<ActivityChangeListener> lifecycleCallbacks = new LinkedBlockingQueue<>();

    /**
     * Cancels a pending background check and drops all listeners but keeps the registration with
     * the Application, which the next resume then removes.
     */
    @Override
    public void abort() {
        super.abort();
        if (backgroundRunnable != null)
            handler.removeCallbacks(backgroundRunnable);
        visibilityListeners.clear();
        lifecycleCallbacks.clear();
    }

    /**
     * Call this on a thread with a Looper, normally the main thread, because new Handler() binds
     * to the calling thread's looper. The context must be the Application itself, or the cast
     * fails.
     */
    public void start(Context context) {
        aborted = false;
        handler = new Handler();
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addVisibilityListener(IVisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    public void removeVisibilityListener(IVisibilityListener listener) {
        visibilityListeners.remove(listener);
    }

    public void addActivityListener(ActivityChangeListener activityListener) {
        lifecycleCallbacks.add(activityListener);
    }

    /**
     * The very first resume also counts as leaving background, because isForeground starts false.
     */
    private void dispatchForeground(Context context) {
        isPaused = false;
        boolean wasBackground = !isForeground;
        isForeground = true;

        // Together with isPaused = false, this stops a check posted by the last pause from ever
        // firing as a background transition.
        if (backgroundRunnable != null)
            handler.removeCallbacks(backgroundRunnable);

        if (wasBackground) {
            Logger.d(TAG, "------------onBecameForeground-------------");
            double backgroundTime = 0;
            if (backgroundTimestamp > 0) {
                // toSeconds truncates, so 12,500 ms away counts as 12 seconds; the event timestamp
                // is then the controller's current time plus 12, and the time offset grows by 12.
                backgroundTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - backgroundTimestamp);
            }

            double timeStamp = SDKController.getInstance().getCurrentTime() + backgroundTime;
            long tick = SDKController.getInstance().getCurrentTick();
            SystemEvent foregroundEvent = new SystemEvent("FOREGROUND", timeStamp, tick, backgroundTime);
            SDKController.getInstance().saveEvent("plugin_core", foregroundEvent.getModule(), foregroundEvent);
            double timeOffset = SDKController.getInstance().getChunkManager().getTimeOffset();
            if (backgroundTime != -1.0) {
                SDKController.getInstance().addBackgroundTime(backgroundTime);
                SDKController.getInstance().getChunkManager().setTimeOffset(timeOffset + backgroundTime);
            }
            // A failing listener is logged and skipped, so the remaining listeners still hear the
            // transition.
            for (IVisibilityListener listener : visibilityListeners) {
                try {
                    listener.onBecameForeground(context, SDKController.getInstance().getCurrentTick());
                } catch (Exception e) {
                    SDKController.getInstance().logException("asn_lis_fg", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces any earlier pending check with a fresh 500 ms one, so only the last pause in a
     * burst decides.
     */
    private void scheduleBackgroundCheck(final Context context) {
        isPaused = true;
        if (backgroundRunnable != null)
            handler.removeCallbacks(backgroundRunnable);
        // Delayed so that a resume of the next activity cancels the background transition
        handler.postDelayed(backgroundRunnable = new Runnable() {
            @Override
            public void run() {
                if (isForeground && isPaused) {
                    isForeground = false;
                    Logger.d(TAG, "------------onBecameBackground-------------");
                    // Recorded so the next dispatchForeground can measure how long the app stayed
                    // in background.
                    backgroundTimestamp = System.currentTimeMillis();
                    double timeStamp = SDKController.getInstance().getCurrentTime();
                    long tick = SDKController.getInstance().getCurrentTick();
                    SystemEvent backgroundEvent = new SystemEvent("BACKGROUND", timeStamp, tick);
                    SDKController.getInstance().saveEvent("plugin_core", backgroundEvent.getModule(), backgroundEvent);

                    for (IVisibilityListener listener : visibilityListeners) {
                        try {
                            listener.onBecameBackground(context, SDKController.getInstance().getCurrentTick());
                        } catch (Exception e) {
                            e.printStackTrace();
                            SDKController.getInstance().logException("asn_lis_bg", e);
                        }
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                callback.onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                callback.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!aborted) {
            // Visibility listeners hear onBecameForeground before the activity listeners get
            // onActivityResumed.
            dispatchForeground(activity.getApplicationContext());
            for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                callback.onActivityResumed(activity);
            }
        } else {
            // Once aborted, the first resume detaches this tracker from the Application, so
            // callbacks stop arriving even without a detach call.
            Application application = (Application) activity.getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!aborted) {
            scheduleBackgroundCheck(activity.getApplicationContext());
            for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                callback.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                callback.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                callback.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
                callback.onActivityDestroyed(activity);
            }
        }
    }

    /**
     * Only sets the flag: dispatching stops at once, but listeners and registration stay until the
     * next resume or detach.
     */
    public void markAborted() {
        this.aborted = true;
    }

    /**
     * Unregisters immediately, then aborts, clearing listeners and any pending background check.
     */
    public void detach(Context context) {
        Application application = (Application)context;
        application.unregisterActivityLifecycleCallbacks(this);
        abort();
    }
}
