/*
 * Bundles an AppInfo and a DeviceInfo into one payload. collectInfo fills both from a Context.
 * getJSONData nests their JSON under "app_info" and "device_info", and deserialize reads those
 * same two keys back into the held instances. There is no database row form, because
 * getContentValues returns null.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.content.Context;

import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAndDeviceInfo implements IDataProvider {

    private static final String TAG = AppAndDeviceInfo.class.getSimpleName();
    private AppInfo appInfo;
    private DeviceInfo deviceInfo;

    public AppAndDeviceInfo(){
        appInfo = new AppInfo();
        deviceInfo = new DeviceInfo();
    }

    public void collectInfo(Context context){
        appInfo.collect(context);
        deviceInfo.collect(context);
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        try {
            appInfo.deserialize(jsonObject.getJSONObject("app_info"));
            deviceInfo.deserialize(jsonObject.getJSONObject("device_info"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ContentValues getContentValues() {
        return null;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_info", appInfo.getJSONData());
            jsonObject.put("device_info", deviceInfo.getJSONData());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject;
    }

    public AppInfo getAppInfo(){
        return appInfo;
    }

    public DeviceInfo getDeviceInfo(){
        return deviceInfo;
    }

    /**
     * Replaces the instance that later collectInfo, deserialize and getJSONData calls act on.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
