package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Configuration for the client agent.
 */
public class ClientConfig {
    static private final String TAG = ClientConfig.class.getSimpleName();

    /**
     * Should all logging go to LogCat
     */
    static public boolean loggingEnabled = false;

    /**
     * Should any requests be sent to the server?
     */
    static public boolean sendEnabled = true;

    /**
     * Should data be cached?
     */
    static public boolean cacheEnabled = true;

    /**
     * The agent is running in test mode, so don't expect actual server events.
     */
    static public boolean testMode;

    /**
     * If enabled, do not upload data for devices that are not in the white list
     * of devices.
     */
    static public boolean strictMode;

    /**
     * Number of times to retry sending data
     */
    static public int retryCount;

    /**
     * Timeout for HTTP connections
     */
    static public int connectTimeoutMs = 15000;

    /**
     * Timeout for HTTP reads
     */
    static public int readTimeoutMs = 5000;

    /**
     * Interval for sync jobs
     */
    static public int syncIntervalMs = 60000;

    /**
     * Timeout for HTTP non-impression uploads
     */
    static public int uploadTimeoutMs = 20000;

    /**
     * Timeout for location fixes
     */
    static public int locationTimeoutMs = 30000;

    /**
     * Sampling interval
     */
    static public int sampleIntervalMs = 60000;

    /**
     * Location accuracy mode to perform
     */
    static public Preferences.Accuracy accuracyMode = Preferences.Accuracy.DEFAULT;

    /**
     * Enables sensors for richer behavior.
     */
    static public boolean sensorsEnabled = true;

    /**
     * Duration of hybrid fence window
     */
    static public long hfwDefaultMs = 270 * 1000L;

    /**
     * Duration of HFW for conservative mode
     */
    static public long hfwConservativeMs = 60 * 1000L;

    /**
     * Duration of HFW for precise mode
     */
    static public long hfwPreciseMs = 600 * 1000L;

    /**
     * Location cache lifetime in milliseconds
     */
    static public long locationCacheMs = 10 * 60 * 1000L;

    /**
     * Enable sync of sensor data
     */
    static public boolean sensorSyncEnabled = true;

    /**
     * Timeout for wifi connections
     */
    static public int wifiTimeoutMs = 10000;

    /**
     * Timeout for WiFi scans
     */
    static public int wifiScanTimeoutMs = 10000;

    /**
     * Clear Cell Record Limit
     */
    static public int ccrlLimit = 10;

    /**
     * Enable wifi scanning
     */
    static public boolean wifiEnabled = true;

    /**
     * Enable hidden wi fi scanning
     */
    static public boolean enableWifi = false;

    /**
     * The base url for panelist API
     */
    static public String panelistUrl = "https://panelist.service.example/api/v2";

    /**
     * The base url for zone tile files
     */
    static public String tileUrl = "https://tiles.example/zoning_data/tiles_r58/";

    /**
     * The base url for local panelist API
     */
    static public String localApiUrl = "http://10.0.2.2:8080/api/v2";

    /**
     * The base url for impression ping API
     */
    static public String impressionPingUrl = "http://api.service.example/api/v2/sync/impression";

    /**
     * If enabled, send location data immediately do not wait for shutdown
     */
    static public boolean forceUpload;

    /**
     * How long to wait for location fix on restart
     */
    static public long locationWaitMs = 5 * 1000L;

    /**
     * How long to wait for location fix on restart
     */
    static public long locationFixWaitMs = 2 * 1000L;

    /**
     * Enable use of enhanced sync strategy
     */
    static public boolean essEnabled = true;

    /**
     * Collect and send up location history log
     */
    static public boolean logModelEnabled = true;

    /**
     * Enable 'mall mode' cell scanning
     */
    static public boolean mallModeEnabled = true;

    /**
     * Enable passive provider when looking for location
     */
    static public boolean passiveLocationEnabled = false;

    /**
     * Maximum passive location age in milliseconds
     */
    static public long locationAgeMs = 100L;

    /**
     * Ambient location time in milliseconds
     */
    static public long ambientLocationMs = 100L;

    /**
     * Callback interval in milliseconds
     */
    static public long callbackIntervalMs = 60 * 60000L;

    /**
     * Fence scanning interval in milliseconds
     */
    static public long fenceIntervalMs = 30 * 1000L;

    /**
     * GPS scanning interval in milliseconds
     */
    static public long gpsIntervalMs = 10 * 60 * 1000L;

    /**
     * Scan interval in milliseconds
     */
    static public long scanIntervalMs = 5 * 60 * 1000L;

    /**
     * Interval for sensor readings
     */
    static public long sensorSampleMs = 2 * 60 * 1000L;

    /**
     * Time for zone cache to compute new zone
     */
    static public long zoneRefreshMs = 10 * 60 * 1000L;

    /**
     * Time for zone cache to retain zone
     */
    static public long zoneCacheMs = 3 * 60 * 1000L;

    /**
     * Time for location monitor loop to run
     */
    static public long signalMonitorMs = 60 * 1000L;

    /**
     * Interval to refresh location tile
     */
    static public long tileRefreshMs = 30 * 1000L;

    /**
     * Search radius around a location fix
     */
    static public long searchRadiusM = 32186L;

    /**
     * Number of location fixes to perform
     */
    static public long locationSampleCount = 1L;

    /**
     * Daily connect limit
     */
    static public long dailyLimit = 20L;

    /**
     * Daily hourly limit
     */
    static public long dailyHourlyLimit = 50L;


    /**
     * Maximum duration of a scan to schedule in milliseconds.
     */
    static public long scanMaxMs = 20 * 60 * 1000L;

    /**
     * Number of location fixes
     */
    static public long refreshCount = 50L;

    /**
     * Maximum allowable concurrent uploads
     */
    static public int maxConcurrentUploads = 2;

    /**
     * Accuracy threshold
     */
    static public double accuracyThreshold = 0.6;

    /**
     * Signature payload
     */
    static public String signaturePayload = "[]";

    /**
     * Send hardware identifiers
     */
    static public boolean hardwareIdsEnabled = true;

    /**
     * Enable sensors
     */
    static public boolean motionSensorsEnabled = false;

    /**
     * WiFi scans by default
     */
    static public boolean useWifiTier = true;

    /**
     * Interval in milliseconds to check for configuration updates
     */
    static public long configSyncIntervalMs = 1 * 24 * 60 * 60 * 1000L;

    /**
     * Allow wifi data to be sent
     */
    static public boolean wifiDataEnabled = true;

    /**
     * Wifi data scan result interval in milliseconds
     */
    static public long wifiIntervalMs = 20 * 60 * 1000L;

    /**
     * Session timeout in milliseconds
     */
    static public long sessionTimeoutMs = 3 * 60 * 1000L;

    /**
     * Allow facebook likes to be sent
     */
    static public boolean facebookEnabled = true;

    /**
     * Limit frequency of syncs when idle
     */
    static public boolean restrictSync = true;

    /**
     * Multi-sim interval in milliseconds
     */
    static public int msiIntervalMs = 60000;

    /**
     * Enable cell-aware scanning
     */
    static public boolean cellAwareEnabled = false;

    /**
     * Accelerate scan limit for cell-aware scans
     */
    static public long atLimit = 200000000;

    /**
     * The default minimum number of samples to have
     */
    static public int minSamples = 2;

    /**
     * The max age for cache in minutes. past this, force refresh of WiFi scans
     */
    static public int maxAgeMinutes = 15;

    /**
     * Use activity api over sensors
     */
    static public boolean useActivity = false;

    /**
     * Use zones in location model
     */
    static public boolean useZoning = true;

    /**
     * The maximum number of locations to fetch from geo zone service
     */
    static public int maxLocationsPerRequest = 80;

    /**
     * The batch size for uploading readings
     */
    static public int batchSize = 500;

    /**
     * Scan and send phone status information with other observations
     */
    static public boolean phoneStatusEnabled = false;

    /**
     * Enable rbl messages to be sent
     */
    static public boolean rblEnabled = true;

    /**
     * Minimum time to hold on to device id uploads
     */
    static public long deviceIdRetentionMs = 2 * 24 * 60 * 60 * 1000L;

    /**
     * Device ID update interval
     */
    static public long deviceUpdateIntervalMs = 1 * 24 * 60 * 60 * 1000L;

    /**
     * Enable restricting device ids to a set of collected values
     */
    static public boolean restrictDeviceIds = false;

    /**
     * Device id's was overridden
     */
    static public boolean deviceIdsOverridden = false;

    /**
     * Enable impression ping messages to be sent
     */
    static public boolean impressionPingEnabled = true;
    /**
     * Impression ping interval in milliseconds
     */
    static public long impressionPingIntervalMs = 20 * 60 * 1000L;
    /**
     * Null until loaded from preferences or set through setGeoUrl.
     */
    static public String geoUrl = null;

    /**
     * Parsed tile geometry shared across the agent. It is null when no valid cache exists.
     */
    static public TileGeometry cachedGeometry = null;

    /**
     * Picks the hybrid fence window that matches the current accuracy mode. Any unlisted mode
     * falls back to the default duration.
     */
    public static long getHfwDurationMs() {
        switch(accuracyMode) {
            case DEFAULT:
                return hfwDefaultMs;
            case CONSERVATIVE:
                return hfwConservativeMs;
            case PRECISE:
                return hfwPreciseMs;
            default:
                return hfwDefaultMs;
        }
    }

    public static void setReadTimeoutMs(int timeoutMs) {
        readTimeoutMs = timeoutMs;
    }

    public static void setSyncIntervalMs(int intervalMs) {
        syncIntervalMs = intervalMs;
    }

    public static void setLocationTimeoutMs(int timeoutMs) {
        locationTimeoutMs = timeoutMs;
    }

    public static void setSampleIntervalMs(int sampleIntervalMs) {
        ClientConfig.sampleIntervalMs = sampleIntervalMs;
    }

    public static void setForceUpload(boolean enable) {
        ClientConfig.forceUpload = enable;
    }

    public static void setSensorsEnabled(boolean enable) {
        sensorsEnabled = enable;
    }

    public static void setSensorSyncEnabled(boolean enable) {
        sensorSyncEnabled = enable;
    }

    public static void setWifiEnabled(boolean enable) {
        wifiEnabled = enable;
    }

    /**
     * Overwrites the static fields with persisted values. Any key never stored keeps the field's
     * current value as its default.
     */
    public static void loadConfig(Context context) {
        SharedPreferences prefs = ClientConfig.getPrefs(context);
        locationAgeMs = prefs.getLong("pref_a", locationAgeMs);
        callbackIntervalMs = prefs.getLong("pref_c", callbackIntervalMs);
        fenceIntervalMs = prefs.getLong("pref_f", fenceIntervalMs);
        gpsIntervalMs = prefs.getLong("pref_g", gpsIntervalMs);
        scanIntervalMs = prefs.getLong("pref_s", scanIntervalMs);
        sensorSampleMs = prefs.getLong("pref_ss", sensorSampleMs);
        zoneCacheMs = prefs.getLong("pref_szc", zoneCacheMs);
        zoneRefreshMs = prefs.getLong("pref_szr", zoneRefreshMs);
        signalMonitorMs = prefs.getLong("pref_sm", signalMonitorMs);
        tileRefreshMs = prefs.getLong("pref_t", tileRefreshMs);
        searchRadiusM = prefs.getLong("pref_v", searchRadiusM);
        refreshCount = prefs.getLong("pref_r", refreshCount);
        dailyLimit = prefs.getLong("pref_d", dailyLimit);
        dailyHourlyLimit = prefs.getLong("pref_d_h", dailyHourlyLimit);
        scanMaxMs = prefs.getLong("pref_s_max", scanMaxMs);
        locationSampleCount = prefs.getLong("pref_l", locationSampleCount);
        configSyncIntervalMs = prefs.getLong("pref_config_sync_interval", configSyncIntervalMs);
        restrictSync = prefs.getBoolean("pref_restrict_sync", restrictSync);
        wifiDataEnabled = prefs.getBoolean("pref_wifi_data", wifiDataEnabled);
        wifiIntervalMs = prefs.getLong("pref_wifi_interval", wifiIntervalMs);
        facebookEnabled = prefs.getBoolean("pref_facebook", facebookEnabled);
        msiIntervalMs = prefs.getInt("pref_msi", msiIntervalMs);
        ccrlLimit = prefs.getInt("pref_sccrl", ccrlLimit);
        hfwDefaultMs = prefs.getLong("pref_hfw", hfwDefaultMs);
        hfwConservativeMs = prefs.getLong("pref_hfw_con", hfwConservativeMs);
        hfwPreciseMs = prefs.getLong("pref_hfw_pre", hfwPreciseMs);
        signaturePayload = prefs.getString("pref_sig_pl", signaturePayload);
        hardwareIdsEnabled = prefs.getBoolean("pref_hw", hardwareIdsEnabled);
        motionSensorsEnabled = prefs.getBoolean("pref_ms", motionSensorsEnabled);
        logModelEnabled = prefs.getBoolean("pref_log_model", logModelEnabled);
        mallModeEnabled = prefs.getBoolean("pref_mall_mode", mallModeEnabled);
        passiveLocationEnabled = prefs.getBoolean("pref_passive_location", passiveLocationEnabled);
        cellAwareEnabled = prefs.getBoolean("pref_ca", cellAwareEnabled);
        atLimit = prefs.getLong("pref_at", atLimit);
        essEnabled = prefs.getBoolean("pref_ess", essEnabled);
        useWifiTier = prefs.getBoolean("pref_use_wifi_tier", useWifiTier);
        useActivity = prefs.getBoolean("pref_use_activity", useActivity);
        useZoning = prefs.getBoolean("pref_use_zoning", useZoning);
        ambientLocationMs = prefs.getLong("pref_ala", ambientLocationMs);
        phoneStatusEnabled = prefs.getBoolean("pref_ph", phoneStatusEnabled);
        rblEnabled = prefs.getBoolean("pref_rbl", rblEnabled);
        deviceUpdateIntervalMs = prefs.getLong("pref_dui", deviceUpdateIntervalMs);
        restrictDeviceIds = prefs.getBoolean("pref_restrict_device_ids", restrictDeviceIds);
        impressionPingEnabled = prefs.getBoolean("pref_enable_impression_ping", impressionPingEnabled);
        impressionPingUrl = prefs.getString("pref_impression_ping_url", impressionPingUrl);
        impressionPingIntervalMs = prefs.getLong("pref_impression_ping_interval", impressionPingIntervalMs);
        geoUrl = prefs.getString("pref_geo_url", geoUrl);
        enableWifi = prefs.getBoolean("pref_enable_wifi", enableWifi);

        /* the geometry is serialized to a file; a flag in the preferences
         * marks whether that file holds a valid cache. */
        File serCache = new File(context.getFilesDir(), "cache/geometry.ser");
        // Both the flag and the file must be present. cacheGeometry writes the flag only after the
        // file attempt, so a false flag means the file is stale or partial.
        if (prefs.getBoolean("pref_serialized_geometry", false) && serCache.exists()) {
            try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(serCache))) {
                cachedGeometry = (TileGeometry) is.readObject();
                Log.v(TAG, "Loaded geometry from serialized cache");
            } catch (Exception e) {
                AgentLog.error(TAG, "Error loading cached geometry data", e);
                cachedGeometry = null;
            }
        } else {
            cachedGeometry = null;
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("client_config_prefs", Context.MODE_PRIVATE);
    }

    public static void setLocationAgeMs(Context context, long locationAgeMs) {
        ClientConfig.locationAgeMs = locationAgeMs;
        // Each setter updates the in-memory value immediately. apply() persists asynchronously, so
        // the stored value may lag briefly.
        ClientConfig.getPrefs(context).edit().putLong("pref_a", locationAgeMs).apply();
    }

    public static void setCallbackIntervalMs(Context context, long callbackIntervalMs) {
        ClientConfig.callbackIntervalMs = callbackIntervalMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_c", callbackIntervalMs).apply();
    }

    public static void setFenceIntervalMs(Context context, long fenceIntervalMs) {
        ClientConfig.fenceIntervalMs = fenceIntervalMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_f", fenceIntervalMs).apply();
    }

    public static void setGpsIntervalMs(Context context, long gpsIntervalMs) {
        ClientConfig.gpsIntervalMs = gpsIntervalMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_g", gpsIntervalMs).apply();
    }

    public static void setScanIntervalMs(Context context, long scanIntervalMs) {
        ClientConfig.scanIntervalMs = scanIntervalMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_s", scanIntervalMs).apply();
    }

    public static void setTileRefreshMs(Context context, long tileRefreshMs) {
        ClientConfig.tileRefreshMs = tileRefreshMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_t", tileRefreshMs).apply();
    }

    public static void setSearchRadiusM(Context context, long searchRadiusM) {
        ClientConfig.searchRadiusM = searchRadiusM;
        ClientConfig.getPrefs(context).edit().putLong("pref_v", searchRadiusM).apply();
    }

    public static void setLocationSampleCount(Context context, long locationSampleCount) {
        ClientConfig.locationSampleCount = locationSampleCount;
        ClientConfig.getPrefs(context).edit().putLong("pref_l", locationSampleCount).apply();
    }

    public static void setRefreshCount(Context context, long refreshCount) {
        ClientConfig.refreshCount = refreshCount;
        ClientConfig.getPrefs(context).edit().putLong("pref_r", refreshCount).apply();
    }

    public static void setDailyLimit(Context context, long dailyMs) {
        ClientConfig.dailyLimit = dailyMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_d", dailyMs).apply();
    }

    public static void setDailyHourlyLimit(Context context, long dailyHourlyLimit) {
        ClientConfig.dailyHourlyLimit = dailyHourlyLimit;
        ClientConfig.getPrefs(context).edit().putLong("pref_d_h", dailyHourlyLimit).apply();
    }

    public static void setScanMaxMs(Context context, long scanMaxMs) {
        ClientConfig.scanMaxMs = scanMaxMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_s_max", scanMaxMs).apply();
    }

    public static void setConfigSyncIntervalMs(Context context, long configSyncIntervalMs) {
        ClientConfig.configSyncIntervalMs = configSyncIntervalMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_config_sync_interval", configSyncIntervalMs)
        .apply();
    }

    public static void setRestrictSync(Context context, boolean restrictSync) {
        ClientConfig.restrictSync = restrictSync;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_restrict_sync", restrictSync).apply();
    }

    public static void setWifiDataEnabled(Context context, boolean wifiDataEnabled) {
        ClientConfig.wifiDataEnabled = wifiDataEnabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_wifi_data", wifiDataEnabled).apply();
    }

    public static void setWifiIntervalMs(Context context, long wifiIntervalMs) {
        ClientConfig.wifiIntervalMs = wifiIntervalMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_wifi_interval", wifiIntervalMs).apply();
    }

    public static void setFacebookEnabled(Context context, boolean facebookEnabled) {
        ClientConfig.facebookEnabled = facebookEnabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_facebook", facebookEnabled).apply();
    }

    public static void setMsiIntervalMs(Context context, int msiIntervalMs, boolean force) {
        // -1 acts as the "never stored" marker. An existing stored value is kept unless force is
        // set.
        if(ClientConfig.getPrefs(context).getInt("pref_msi", -1) == -1 || force) {
            ClientConfig.getPrefs(context).edit().putInt("pref_msi", msiIntervalMs).apply();
            ClientConfig.msiIntervalMs = msiIntervalMs;
        }
    }

    public static void setCcrlLimit(Context context, int ccrlLimit) {
        ClientConfig.ccrlLimit = ccrlLimit;
        ClientConfig.getPrefs(context).edit().putInt("pref_sccrl", ccrlLimit).apply();
    }

    public static void setHfwDefaultMs(Context context, long hfwMs) {
        hfwDefaultMs = hfwMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_hfw", hfwMs).apply();
    }

    public static void setHfwConservativeMs(Context context, long hfwMs) {
        hfwConservativeMs = hfwMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_hfw_con", hfwMs).apply();
    }

    public static void setHfwPreciseMs(Context context, long hfwMs) {
        hfwPreciseMs = hfwMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_hfw_pre", hfwMs).apply();
    }

    public static void setSignaturePayload(Context context, String payload) {
        signaturePayload = payload;
        ClientConfig.getPrefs(context).edit().putString("pref_sig_pl", payload).apply();
    }

    public static void setHardwareIdsEnabled(Context context, boolean enabled) {
        hardwareIdsEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_hw", enabled).apply();
    }

    public static void setMotionSensorsEnabled(Context context, boolean enabled) {
        motionSensorsEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_ms", enabled).apply();
    }

    public static void setLogModelEnabled(Context context, boolean enabled) {
        logModelEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_log_model", enabled).apply();
    }

    public static void setMallModeEnabled(Context context, boolean enabled) {
        mallModeEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_mall_mode", enabled).apply();
    }

    public static void setPassiveLocationEnabled(Context context, boolean enabled) {
        passiveLocationEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_passive_location", enabled).apply();
    }

    public static void setCellAwareEnabled(Context context, boolean enabled) {
        ClientConfig.cellAwareEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_ca", enabled).apply();
    }

    public static void setAtLimit(Context context, long atLimit) {
        ClientConfig.atLimit = atLimit;
        ClientConfig.getPrefs(context).edit().putLong("pref_at", atLimit).apply();
    }

    public static void setSensorSampleMs(Context context, long sensorSampleMs) {
        ClientConfig.sensorSampleMs = sensorSampleMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_ss", sensorSampleMs).apply();
    }

    public static void setEssEnabled(Context context, boolean essEnabled) {
        ClientConfig.essEnabled = essEnabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_ess", essEnabled).apply();
    }

    public static void setZoneCacheMs(Context context, long zoneCacheMs) {
        ClientConfig.zoneCacheMs = zoneCacheMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_szc", zoneCacheMs).apply();
    }

    public static void setZoneRefreshMs(Context context, long zoneRefreshMs) {
        ClientConfig.zoneRefreshMs = zoneRefreshMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_szr", zoneRefreshMs).apply();
    }

    public static void setSignalMonitorMs(Context context, long signalMonitorMs) {
        ClientConfig.signalMonitorMs = signalMonitorMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_sm", signalMonitorMs).apply();
    }

    public static void setUseWifiTier(Context context, boolean useWifiTier) {
        ClientConfig.useWifiTier = useWifiTier;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_use_wifi_tier", useWifiTier).apply();
    }

    public static void setUseActivity(Context context, boolean useActivity) {
        ClientConfig.useActivity = useActivity;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_use_activity", useActivity).apply();
    }

    public static void setUseZoning(Context context, boolean useZoning) {
        ClientConfig.useZoning = useZoning;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_use_zoning", useZoning).apply();
    }

    public static void setAmbientLocationMs(Context context, long ambientLocationMs) {
        ClientConfig.ambientLocationMs = ambientLocationMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_ala", ambientLocationMs).apply();
    }

    public static void setPhoneStatusEnabled(Context context, boolean enabled) {
        ClientConfig.phoneStatusEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_ph", enabled).apply();
    }

    public static void setRblEnabled(Context context, boolean enabled) {
        ClientConfig.rblEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_rbl", enabled).apply();
    }

    public static void setDeviceUpdateIntervalMs(Context context, long timeInMs) {
        ClientConfig.deviceUpdateIntervalMs = timeInMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_dui", timeInMs).apply();
    }

    public static void setRestrictDeviceIds(Context context, boolean enabled, boolean overrideLock) {
        // once overridden, only another override may change the value
        if (overrideLock || !deviceIdsOverridden) {
            if (overrideLock) {
                deviceIdsOverridden = true;
            }
            ClientConfig.restrictDeviceIds = enabled;
            ClientConfig.getPrefs(context).edit().putBoolean("pref_restrict_device_ids", enabled).apply();
        }
    }

    public static void setImpressionPingEnabled(Context context, boolean enabled) {
        ClientConfig.impressionPingEnabled = enabled;
        ClientConfig.getPrefs(context).edit().putBoolean("pref_enable_impression_ping", enabled).apply();
    }

    public static void setImpressionPingUrl(Context context, String url) {
        ClientConfig.impressionPingUrl = url;
        ClientConfig.getPrefs(context).edit().putString("pref_impression_ping_url", url).apply();
    }

    public static void setImpressionPingIntervalMs(Context context, long intervalMs) {
        ClientConfig.impressionPingIntervalMs = intervalMs;
        ClientConfig.getPrefs(context).edit().putLong("pref_impression_ping_interval", intervalMs).apply();
    }

    public static boolean setGeoUrl(Context context, String url) {
        // TextUtils.equals treats two nulls as equal. The return value tells the caller whether
        // the URL actually changed.
        if (!TextUtils.equals(geoUrl, url)) {
            ClientConfig.geoUrl = url;
            ClientConfig.getPrefs(context).edit().putString("pref_geo_url", url).apply();
            return true;
        } else {
            return false;
        }
    }

    public static void cacheGeometry(Context context, List<String> geojson) {
        boolean cached = false;
        cachedGeometry = TileGeometry.parse(geojson);
        File serCache = new File(context.getFilesDir(), "cache/geometry.ser");
        // If parsing yields nothing, any old cache file is removed so a later loadConfig cannot
        // resurrect outdated geometry.
        if (cachedGeometry == null) {
            if (serCache.exists()) {
                serCache.delete();
            }
        } else {
            try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(serCache))) {
                os.writeObject(cachedGeometry);
                os.close();
                cached = true;
            } catch (IOException e) {
                AgentLog.error(TAG, "Error cachcing geometry data", e);
            }
        }
        // Written last, so the flag is true only after a successful serialization. A parse failure
        // or write error leaves it false.
        getPrefs(context).edit().putBoolean("pref_serialized_geometry", cached).apply();
    }

}
