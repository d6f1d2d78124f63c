package com.ixtelin.androidsdk.core.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks that can be aborted; the callbacks a subclass does not need do
 * nothing.
 */
public abstract class ActivityChangeListener implements Application.ActivityLifecycleCallbacks {

    protected boolean aborted;

    /**
     * Only sets the flag; the callbacks stay registered and keep being called. Nothing here clears
     * it.
     */
    public void abort() {
        aborted = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
