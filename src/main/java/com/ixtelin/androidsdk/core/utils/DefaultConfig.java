/*
 * Holds the fallback configuration JSON that ConfigManager parses when no cached config can be
 * read.
 */
package com.ixtelin.androidsdk.core.utils;

import com.ixtelin.androidsdk.core.controller.SDKController;

public class DefaultConfig {

	/**
	 * Built once per instance at construction, so the service paths embed whatever application ID
	 * SDKController holds at that moment. It carries the Monitoring, Modules and tickinterval keys
	 * that isValidConfig requires.
	 */
	private final String configJson = "{\n" +
			"  \"Monitoring\": {},\n" +
			"  \"Modules\": {},\n" +
			"  \"tickinterval\": 0.1,\n" +
			"  \"archive_period\": 10,\n" +
			"  \"send_sessions_on_sdk_start\": true,\n" +
			"  \"max_inactive_session_time\": 1800,\n" +
			"  \"chunk_retry_window\": 1800,\n" +
			"  \"enable\": true,\n" +
			"  \"discard_empty_sessions\": true,\n" +
			"  \"real_time_actions_enabled\": true,\n" +
			"  \"max_chunk_event_count\": 30,\n" +
			"  \"service_paths\": {\n" +
			"    \"chunks_path\": \"/v2/api/chunks?appId=" + SDKController.getInstance().getApplicationID() + "\",\n" +
			"    \"logs_path\": \"/v1/api/apps/" + SDKController.getInstance().getApplicationID() + "/logs\",\n" +
			"    \"navigation_images_path\": \"/v1/api/apps/" + SDKController.getInstance().getApplicationID() +
			"/navigation-images\"\n" +
			"  }\n" +
			"}";

	public String getConfigJson(){
		return configJson;
	}

}
