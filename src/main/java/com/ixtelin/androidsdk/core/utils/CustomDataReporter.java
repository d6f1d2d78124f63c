/*
 * Turns error reports and custom user or session data into SDK records. reportCustomError builds a
 * flat string map of context, stack trace, message and caller details. It wraps that map in an
 * observation stamped with the controller's current tick and time and saves it under plugin_core.
 * The setters pass their values straight to the data manager as user or session attributes.
 */
package com.ixtelin.androidsdk.core.utils;

import android.util.Log;

import com.ixtelin.androidsdk.core.chunking.models.Observation;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomDataReporter {
    private static final String logTag = CustomDataReporter.class.getSimpleName();

    public void reportCustomError(String error_context, HashMap<String, String> contextDetails, Exception exception) {
        // A null context becomes "Unknown", so the error_context key is always present.
        error_context = error_context == null ? "Unknown" : error_context;
        HashMap<String, String> details = new HashMap<>();
        details.put("error_context", error_context);
        if (exception != null) {
            details.put("stack_trace", Log.getStackTraceString(exception));
            String error_message = exception.getLocalizedMessage();
            error_message = error_message == null ? "Unspecified" : error_message;
            details.put("error_message", error_message);
        }
        // Caller details are copied after the generated keys, so a caller key such as stack_trace
        // overwrites the generated value.
        if (contextDetails != null) {
            for (Map.Entry<String, String> entry : contextDetails.entrySet()) {
                details.put(entry.getKey(), entry.getValue());
            }
        }

        // log observation event
        Observation customEvent = new Observation("APXCustomError", SDKController.getInstance().getCurrentTick(), SDKController.getInstance().getCurrentTime());
        customEvent.setIncidentSpecificDetails(new JSONObject(details));
        SDKController.getInstance().saveEvent("plugin_core", "observation", customEvent);
    }

    /**
     * Stored as the custom_user_id user attribute; the token and acquisition source setters below
     * follow the same pattern with their own fixed keys.
     */
    public void setCustomUserId(String userId) {
        SDKController.getInstance().getDataManager().addUserAttribute("custom_user_id", userId);
    }

    // add custom info key-value pairs
    public void setCustomInfo(HashMap<String, String> customInfo) {
        SDKController.getInstance().getDataManager().addUserAttributes(customInfo);
    }

    // add a single custom key-value pair
    public void setCustomData(String key, String value, HashMap<String, String> attributes) {
        SDKController.getInstance().getDataManager().addSessionAttributes(key, value, attributes);
    }

    public void setDeviceRegistrationToken(String token) {
        SDKController.getInstance().getDataManager().addUserAttribute("custom_device_registration_token", token);
    }

    public void setAcquisitionSource(String marketingSource) {
        SDKController.getInstance().getDataManager().addUserAttribute("acquisition_source", marketingSource);
    }
}
