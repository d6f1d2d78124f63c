/*
 * Loads the SDK configuration from a cached file in app storage, falling back to a built-in
 * default, applies its switches and intervals, and rewrites the cache on a background thread.
 * fetchConfig posts app, device and user data to the config endpoint whose URL loadConfig builds,
 * so loadConfig must run first. A valid server config is cached and handed, with the current tick,
 * to registered listeners. With no network or an invalid reply they get the loaded config instead,
 * while a failed or non-OK reply reaches no one.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

	private static final String TAG = ConfigManager.class.getSimpleName();
	/**
	 * The backend's base address; the system property ixtelin.server points it elsewhere.
	 */
	private static final String SERVER = System.getProperty("ixtelin.server", "https://api.example");

	/**
	 * Seconds per tick, which getTickIntervalMillis turns into 100 ms for 0.1. These defaults hold
	 * until an enabled config replaces them.
	 */
	private double tickInterval = 0.1f;
	private int archivePeriod = 10;
	private int chunkRetryWindow = 1800;
	private String configUrl;
	private JSONObject config;
	private JSONObject servicePaths;
	private boolean enabled;
	/**
	 * Records only that the cache file existed when read, even if its contents then failed to
	 * parse.
	 */
	private boolean configLoadedFromDisk;

	/**
	 * Copy-on-write lets listeners be added or removed while notifyTick iterates over them.
	 */
	private CopyOnWriteArrayList<ConfigListener> tickListeners = new CopyOnWriteArrayList<>();

	/**
	 * Returns false only when neither the cache nor the default parses; otherwise it returns the
	 * config's enable flag. The config is written back even when it came from disk.
	 */
	public boolean loadConfig(Context context) {
		buildConfigUrl();
		config = readConfig(context);

		if (config == null) {
			return false;
		} else {
			applyConfig(config);
			saveConfigToDisk(config, context);
		}
		return enabled;
	}

	private void applyConfig(JSONObject config) {

		// When disabled, the remaining fields keep their previous values. servicePaths becomes
		// null if the key is absent, and getServicePath then uses the defaults.
		enabled = config.optBoolean("enable", false);

		if(enabled) {
			tickInterval = config.optDouble("tick_interval", tickInterval);
			archivePeriod = config.optInt("archive_period", archivePeriod);
			chunkRetryWindow = config.optInt("chunk_retry_window", chunkRetryWindow);
			servicePaths = config.optJSONObject("service_paths");
		}
	}

	private boolean isValidConfig(JSONObject config) {
		boolean isValid = false;
		try {
			// JSONObject.get throws for a missing key instead of returning null, so any missing
			// key is logged and yields false.
			isValid = !(config.get("Monitoring") == null || config.get("Modules") == null || config.get("tickinterval") == null);
		} catch (JSONException exception) {
			SDKController.getInstance().logException("cm_invalid_cfg", exception);
		}
		return isValid;
	}

	private void saveConfigToDisk(final JSONObject config, final Context context) {
		if (config != null) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String configPath;
						// From API 21 the no-backup directory is used; readConfig picks the same
						// path so the cache is found again.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							configPath = context.getNoBackupFilesDir().getAbsolutePath() + File.separator + "config.cfg";
						} else {
							configPath = context.getFilesDir().getAbsolutePath() + File.separator + "config.cfg";
						}
						File configFile = new File(configPath);
						try (Writer output = new BufferedWriter(new FileWriter(configFile))) {
							output.write(config.toString());
						}
						Logger.d(TAG, "Saved file to --> " + configPath);
					} catch (IOException exception) {
						SDKController.getInstance().logException("cm_sv_cfg", exception);
					}
				}
			});
		}
	}

	private JSONObject readConfig(Context context) {

		File configFile;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			configFile = new File(context.getNoBackupFilesDir()
					.getAbsolutePath(), "config.cfg");
		} else {
			configFile = new File(context.getFilesDir()
					.getAbsolutePath(), "config.cfg");
		}
		JSONObject config = null;
		try {
			configLoadedFromDisk = configFile.exists();
			Logger.d(TAG, "onConfigChange: isConfigurationLoadedFromDisk: "+configLoadedFromDisk+" path: "+configFile.getAbsolutePath());
			if(configLoadedFromDisk) {
				String configStr = readStream(new FileInputStream(configFile));
				config = new JSONObject(configStr);
			}
			if (config != null) {
				return config;
			}
		} catch (FileNotFoundException | JSONException e) {
			// A missing file or bad JSON is logged. The finally block then swaps in the default;
			// it also runs after the early return, where config is already set.
			SDKController.getInstance().logException("cm_rd_cfg", e);
		} finally {
			// Fall back to the bundled default configuration
			if (config == null) config = loadDefaultConfig();
		}
		return config;
	}

	private JSONObject loadDefaultConfig() {
		DefaultConfig defaultConfig = new DefaultConfig();
		String configStr = defaultConfig.getConfigJson();
		JSONObject config = null;
		try {
			config = new JSONObject(configStr);
		} catch (JSONException e) {
			SDKController.getInstance().logException("cm_rd_cfg", e);
			Logger.wtf(TAG, "readDefaultConfig: ", e);
		}
		return config;
	}

	/**
	 * Lines are joined without their line breaks, which JSON parsing accepts as whitespace between
	 * tokens. On an IOException the text read so far is returned.
	 */
	private String readStream(InputStream inputStream) {
		BufferedReader reader = null;
		InputStreamReader inputStreamReader = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			reader = new BufferedReader(inputStreamReader);
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IOException exception) {
			SDKController.getInstance().logException("cm_rd2_cfg", exception);
		} finally {
			try {
				if (inputStreamReader != null) inputStreamReader.close();
				if (reader != null) reader.close();
				if (inputStream != null) inputStream.close();
			} catch (IOException ignored) {
			}
		}
		return stringBuilder.toString();
	}

	private String buildPayload() {

		JSONObject body = new JSONObject();
		// A failing put is printed, and the body keeps the fields added before it.
		try {
			body.put("sdk_version", String.valueOf(Constants.SDK_VERSION_NUMBER));
			body.put("app_info", SDKController.getInstance().getChunkManager().getAppInfo().getJSONData());
			body.put("device_info", SDKController.getInstance().getChunkManager().getDeviceInfo().getJSONData());
			body.put("user_attributes", SDKController.getInstance().getUserAttributes());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return body.toString();
	}

	/**
	 * A server config is saved to disk and passed to listeners but not applied to this object's
	 * fields; a later loadConfig reads it from the cache.
	 */
	public void fetchConfig(final Context context) {

		if (SDKController.getInstance().getNetworkUtils().isNetworkAvailable()) {

			String url = configUrl;
			final String payload = buildPayload();

			SDKController.getInstance().getNetworkUtils().postDataToServer(payload, url, new IxtelinNetworkCallback() {
				@Override
				public void onComplete(Response response) {

					try {
						if (response == null) {
							Logger.w(TAG, "Unknown Response , URL: " + url + " for -> " + payload);
						} else if (response.getCode() != Response.OK) {
							Logger.w(TAG, "Response Code: " + response.getCode() + ", URL: " + url + " for ->" + payload);
						} else {
							JSONObject serverData = new JSONObject(response.getResponseString());
							JSONObject config = serverData.getJSONObject("details");
							if (isValidConfig(config)) {
								saveConfigToDisk(config, context);
								notifyTick(SDKController.getInstance().getCurrentTick(), config);
							} else {
								// An invalid server config leaves listeners with the config held
								// from loadConfig.
								notifyTick(SDKController.getInstance().getCurrentTick(), ConfigManager.this.config);
							}
						}
					} catch (JSONException exception) {
						SDKController.getInstance().logException("cm_sv_cfg", exception);
					}
				}
			});
		} else {
			notifyTick(SDKController.getInstance().getCurrentTick(), config);
		}
	}

	private void notifyTick(long tick, JSONObject config) {

		for (ConfigListener listener : tickListeners) {
			listener.onTick(tick, config);
		}
	}

	private void buildConfigUrl() {
		// SERVER followed by the config route and the application ID; String.concat throws if that
		// ID is null.
		configUrl = (SERVER + "/v2/api/config?appId=").concat(SDKController.getInstance().getApplicationID());
	}

	// getters
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Example: the default 0.1f widens to about 0.1000000015, times 1000 is just over 100, and the
	 * cast truncates it to 100 ms.
	 */
	public long getTickIntervalMillis() {
		return (long) (tickInterval * 1000);
	}

	public double getTickInterval() {
		return tickInterval;
	}

	public long getChunkRetryWindow() {
		return chunkRetryWindow;
	}

	public String getServicePath(String pathKey) {

		// Returns SERVER plus the configured relative path, else SERVER plus the default path. A
		// key with no default, such as navigation_images_path when service_paths is absent, yields
		// SERVER alone; a JSONException leaves an empty string.
		String path = "";
		try {
			if(servicePaths != null && servicePaths.has(pathKey)) {
				path = SERVER + servicePaths.getString(pathKey);
			} else {
				path = SERVER+getDefaultServicePath(pathKey);
			}
		} catch (JSONException exception) {
			SDKController.getInstance().logException("cm_g_sp", exception);
		}

		return path;
	}

	private String getDefaultServicePath(String pathKey) {

		String path = "";
		switch (pathKey) {
			case "chunks_path":
				path = "/v2/api/chunks?appId=" + SDKController.getInstance().getApplicationID();
				break;
			case "logs_path":
				path = "/v1/api/apps/" + SDKController.getInstance().getApplicationID() + "/logs";
				break;
		}
		return path;
	}

	public JSONObject getConfig() { return config; }

	public void addTickListener(ConfigListener listener) {
		tickListeners.add(listener);
	}

	public void removeTickListener(ConfigListener listener) {
		tickListeners.remove(listener);
	}

	public boolean isConfigLoadedFromDisk(){
		return this.configLoadedFromDisk;
	}
}
