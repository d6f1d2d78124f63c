/*
 * Holds one session's metadata record. The launch time is captured when the object is built.
 * initialize then fills the other fields from the controller, the configuration and the list of
 * running processes, and the setters adjust the launch type, background, fatal and web-launch
 * fields afterwards. The fields leave in three forms: getContentValues writes every field for
 * storage, deserialize reads them back from a JSON row with the same keys, and getJSONData builds
 * a smaller outgoing payload.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionChunk implements IDataProvider {
  private static final String TAG = SessionChunk.class.getSimpleName();

  private double tickInterval;
  private String sessionId;
  private String launchTimeString;
  private double sdkVersion;
  private double startupTime;
  /**
   * Epoch milliseconds from System.currentTimeMillis, set in the constructor, so it marks when the
   * object was created rather than when initialize ran.
   */
  private long launchTime;
  private long sdkStartTime;
  private boolean isFirstSession;
  private boolean isBackground;
  private double duration;
  private String launchType;
  private String processName;
  private boolean isFatal;
  /**
   * Zero means unset: deserialize falls back to 0 when the key is absent, and getJSONData leaves
   * the key out in that case.
   */
  private long launchTimeWeb;

  public SessionChunk() {
    launchTime = System.currentTimeMillis();
  }

  /**
   * sdkParams is not read here. sdkStartTime copies launchTime, so both hold the construction
   * instant until deserialize overwrites them, while startupTime and duration keep their defaults.
   * The starting values are launch type normal, background true and not a first session; the
   * setters below change them later.
   */
  public void initialize(Context context, String sessionId, JSONObject sdkParams) {
    this.sessionId = sessionId;
    sdkVersion = Constants.SDK_VERSION_NUMBER;
    launchTimeString = SDKController.getInstance()
        .getUtilityManager()
        .getDateTimeUtils()
        .getTimeStampFromMilliSeconds(launchTime);
    sdkStartTime = launchTime;
    tickInterval = SDKController.getInstance().getTickInterval();
    resolveProcessName(context);
    launchType = "normal";
    isBackground = true;
    isFirstSession = false;
  }

  /**
   * Matches Process.myPid against the ActivityManager's running processes to find this process's
   * name. The loop has no break, so if several entries match, the last one wins. A null service, a
   * null list or no match all give the name default.
   */
  private void resolveProcessName(Context context) {
    String name = null;
    int pid = android.os.Process.myPid();
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes;
    if (manager != null) {
      processes = manager.getRunningAppProcesses();
    } else {
      processes = null;
    }
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
        if (processInfo.pid == pid) {
          name = processInfo.processName;
        }
      }
    }
    processName = name == null ? "default" : name;
  }

  /**
   * Keys mirror getContentValues. Each getString, getDouble, getLong and getInt call throws
   * JSONException when its key is missing. is_fatal and launch_time_web are read with optInt and
   * optLong instead, so rows without them default to false and 0. Flags are read as integers where
   * non-zero means true; for example, is_background 1 gives true.
   */
  @Override
  public void deserialize(JSONObject data) throws JSONException {
    sessionId = data.getString("session_id");
    sdkVersion = data.getDouble("sdk_version");
    launchTimeString = data.getString("launch_time_string");
    launchTime = data.getLong("launch_time");
    startupTime = data.getDouble("startup_time");
    sdkStartTime = data.getLong("sdk_start_time");
    isBackground = data.getInt("is_background") != 0;
    isFirstSession = data.getInt("is_first_session") != 0;
    duration = data.getDouble("duration");
    processName = data.getString("process_name");
    launchType = data.getString("launch_type");
    tickInterval = data.getDouble("tick_interval");
    isFatal = data.optInt("is_fatal") != 0;
    launchTimeWeb = data.optLong("launch_time_web");
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setDuration(double duration) {
    this.duration = duration;
  }

  public String getProcessName() {
    return processName;
  }

  public void setProcessName(String processName) {
    this.processName = processName;
  }

  public void setLaunchTimeString(String launchTimeString) {
    this.launchTimeString = launchTimeString;
  }

  public void setLaunchType(String launchType) {
    this.launchType = launchType;
  }

  public void setFatal(boolean fatal) {
    isFatal = fatal;
  }

  public void setFirstSession(boolean firstSession) {
    isFirstSession = firstSession;
  }

  public void setBackground(boolean background) {
    isBackground = background;
  }

  public void setLaunchTimeWeb(long launchTimeWeb) {
    this.launchTimeWeb = launchTimeWeb;
  }

  /**
   * Writes all fourteen fields under the column names that deserialize reads back. Booleans are
   * put as Boolean values, and launchTimeWeb is written even when it is 0.
   */
  @Override
  public ContentValues getContentValues() {
    ContentValues values = new ContentValues();
    values.put("session_id", sessionId);
    values.put("tick_interval", tickInterval);
    values.put("launch_time_string", launchTimeString);
    values.put("sdk_version", sdkVersion);
    values.put("launch_time", launchTime);
    values.put("startup_time", startupTime);
    values.put("sdk_start_time", sdkStartTime);
    values.put("is_first_session", isFirstSession);
    values.put("is_background", isBackground);
    values.put("duration", duration);
    values.put("launch_type", launchType);
    values.put("process_name", processName);
    values.put("is_fatal", isFatal);
    values.put("launch_time_web", launchTimeWeb);
    return values;
  }

  /**
   * Outgoing form: the session id goes under the key id rather than session_id, and tick_interval,
   * sdk_version and sdk_start_time are left out. A JSONException is logged through the controller,
   * and the object built so far is returned, so the result may be partial.
   */
  @Override
  public JSONObject getJSONData() {
    JSONObject data = new JSONObject();
    try {
      data.put("id", sessionId);
      data.put("launch_time_string", launchTimeString);
      data.put("launch_time", launchTime);
      data.put("startup_time", startupTime);
      data.put("is_first_session", isFirstSession);
      data.put("is_background", isBackground);
      data.put("duration", duration);
      data.put("launch_type", launchType);
      data.put("process_name", processName);
      data.put("is_fatal", isFatal);
      // A zero launchTimeWeb omits the key entirely, so a receiver sees it only once
      // setLaunchTimeWeb has stored a non-zero value.
      if (launchTimeWeb != 0) {
        data.put("launch_time_web", launchTimeWeb);
      }
    } catch (JSONException e) {
      SDKController.getInstance().logException("si_g_jd", e);
    }
    return data;
  }

  public double getTickInterval() {
    return tickInterval;
  }

  public long getSdkStartTime() {
    return sdkStartTime;
  }

  public double getSdkVersion() {
    return sdkVersion;
  }
}
