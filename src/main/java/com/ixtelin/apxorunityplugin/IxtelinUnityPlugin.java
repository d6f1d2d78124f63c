/*
 * Unity reaches these calls through the singleton that getInstance creates on first use. Each
 * method is a one-call pass-through to the matching static IxtelinSDK method. The only added
 * behaviour is catching the failure and writing it to the Android log with a tag and message for
 * that operation.
 */
package com.ixtelin.apxorunityplugin;

import android.content.Context;
import android.util.Log;

import com.ixtelin.androidsdk.core.IxtelinSDK;

import java.util.HashMap;

/**
 * Unity-facing wrapper that forwards to IxtelinSDK and logs any Throwable, so failures never
 * propagate into the calling game.
 */
public class IxtelinUnityPlugin {

    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static IxtelinUnityPlugin instance = null;

    /**
     * The synchronized modifier makes concurrent first calls share one instance instead of each
     * creating its own.
     */
    public static synchronized IxtelinUnityPlugin getInstance() {
        if (instance == null) {
            instance = new IxtelinUnityPlugin();
        }
        return instance;
    }

    public void initialize(String appKey, Context context) {
        // Catching Throwable also swallows Errors, not only exceptions, so initialize returns
        // normally even when the SDK failed to start.
        try {
            IxtelinSDK.initialize(appKey, context);
        } catch (Throwable th) {
            Log.e("Initialize", "initialize error", th);
        }
    }

    public void logAppEvent(String name) {
        try {
            IxtelinSDK.logAppEvent(name);
        } catch (Throwable th) {
            Log.e("LogAppEvent", "error while logging app event", th);
        }
    }

    public void logAppEvent(String name, HashMap<String, String> additionalInfo) {
        try {
            IxtelinSDK.logAppEvent(name, additionalInfo);
        } catch (Throwable th) {
            Log.e("LogAppEvent", "error while logging app event with additionalInfo", th);
        }
    }

    public void setUserIdentifier(String userIdentifier) {
        try {
            IxtelinSDK.setUserIdentifier(userIdentifier);
        } catch (Throwable th) {
            Log.e("setUserIdentifier", "error while setting user identifier", th);
        }
    }

    public void setUserCustomInfo(HashMap<String, String> customInfoMap) {
        try {
            IxtelinSDK.setUserCustomInfo(customInfoMap);
        } catch (Throwable th) {
            Log.e("setUserCustomInfo", "error while setting customInfo", th);
        }
    }

    /**
     * This overload reports without context details. Both overloads use the same log tag and
     * message, so the log does not show which one failed.
     */
    public void reportCustomError(String errorContext) {
        try {
            IxtelinSDK.reportCustomError(errorContext);
        } catch (Throwable th) {
            Log.e("reportCustomError", "error reporting custom error", th);
        }
    }

    public void reportCustomError(String errorContext, HashMap<String, String> contextDetails) {
        try {
            IxtelinSDK.reportCustomError(errorContext, contextDetails);
        } catch (Throwable th) {
            Log.e("reportCustomError", "error reporting custom error", th);
        }
    }
}
