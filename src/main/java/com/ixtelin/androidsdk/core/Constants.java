/*
 * Holds the SDK's fixed strings plus one numeric value as public static final fields, and has no
 * methods or state that changes. Block comments sort them into configuration parameter names,
 * general constants, and incident and report field names. A few names share one string value, so
 * code that compares against the string cannot tell which of those constants supplied it.
 */
package com.ixtelin.androidsdk.core;

public class Constants {

    /*
    configuration parameters
     */
    public static final String CHUNK_TIME = "reporting_times";
    public static final String LOGS_PATH = "logs_path";
    public static final String ARCHIVE_PERIOD = "archive_period";
    public static final String TICK_INTERVAL = "tick_interval";
    public static final String MAX_CHUNK_EVENT_COUNT = "max_chunk_event_count";
    public static final String MAX_META_EVENT_COUNT = "max_meta_event_count";
    public static final String NUMBER_OF_TRIES_TO_SEND = "number_of_tries_to_send";
    public static final String RESTART = "restart";
    public static final String SERVICE_PATHS = "service_paths";
    public static final String CHUNKS_PATH = "chunks_path";
    public static final String MAX_INACTIVE_SESSION_TIME = "max_inactive_session_time";
    /**
     * The key text is "chunk_retry_window", not "retry_window_time", so a search for this
     * parameter in stored data must use the value rather than the constant's name.
     */
    public static final String RETRY_WINDOW_TIME = "chunk_retry_window";
    public static final String APP_MODE = "app_mode";

    /*
    Constants
     */
    public static final String APX_PREFS = "apx_prefs";
    public static final String NORMAL = "normal";
    public static final String SENT_STATUS = "sent_status";
    /**
     * This value is camelCase, unlike the snake_case keys around it, and Java string comparison is
     * case-sensitive, so "last_index" would not match it.
     */
    public static final String LAST_INDEX = "lastIndex";
    /**
     * DEVICE_UUID and ID below both equal "id", and SESSION_DURATION and DURATION both equal
     * "duration", so each pair is interchangeable anywhere only the string is compared.
     */
    public static final String DEVICE_UUID = "id";
    public static final String SESSION_ID = "session_id";
    public static final String SESSION_DURATION = "duration";
    public static final String DURATION = "duration";
    public static final String CHUNK_START_TIME = "chunk_start_time";
    public static final String CHUNK_END_TIME = "chunk_end_time";
    public static final String CHUNK_ATTRS = "chunk_attributes";
    public static final String CHUNK_DETAILS = "chunk_details";
    public static final String CHUNK_META = "chunk_meta";
    public static final String USER_INFO = "user_info";
    public static final String DEVICE_TOKEN = "device_registration_token";
    public static final String CUSTOM_REG_TOKEN = "custom_device_registration_token";
    public static final String CHUNK_ID = "chunk_id";
    public static final String CHUNK_NUMBER = "number";
    public static final String SYSTEM_EVENTS = "system_events";
    public static final String APP_EVENTS = "app_events";
    public static final String NAVIGATION_EVENTS = "navigation_events";
    public static final String ENABLE = "enable";
    public static final String CORE_PLUGIN = "plugin_core";
    public static final String ID = "id";
    public static final String CLASS = "class";
    public static final String DETAILS = "details";
    public static final String OBSERVATION = "observation";
    public static final String TIME = "time";
    /**
     * These class-style values use CamelCase and an upper-case prefix, unlike the lower-case keys,
     * and must match exactly when compared.
     */
    public static final String SYSTEM_EVENT = "SystemEvent";
    public static final String APP_EVENT = "AppEvent";
    public static final String META_APP_EVENT = "meta_app_event";
    public static final String CUSTOM_ERROR = "APXCustomError";
    public static final String NAVIGATION_EVENT = "NavigationEvent";
    public static final String NAME = "name";
    public static final String MODULES = "Modules";
    public static final String PLUGINS = "plugins";
    /**
     * The path starts with a slash and SERVER_URL ends without one, so SERVER_URL +
     * SERVER_GET_CONFIG + an app id forms one request address, and the id becomes the value of the
     * trailing appId query parameter.
     */
    public static final String SERVER_GET_CONFIG = "/v2/api/config?appId=";
    public static final String SERVER_URL = "https://serveraws.ixtelin.com";
    public static final String TRANSITION_TIME = "transition_time";
    /**
     * These are spelled as the upper-case HTTP method tokens.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";
    /**
     * "UTF-8" is a charset name that every Java platform is required to support.
     */
    public static final String UTF_8 = "UTF-8";
    /**
     * An epoch-zero timestamp in ISO 8601 UTC form with millisecond precision.
     */
    public static final String DEFAULT_DATE = "1970-01-01T00:00:00.000Z";
    /**
     * The mode strings are case-sensitive, and BETA_MODE sits after SDK_VERSION_NUMBER rather than
     * with the other modes.
     */
    public static final String DEV_TEST_MODE = "Dev-test";
    public static final String EMULATOR_MODE = "Emulator";
    public static final String PRODUCTION_MODE = "Production";
    /**
     * Stored as a double, so Java string concatenation renders it as "218.0", not "218".
     */
    public static final double SDK_VERSION_NUMBER = 218;
    public static final String BETA_MODE = "Beta";

    /*
    incidents
     */
    public static final String INCIDENT_ID = "incident_id";
    public static final String INCIDENT_TYPE = "incident_type";
    public static final String IS_FATAL = "is_fatal";
    public static final String TIME_OF_OCCURRENCE = "time_of_occurrence";
    public static final String INCIDENT_SPECIFIC_DETAILS = "incident_specific_details";
    public static final String RESPONDING_TIME = "responding_time";
    public static final String IS_BACKGROUND = "is_background";
    public static final String LAUNCH_TIME = "launch_time";
    public static final String LAUNCH_TIME_WEB = "launch_time_web";
    /**
     * The key text is "launch_time_string", which does not contain the word "start" that the
     * constant's name has.
     */
    public static final String LAUNCH_START_TIME_STRING = "launch_time_string";
    public static final String STARTUP_TIME = "startup_time";
    /**
     * Unlike almost all the keys in this class, these two values are entirely upper case.
     */
    public static final String FOREGROUND = "FOREGROUND";
    public static final String BACKGROUND = "BACKGROUND";
    public static final String SDK_INFO = "sdk_info";
    public static final String DEVICE_INFO = "device_info";
    public static final String APP_INFO = "app_info";
    public static final String VERSION = "app_version";
    public static final String APP_NAME = "app_name";
    public static final String BUNDLE_ID = "bundle_id";
    public static final String SDK_START_TIME = "sdk_start_time";
    public static final String PLATFORM = "platform";
    public static final String ANDROID = "android";
    public static final String HARDWARE_MODEL = "hardware_model";
    public static final String OS_VERSION = "os_version";
    public static final String INSTALLATION_TIME = "installation_time";
    public static final String PROCESS_NAME = "process_name";
    public static final String IS_FIRST_SESSION = "is_first_session";
    public static final String CUSTOM_USER_ID = "custom_user_id";
    public static final String DIMENSIONS = "dimensions";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String USER_ATTRIBUTES = "user_attributes";
    public static final String SESSION_ATTRIBUTES = "session_attributes";
    public static final String SESSION_DATA = "session_data";
    public static final String SESSION_INFO = "session_info";
    public static final String ASSOCIATED_USER_EVENT = "associated_user_event";
    public static final String ASSOCIATED_NAVIGATION_EVENT = "associated_navigation_event";
    public static final String ASSOCIATED_EVENT = "associated_event";
    public static final String LAUNCH_TYPE = "launch_type";
    public static final String ADDITIONAL_INFO = "additional_info";
    public static final String SESSION_IDS = "session_ids";
    /**
     * REPORTING_TIMES has the same value as CHUNK_TIME in the configuration block, so both
     * constants name the same key.
     */
    public static final String REPORTING_TIMES = "reporting_times";
    public static final String NAVIGATION_ID = "navigation_id";
    public static final String TOP_NAVIGATION_DETAILS = "top_navigation_details";
    public static final String ACQUISITION_SOURCE = "acquisition_source";
    public static final String HEALTH_SNAPSHOT = "health_snapshot";
    public static final String INCIDENTS = "incidents";
    /**
     * MONITORING, like MODULES above, starts with a capital letter, unlike the snake_case keys
     * around it.
     */
    public static final String MONITORING = "Monitoring";
    public static final String SDK_FIRST_RUN_TIME_DEVICE = "sdk_first_run_time_device";
    public static final String SDK_FIRST_RUN_TIME_WEB = "sdk_first_run_time_web";
    public static final String TICK = "tick";
    /**
     * This key is a separate field from SDK_VERSION_NUMBER, which is the numeric value itself.
     */
    public static final String SDK_VERSION = "sdk_version";
}
