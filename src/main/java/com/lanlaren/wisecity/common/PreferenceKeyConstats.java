/*
 * Holds the string keys under which the app reads and writes its stored settings and flags, shared
 * by whichever classes use the same entry.
 */
package com.lanlaren.wisecity.common;

public class PreferenceKeyConstats {
    /**
     * Each value is the stored key itself, so renaming one leaves values saved under the old name
     * unreachable on existing installs.
     */
    public static final String SHARED_PREFERENCE_KEY_PUSH_SETTING_PUSH_SWITCH = "sp_push_setting_push_switch";
    public static final String SHARED_PREFERENCE_KEY_PUSH_SETTING_PUSH_MODE = "sp_push_setting_push_mode";
    public static final String SHARED_PREFERENCE_KEY_PUSH_SETTING_PUSH_MODE_SYNC_SUCCESS = "sp_push_setting_push_mode_sync_success";
    public static final String SHARED_PREFERENCE_KEY_PUSH_SERVICE_ALARM_RUNNING = "sp_push_service_alarm_running";
    public static final String SHARED_PREFERENCE_KEY_REFRESH_INTERVAL_LAUNCHER = "sp_auto_refresh_interval";

    // 是否首次启动
    public static final String SHARED_PREFERENCE_KEY_IS_FIRST_LAUNCHER = "sp_is_first_launcher";

    public static final String SHARED_PREFERENCE_KEY_HAS_NEW_VERSION = "sp_has_new_version";
    public static final String SHARED_PREFERENCE_KEY_LATEST_UPDATE_TIME = "sp_latest_update_time";
    public static final String SHARED_PREFERENCE_KEY_NOMORE_PROMOTE_VERSION = "sp_nomore_promote_version";
}
