/*
 * Collects the host app's package, label, version, install time and whether it is a debuggable
 * build. It gives them as a ContentValues row, or as JSON under the same keys, and reads them back
 * from such JSON. collect fills everything except the server first-run time, which
 * setFirstRunTimeWeb supplies separately. Both outputs reflect whatever has been set so far.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's row of app_info_tbl: package, version, label, mode, install time and the server-side
 * first run time.
 */
public class AppInfo implements IDataProvider {

    private String bundleId;
    private String appVersion;
    private String appName;
    private String appMode;
    private long installationTime;
    private long sdkFirstRunTimeWeb;

    public void collect(Context context) {
        bundleId = context.getPackageName();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        appName = String.valueOf(applicationInfo.loadLabel(context.getPackageManager()));
        // Masks the flags with FLAG_DEBUGGABLE, so a debuggable build counts as dev/test mode and
        // any other build as production.
        appMode = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? Constants.DEV_TEST_MODE : Constants.PRODUCTION_MODE;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(bundleId, 0);
            appVersion = packageInfo.versionName;
            installationTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = null;
        }
    }

    public void setFirstRunTimeWeb(long firstRunTimeWeb) {
        sdkFirstRunTimeWeb = firstRunTimeWeb;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Constants.BUNDLE_ID, bundleId);
        values.put(Constants.VERSION, appVersion);
        values.put(Constants.APP_NAME, appName);
        values.put(Constants.APP_MODE, appMode);
        values.put(Constants.INSTALLATION_TIME, installationTime);
        // Stays 0 until setFirstRunTimeWeb is called.
        values.put(Constants.SDK_FIRST_RUN_TIME_WEB, sdkFirstRunTimeWeb);
        return values;
    }

    /**
     * The same keys and values as the row.
     */
    @Override
    public JSONObject getJSONData() {
        return rowJson(getContentValues());
    }

    /**
     * A row's values as JSON, under the same keys; DeviceInfo uses it too.
     */
    static JSONObject rowJson(ContentValues values) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : values.keySet()) {
                // values.get keeps each value's type, so a long stays a JSON number. A null value
                // makes JSONObject.put remove the key, so null columns are absent from the JSON.
                // The optString defaults in deserialize turn those absent keys back into null.
                jsonObject.put(key, values.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        // Uses a null default, so a missing key restores null rather than an empty string.
        bundleId = jsonObject.optString(Constants.BUNDLE_ID, null);
        appVersion = jsonObject.optString(Constants.VERSION, null);
        appName = jsonObject.optString(Constants.APP_NAME, null);
        appMode = jsonObject.optString(Constants.APP_MODE, null);
        // Missing numeric keys become 0.
        installationTime = jsonObject.optLong(Constants.INSTALLATION_TIME);
        sdkFirstRunTimeWeb = jsonObject.optLong(Constants.SDK_FIRST_RUN_TIME_WEB);
    }
}
