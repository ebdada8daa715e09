/*
 * Central store for the agent's local data. It wraps a DatabaseAdapter with sensor, location,
 * event and metadata tables, and a private "AppPrefs" preferences file holding registration,
 * credential, token and retry values. The insert methods drop data unless the EULA is confirmed
 * and the app is registered, and they open the database only when needed. query exposes stored
 * rows, markSynced stamps uploaded rows with a sync time, and deleteRowsOlderThan prunes rows by
 * that same sync column. Server calls build a ServerApi around this same instance.
 */
package com.almeren.client.android;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class AgentStore {

	/**
	 * Created by the first getInstance call and shared for the rest of the process.
	 */
	private static AgentStore instance;
	private DatabaseAdapter database;
	private Context context;

	private AgentStore(Context context) {
		this.context = context;
		database = new DatabaseAdapter(context);
	}

	/**
	 * Creates the instance under the class lock on first use. The context passed on later calls is
	 * ignored, so the first caller's context serves every preference and database access.
	 */
	public static synchronized AgentStore getInstance(Context context) {
		if (instance == null) {
			AgentLog.verbose("PlacedAgent", "initializing the placed provider");
			instance = new AgentStore(context);
		}
		return instance;
	}

	/**
	 * Opens the adapter only when it is closed. If open throws IllegalStateException, the adapter
	 * is closed again, so callers recheck isOpen afterwards instead of assuming the open worked.
	 */
	synchronized void openDatabase() {
		if (!database.isOpen()) {
			try {
				database.open();
				AgentLog.debug("PlacedAgent", "opening database adaptor");
			} catch (IllegalStateException e) {
				AgentLog.warn("PlacedAgent", "failed to open database adaptor");
				closeDatabase();
			}
		}
	}

	synchronized void closeDatabase() {
		if (database.isOpen()) {
			database.close();
		}
	}

	boolean isDatabaseOpen() {
		return database.isOpen();
	}

	/**
	 * Gate for every insert: the EULA must be confirmed in this context and the stored
	 * registration flag must be true. Otherwise readings are discarded, not queued.
	 */
	private boolean isReadyToSync() {
		return EulaManager.isConfirmedIn(context) && isRegistered();
	}

	/**
	 * Returns without a trace when the store isn't ready. SQLite failures are caught here and
	 * logged only when ClientConfig.loggingEnabled is set, so the caller never sees them.
	 */
	synchronized void insertLocationEvent(Event event) {
		if (!isReadyToSync()) return;
		ContentValues values = DatabaseAdapter.EVENTS.toContentValues(event);
		try {
			openDatabase();
			if (database.isOpen()) {
				database.insert(DatabaseAdapter.EVENTS.getContentUri(), values);
			}
		} catch (SQLiteException e) {
			if (ClientConfig.loggingEnabled) {
				AgentLog.error("PlacedAgent", "failed to insert event data to sqlite db", e);
			}
		}
	}

	synchronized void insertSensorReading(SensorReading sensor) {
		if (!isReadyToSync()) return;
		ContentValues values = DatabaseAdapter.SENSORS.toContentValues(sensor);
		try {
			openDatabase();
			if (database.isOpen()) {
				database.insert(DatabaseAdapter.SENSORS.getContentUri(), values);
			}
		} catch (SQLiteException e) {
			AgentLog.error("PlacedAgent", "failed to insert sensor data to sqlite db", e);
		}
	}

    /**
     * Converts the readings into one ContentValues each, in list order, and writes them with a
     * single bulkInsert call. An empty list still reaches bulkInsert as a zero-length array.
     */
    synchronized void insertSensorReadings(List<SensorReading> sensorReadings) {
        if (!isReadyToSync()) return;
        final ContentValues[] values = new ContentValues[sensorReadings.size()];
        for (int i = 0; i < sensorReadings.size(); i++) {
            values[i] = DatabaseAdapter.SENSORS.toContentValues(sensorReadings.get(i));
        }
        try {
            openDatabase();
            if (database.isOpen()) {
                database.bulkInsert(DatabaseAdapter.SENSORS.getContentUri(), values);
            }
        } catch (SQLiteException e) {
            AgentLog.error("PlacedAgent", "failed to insert sensor data to sqlite db", e);
        }
    }

    /**
     * source may be null; it is handed to the LOCATIONS conversion unchanged.
     */
    synchronized void insertLocation(Location location, @Nullable String source) {
        if (!isReadyToSync()) return;
        ContentValues values = DatabaseAdapter.LOCATIONS.toContentValues(location, source);
        try {
            openDatabase();
            if (database.isOpen()) {
                database.insert(DatabaseAdapter.LOCATIONS.getContentUri(), values);
            }
        } catch (SQLiteException e) {
            AgentLog.verbose("PlacedAgent", "failed to insert location data to sqlite db", e);
        }
        // The location is reported after the insert attempt whether or not the insert succeeded.
        // It is not reported when the readiness gate returned early.
        LocationReporter.report(context, location);
    }

	/**
	 * Sets the sync column to the current time for the listed row ids of each table URI. Each id
	 * list is sorted in place, so the caller's lists change, then collapsed into contiguous ranges
	 * so one UPDATE covers each run. For example, ids [3, 4, 5, 9, 10] give ranges 3-5 and 9-10,
	 * which is two updates. Duplicate ids make toIdRanges throw IllegalArgumentException, and that
	 * leaves this method because only SQLiteException is caught.
	 */
	public synchronized void markSynced(Map<Uri, List<Long>> synced) {
		long currentTime = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("sync", currentTime);
		//mark the synced data
		for (java.util.Map.Entry<Uri, List<Long>> uriListEntry : synced.entrySet()) {
			final List<Long> ids = uriListEntry.getValue();
			Collections.sort(ids);
			List<long[]> ranges = toIdRanges(ids);
			openDatabase();
			for (long[] range : ranges) {
				AgentLog.debug("PlacedProvider", "Updating range ", range[0] + "-" + range[1]);
				// A failed range is logged and skipped, so the remaining ranges are still updated.
				try {
					database.update(uriListEntry.getKey(), values, "_id >=? AND _id <=?",
							new String[]{Long.toString(range[0]), Long.toString(range[1])});
				} catch (SQLiteException e) {
					AgentLog.error("PlacedProvider", "Error Updating row", e);
				}
			}
		}
	}

	/**
	 * retention is in milliseconds. Sensor, location and event rows whose sync value is below now
	 * minus retention are deleted; a retention of 86400000 removes rows stamped more than a day
	 * ago. METADATA is left alone.
	 */
	public synchronized void deleteRowsOlderThan(long retention) {
		String timeString = String.valueOf(System.currentTimeMillis() - retention);
		openDatabase();
		if (database.isOpen()) {
			database.delete(DatabaseAdapter.SENSORS.getContentUri(), "sync < ?", new String[]{timeString});
	        database.delete(DatabaseAdapter.LOCATIONS.getContentUri(), "sync < ?", new String[]{timeString});
			database.delete(DatabaseAdapter.EVENTS.getContentUri(), "sync < ?", new String[]{timeString});
		}
	}

	/**
	 * Unlike deleteRowsOlderThan, this also covers METADATA, and it passes a null selection to
	 * each delete.
	 */
	public synchronized void clearAllTables() {
		openDatabase();
		if (database.isOpen()) {
			for (TableDescriptor t: new TableDescriptor[] { DatabaseAdapter.SENSORS, DatabaseAdapter.LOCATIONS, DatabaseAdapter.EVENTS, DatabaseAdapter.METADATA }) {
				database.delete(t.getContentUri(), null, null);
			}
		}
	}


    /**
     * Opens the database first if needed. The caller is responsible for closing the returned
     * Cursor.
     */
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		openDatabase();
		return database.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Returns ClientConfig.panelistUrl; AuthTokenProvider passes it as the authority to its base
	 * class.
	 */
	public String getAuthority() {
		return ClientConfig.panelistUrl;
	}

	/**
	 * Turns a strictly ascending id list into inclusive [first, last] runs of consecutive ids.
	 * Null or empty input gives an empty list, and a single id 7 gives [7, 7]. An equal or smaller
	 * neighbour throws IllegalArgumentException.
	 */
	protected static List<long[]> toIdRanges(List<Long> ids) {

		List<long[]> ranges = new ArrayList<>();
		if (ids == null || ids.isEmpty()) return ranges;
		long current = ids.get(0);
		long lastLinked = ids.get(0);
		for (int i = 1; i < ids.size(); i++) {
			final Long next = ids.get(i);
			if (next <= lastLinked) {
				throw new IllegalArgumentException("ids must be in sorted ascending order");
			}
			// A gap closes the current run. Tracing [3, 4, 5, 9, 10]: at 9, lastLinked is 5 and 9
			// is not 6, so [3, 5] is added and a new run starts at 9.
			if (next != lastLinked + 1) {
				ranges.add(new long[]{current, lastLinked});
				current = next;
			}
			lastLinked = next;
		}
		// The run still open after the loop is added here, which is [9, 10] in the example.
		ranges.add(new long[]{current, lastLinked});
		return ranges;
	}

	public Device getDevice() {
		return DeviceInfoUtil.createDeviceInfo(context, ClientConfig.restrictDeviceIds);
	}

	/**
	 * Returns null if no key was ever stored.
	 */
	public String getAppKey() {
		SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		return appPrefs.getString("APP_KEY", null);
	}

	public void setAppKey(String newKey) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putString("APP_KEY", newKey).apply();
	}

	/**
	 * Builds "<versionCode>_<versionName>" for the context's package; code 12 and name "1.3" give
	 * "12_1.3". Locale.US keeps the digits ASCII on any device locale. Falls back to "NA" when the
	 * package lookup fails.
	 */
	public String getAppVersion() {
		String appVersion;
		try {
			ComponentName comp = new ComponentName(context, AgentStore.class);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), PackageManager.GET_META_DATA);
			appVersion = String.format(Locale.US, "%d_%s", pinfo.versionCode, pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			AgentLog.error("PlacedAgent", "could not get package info for app version. ", e);
			appVersion = "NA";
		}

		return appVersion;

	}

	/**
	 * A missing app key shows up as the text "null", because string concatenation renders null
	 * that way.
	 */
	public String getUserAgent() {
		return "placed-agent-android/4.0.2/" + getAppKey() + "/" + getAppVersion();
	}

	/**
	 * The flag is stored as a string. Boolean.valueOf gives true only for "true" in any letter
	 * case, and a missing key also means false.
	 */
	public Boolean isRegistered() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		if (appPrefs.getString("IS_REGISTERED", null) != null) {
			return Boolean.valueOf(appPrefs.getString("IS_REGISTERED", null));
		} else {
			return false;
		}

	}

	public void setRegistered(boolean val) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putString("IS_REGISTERED", String.valueOf(val)).apply();
	}

	public Boolean isFirstRegistration() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		if (appPrefs.getString("IS_FIRST_REGISTRATION", null) != null) {
			return Boolean.valueOf(appPrefs.getString("IS_FIRST_REGISTRATION", null));
		} else {
			return false;
		}

	}

	public void setFirstRegistration(boolean val) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putString("IS_FIRST_REGISTRATION", String.valueOf(val)).apply();
	}

	/**
	 * Returns -1 when no attempt time has been recorded.
	 */
	public long getLastCreateAppUserTime() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		return appPrefs.getLong("LAST_CREATE_APPUSER_TIME_MS", -1);
	}

	public void setLastCreateAppUserTime(long last) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putLong("LAST_CREATE_APPUSER_TIME_MS", last).apply();
	}

	public int getCreateAppUserFailureCount() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		return appPrefs.getInt("CREATE_APPUSER_FAILURE_COUNT", 0);
	}

	public void setCreateAppUserFailureCount(int count) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putInt("CREATE_APPUSER_FAILURE_COUNT", count).apply();
	}

    public String getLastCachedSubjectKey() {
        final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        return appPrefs.getString("LAST_CACHED_SUBJECT_KEY", null);
    }

    public void setLastCachedSubjectKey(String key) {
        final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        appPrefs.edit().putString("LAST_CACHED_SUBJECT_KEY", key).apply();
    }

	public void setLastCachedSubjectPassword(String key) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putString("LAST_CACHED_SUBJECT_PASSWORD", key).apply();
	}

	/**
	 * When neither a password nor a prepared auth value is cached, it falls back to
	 * HashUtil.sha256Hex of the cached subject key. If an auth value exists, the stored password
	 * is returned as is, even when that is null.
	 */
	public String getLastCachedSubjectPassword() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		final String lastCachedSubjectPassword = appPrefs.getString("LAST_CACHED_SUBJECT_PASSWORD", null);
		if (lastCachedSubjectPassword == null && getLastCachedSubjectAuth() == null) {
			return HashUtil.sha256Hex(getLastCachedSubjectKey());
		}
		return lastCachedSubjectPassword;
	}

	public String getLastCachedSubjectAuth() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		return appPrefs.getString("LAST_CACHED_SUBJECT_AUTH", null);
	}

	public void setLastCachedRefreshToken(String key) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putString("LAST_CACHED_REFRESH_TOKEN", key).apply();
	}

	public String getLastCachedRefreshToken() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		return appPrefs.getString("LAST_CACHED_REFRESH_TOKEN", null);
	}

	public void setLastCachedToken(String tok) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putString("LAST_CACHED_TOKEN", tok).apply();
	}

	public String getLastCachedToken() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		return appPrefs.getString("LAST_CACHED_TOKEN", null);
	}

    /**
     * 0 means no cached id. In that case the id is fetched from the server, and fetchUserId caches
     * it on success. The method returns null when neither source gives a non-zero id, so callers
     * never receive 0.
     */
    public Long getLastCachedUserId() {
        final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        Long uid = appPrefs.getLong("LAST_CACHED_USER_ID", 0);
        if (uid == 0){
            //try to get the uid from the server
            uid = fetchUserId();
        }
        if (uid == null || uid == 0){
            //Couldn't get the id from the server, so return null.
            return null;
        } else {
            return uid;
        }
    }

    /**
     * userId must not be null, because it is unboxed for putLong.
     */
    public void setLastCachedUserId(Long userId) {
        final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        appPrefs.edit().putLong("LAST_CACHED_USER_ID", userId).apply();
    }

    public void setSyncCrossCycleFailureCount(int count) {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		appPrefs.edit().putInt("SYNC_CROSS_CYCLE_FAILURE_COUNT", count).apply();
	}
	public int getSyncCrossCycleFailureCount() {
		final SharedPreferences appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		return appPrefs.getInt("SYNC_CROSS_CYCLE_FAILURE_COUNT", 0);
	}

	/**
	 * Kept in a separate "sync" preferences file, not in AppPrefs. getLastSync returns -1 until
	 * this is first called.
	 */
	public void setLastSync(long lastSyncTimeMS) {
		final SharedPreferences sync = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
		sync.edit().putLong("lastSync", lastSyncTimeMS).apply();
	}

	public long getLastSync() {
		final SharedPreferences sync = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
		return sync.getLong("lastSync", -1);
	}

	/**
	 * Sends freshly collected device info to the server. The identifiers are applied locally only
	 * when the server call returns true; an IOException counts as failure.
	 */
	public boolean attachDevice() {
		Device deviceInfo = DeviceInfoUtil.createDeviceInfo(context, ClientConfig.restrictDeviceIds);
		boolean result = false;
		try {
			result = new ServerApi(getInstance(context)).attachDevice(deviceInfo);
		} catch (IOException e) {
			AgentLog.error("PlacedAgent", "Exception thrown in PlacedProvider::attachDevice.", e);
		}
		if (result) {
			DeviceInfoUtil.applyIdentifiers(context, deviceInfo);
		}
		return result;
	}

	/**
	 * Returns false without contacting the server if appKey, subjectKey or subjectPassword is
	 * null; eulaVersion may be null. With reuseToken false, the ServerApi session is cleared
	 * before the call. Any exception from the server path is rethrown wrapped in
	 * IllegalStateException. So false means either missing credentials or a false result from
	 * ServerApi.createAppUser.
	 */
	public boolean createAppUser(boolean reuseToken, String appKey, String subjectKey, String subjectPassword, @Nullable String eulaVersion) throws IllegalStateException {
		if (ClientConfig.loggingEnabled) {
			AgentLog.debug("PlacedAgent", "attempting to create app user");
		}
		boolean result;
		if (appKey != null && subjectKey != null && subjectPassword != null) {
			try {
				ServerApi serverApi = new ServerApi(getInstance(context));
				if (!reuseToken) {
					serverApi.clearSession();
				}
				result = serverApi.createAppUser(appKey, subjectKey, subjectPassword, eulaVersion, getDevice());
			} catch (Exception e) {
				if (ClientConfig.loggingEnabled) {
					AgentLog.error("PlacedAgent", "create app user failed", e);
				}
				throw new IllegalStateException(e);
			}
		} else {
			if (ClientConfig.loggingEnabled) {
				AgentLog.error("PlacedAgent", "user credentials not available. failed to create app user.");
			}
			result = false;
		}

		return result;
	}

	/**
	 * Queries the server only when the registration flag is set. On success the id is also cached
	 * through setLastCachedUserId. Any exception is logged and null is returned.
	 */
	public Long fetchUserId() {
        Long userId = null;
		// Get userId from server
        if(!isRegistered()){
            AgentLog.info("PlacedProvider", "Can't fetchUserId: appuser is not registered");
        } else{
            try {
                ServerApi serverApi = new ServerApi(getInstance(context));
                UserAccount userResp = serverApi.getUser();
                userId = userResp.getUserId();
                setLastCachedUserId(userId);
            } catch (Exception e) {
                AgentLog.error("PlacedProvider", "fetchUserId failed", e);
            }
        }
		return userId;
	}
}
