/*
 * Gathers the model, OS release, locale country, screen size in pixels and a per-install device
 * id. It gives them as a row, or as JSON the way AppInfo does. On an install, the first collect
 * generates a random UUID and stores it in the SDK preferences; later collects read the same value
 * back. The registration token is never collected and stays null until setDeviceRegistrationToken.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The device's row of device_info_tbl. The device id is made once per install and kept in the
 * SDK's preferences.
 */
public class DeviceInfo implements IDataProvider {

    private String hardwareModel;
    private String osVersion;
    /**
     * Empty until collect or deserialize sets it.
     */
    private String deviceId = "";
    private String country;
    private String deviceRegistrationToken;
    private int width;
    private int height;
    private String platform = Constants.ANDROID;

    public void collect(Context context) {
        hardwareModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        country = Locale.getDefault().getCountry();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        SharedPreferences prefs = context.getSharedPreferences(Constants.APX_PREFS, Context.MODE_PRIVATE);
        deviceId = prefs.getString(Constants.DEVICE_UUID, null);
        // A null lookup means no id has been stored yet. apply writes it asynchronously, but the
        // value in memory is usable at once.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(Constants.DEVICE_UUID, deviceId).apply();
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceRegistrationToken(String token) {
        deviceRegistrationToken = token;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Constants.HARDWARE_MODEL, hardwareModel);
        values.put(Constants.OS_VERSION, osVersion);
        values.put(Constants.DEVICE_UUID, deviceId);
        // This column key is a literal rather than a Constants field; deserialize reads the same
        // literal.
        values.put("country", country);
        values.put(Constants.DEVICE_TOKEN, deviceRegistrationToken);
        values.put(Constants.WIDTH, width);
        values.put(Constants.HEIGHT, height);
        values.put(Constants.PLATFORM, platform);
        return values;
    }

    /**
     * The same keys and values as the row.
     */
    @Override
    public JSONObject getJSONData() {
        return AppInfo.rowJson(getContentValues());
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        hardwareModel = jsonObject.optString(Constants.HARDWARE_MODEL, null);
        osVersion = jsonObject.optString(Constants.OS_VERSION, null);
        // A missing id becomes an empty string, matching the field's initial value, while the
        // other strings become null.
        deviceId = jsonObject.optString(Constants.DEVICE_UUID, "");
        country = jsonObject.optString("country", null);
        deviceRegistrationToken = jsonObject.optString(Constants.DEVICE_TOKEN, null);
        width = jsonObject.optInt(Constants.WIDTH);
        height = jsonObject.optInt(Constants.HEIGHT);
        // A missing platform becomes null, not the ANDROID value the field starts with.
        platform = jsonObject.optString(Constants.PLATFORM, null);
    }
}
