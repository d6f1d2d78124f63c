/*
 * Static entry points that forward each call to the SDKController singleton, so the host app or
 * wrapper never holds the controller itself. The overloads without a map pass null for the
 * attributes or details. The custom info given by the app is handed on as user attributes.
 */
package com.ixtelin.androidsdk.core;

import android.content.Context;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.HashMap;

/**
 * The static front of the SDK for apps and wrappers; each call goes to SDKController.
 */
public class IxtelinSDK {

    private static final String TAG = IxtelinSDK.class.getSimpleName();

    public static void initialize(String appKey, Context context) throws Exception {
        // The controller gets the application context rather than the caller's, so a host that
        // passes its player Activity still hands over a context tied to the app. A null context
        // throws NullPointerException here, before the controller is reached.
        SDKController.getInstance().initialize(appKey, context.getApplicationContext(), new Callbacks() {
            @Override
            public void onStart() {
                Logger.i(TAG, "IxtelinSDK started");
            }

            @Override
            public void onStop() {
                Logger.i(TAG, "IxtelinSDK stopped");
            }
        });
    }

    public static void logAppEvent(String name) {
        // With no attributes, the controller receives null for the map rather than an empty one.
        SDKController.getInstance().logAppEvent(name, null);
    }

    public static void logAppEvent(String name, HashMap<String, String> attributes) {
        SDKController.getInstance().logAppEvent(name, attributes);
    }

    public static void setUserIdentifier(String userIdentifier) {
        SDKController.getInstance().setUserIdentifier(userIdentifier);
    }

    public static void setUserCustomInfo(HashMap<String, String> customInfo) {
        SDKController.getInstance().setUserAttributes(customInfo);
    }

    public static void reportCustomError(String errorContext) {
        // Both the details and the last argument are null for a bare error context; the overload
        // below fills only the details.
        SDKController.getInstance().reportCustomError(errorContext, null, null);
    }

    public static void reportCustomError(String errorContext, HashMap<String, String> contextDetails) {
        SDKController.getInstance().reportCustomError(errorContext, contextDetails, null);
    }
}
