package com.almeren.client.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.Map;

/**
 * The agent PlacedService runs: registers the app user, loads the client config, attaches the
 * device and starts the daemons. Its network work runs on its own task thread, never the caller's.
 * It is also the session the daemons run in.
 */
public class PlacedAgent implements AgentSession {

	private static PlacedAgent instance;

	private final Context context;
	private final String appKey;
	private final SensorHandler taskDispatcher;
	private EventListener sleepCallback;
	private boolean ready;
	/**
	 * elapsedRealtime when the session began, 0 while there is none.
	 */
	private long sessionStart;
	private long lastActivityTime;

	private PlacedAgent(Context context, String appKey) {
		this.context = context.getApplicationContext();
		this.appKey = appKey;
		AgentStore.getInstance(this.context).setAppKey(appKey);
		ClientConfig.loadConfig(this.context);
		taskDispatcher = new SensorHandler("PlacedAgent");
	}

	/**
	 * The first caller's context and app key are kept.
	 */
	public static synchronized PlacedAgent getInstance(Context context, String appKey) {
		if (instance == null) {
			instance = new PlacedAgent(context, appKey);
		}
		return instance;
	}

	public void setConfigRefreshInterval(long intervalMs) {
		ClientConfig.setConfigSyncIntervalMs(context, intervalMs);
	}

	public void setMaxRetries(int retries) {
		ClientConfig.retryCount = retries;
	}

	public void setUploadInterval(int intervalMs) {
		ClientConfig.setSyncIntervalMs(intervalMs);
	}

	public void setBatchSize(int batchSize) {
		ClientConfig.batchSize = batchSize;
	}

	public void setSessionTimeout(long timeoutMs) {
		ClientConfig.sessionTimeoutMs = timeoutMs;
	}

	public void setLoggingEnabled(boolean enabled) {
		ClientConfig.loggingEnabled = enabled;
	}

	/**
	 * Whether location data is uploaded as soon as it comes; when off it goes in the periodic and
	 * closing syncs.
	 */
	public void setLocationEnabled(boolean enabled) {
		ClientConfig.setForceUpload(enabled);
	}

	public void setWifiEnabled(boolean enabled) {
		ClientConfig.setWifiEnabled(enabled);
	}

	/**
	 * The listener is told when the agent goes to sleep, and for how long.
	 */
	public void setSleepCallback(EventListener listener) {
		sleepCallback = listener;
	}

	public boolean isReady() {
		return ready;
	}

	public void start() {
		ready = true;
		taskDispatcher.post(new NamedRunnable("PlacedAgent.start()") {
			@Override
			public void run() {
				startAgent();
			}
		});
	}

	/**
	 * Stops the daemons, which sync what they hold, and ends the session.
	 */
	public void stop() {
		ready = false;
		taskDispatcher.post(new NamedRunnable("PlacedAgent.stop()") {
			@Override
			public void run() {
				DaemonController.getInstance(context, PlacedAgent.this).stop(false);
				endSession();
			}
		});
	}

	private void startAgent() {
		AgentStore store = AgentStore.getInstance(context);
		if (!store.isRegistered() || EulaManager.isPendingIn(context)) {
			createAppUser(store);
		}
		long now = System.currentTimeMillis();
		if (now - getLastConfigSyncTime() > ClientConfig.configSyncIntervalMs && ConfigLoader.loadClientConfig(context)) {
			ClientConfig.getPrefs(context).edit().putLong("pref_last_config_sync", now).apply();
		}
		if (store.isRegistered() && now - DeviceInfoUtil.getLastAttachTime(context) > ClientConfig.deviceUpdateIntervalMs) {
			store.attachDevice();
		}
		if (ClientConfig.passiveLocationEnabled) {
			requestPassiveUpdates();
		}
		sessionStart = SystemClock.elapsedRealtime();
		refreshSession();
		DaemonController daemon = DaemonController.getInstance(context, this);
		daemon.setSleepCallback(sleepCallback);
		daemon.start();
	}

	/**
	 * Creates the app user; the subject key is the device identifier, kept from the first try. A
	 * user registered before (who accepted the EULA again) keeps its session, so the server's
	 * conflict answer counts as success. Success confirms the EULA; failure leaves it pending, so
	 * nothing is recorded yet.
	 */
	private void createAppUser(AgentStore store) {
		if (store.getLastCachedSubjectKey() == null) {
			store.setLastCachedSubjectKey(AdvertisingIdHelper.getAdvertisingId(context));
		}
		EulaManager eula = EulaManager.getInstance(context);
		String eulaVersion = eula.getOptInVersion();
		try {
			if (store.createAppUser(store.isRegistered(), appKey, store.getLastCachedSubjectKey(), store.getLastCachedSubjectPassword(), eulaVersion)) {
				store.setRegistered(true);
				store.setLastCreateAppUserTime(System.currentTimeMillis());
				eula.confirm(eulaVersion);
			}
		} catch (IllegalStateException e) {
			AgentLog.error("PlacedAgent", "app user not created", e);
		}
	}

	private void requestPassiveUpdates() {
		PendingIntent intent = PendingIntent.getService(context, 0, new Intent(context, PassiveIntentService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			getLocationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, intent);
		} catch (SecurityException e) {
			AgentLog.error("PlacedAgent", "no permission for passive location updates", e);
		}
	}

	/**
	 * The SDK may run while the EULA is accepted, pending or confirmed.
	 */
	public boolean isAgentInitialized() {
		return EulaManager.isPendingIn(context) || EulaManager.isConfirmedIn(context);
	}

	/**
	 * When the client config was last loaded (wall clock ms), 0 when never or cleared.
	 */
	public long getLastConfigSyncTime() {
		return ClientConfig.getPrefs(context).getLong("pref_last_config_sync", 0);
	}

	/**
	 * The next start loads the client config again.
	 */
	public void clearConfigSyncTime() {
		ClientConfig.getPrefs(context).edit().remove("pref_last_config_sync").apply();
	}

	/**
	 * True without a cached geometry; with one, only when the last known fix lies inside it.
	 */
	public boolean isInGeometry() {
		TileGeometry geometry = ClientConfig.cachedGeometry;
		if (geometry == null) {
			return true;
		}
		Location last = null;
		LocationManager locationManager = getLocationManager();
		for (String provider : locationManager.getAllProviders()) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			} catch (SecurityException e) {
				AgentLog.error("PlacedAgent", "no permission for the last location from ", provider, e);
			}
		}
		return last != null && geometry.contains(last.getLatitude(), last.getLongitude());
	}

	public void logSystemEvent(String name, Map<String, String> attributes) {
		AgentStore store = AgentStore.getInstance(context);
		store.insertLocationEvent(EventLogger.createEvent(store, "system", name, attributes));
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	//-------------------- AgentSession Implementation --------------------//

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public SensorHandler getTaskDispatcher() {
		return taskDispatcher;
	}

	@Override
	public boolean hasActiveSession() {
		return sessionStart != 0;
	}

	@Override
	public void refreshSession() {
		lastActivityTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void endSession() {
		sessionStart = 0;
	}

	@Override
	public long getHfwTimeMs() {
		return ClientConfig.getHfwDurationMs();
	}

	@Override
	public long getHfwTimeCompleted(long now) {
		return hasActiveSession() ? Math.min(now - sessionStart, getHfwTimeMs()) : 0;
	}

	@Override
	public long getLastActivityTime() {
		return lastActivityTime;
	}
}
