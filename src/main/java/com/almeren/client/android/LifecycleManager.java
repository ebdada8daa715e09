package com.almeren.client.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Runs the high frequency window: GPS and network fixes and sensors until the window's time has
 * passed, then activity recognition and the sleep callback.
 */
class LifecycleManager implements LocationListener {

	private static LifecycleManager instance;

	private final Context context;
	private final SensorHandler handler;
	private EventListener sleepCallback;
	private boolean windowOpen;

	private LifecycleManager(Context context, EventListener sleepCallback) {
		this.context = context;
		this.sleepCallback = sleepCallback;
		this.handler = new SensorHandler("LifecycleManager");
	}

	public static synchronized LifecycleManager getInstance(Context context, EventListener sleepCallback) {
		if (instance == null) {
			instance = new LifecycleManager(context, sleepCallback);
		}
		return instance;
	}

	public void setSleepCallback(EventListener sleepCallback) {
		this.sleepCallback = sleepCallback;
	}

	/**
	 * Opens the window for hfwMs; a window already open keeps running.
	 */
	public synchronized void start(long hfwMs) {
		if (windowOpen) {
			return;
		}
		windowOpen = true;
		LocationManager locationManager = getLocationManager();
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				if (locationManager.getAllProviders().contains(provider)) {
					locationManager.requestLocationUpdates(provider, ClientConfig.locationFixWaitMs, 0, this,
							handler.getHandler().getLooper());
				}
			} catch (SecurityException e) {
				AgentLog.error("LifecycleManager", "no permission for location updates from ", provider, e);
			}
		}
		SensorGatherer.getInstance(context).start(handler);
		handler.getHandler().postDelayed(endWindow, hfwMs);
	}

	public synchronized void stop() {
		if (!windowOpen) {
			return;
		}
		windowOpen = false;
		handler.getHandler().removeCallbacks(endWindow);
		getLocationManager().removeUpdates(this);
		SensorGatherer.getInstance(context).stop();
	}

	private final Runnable endWindow = new NamedRunnable("LifecycleManager end of window") {
		@Override
		public void run() {
			List<SensorReading> readings = SensorGatherer.getInstance(context).drainReadings();
			stop();
			if (ClientConfig.useActivity || ClientConfig.cellAwareEnabled) {
				ActivityRecognizer.classify(readings);
			}
			sleepCallback.onProgress(ClientConfig.scanIntervalMs);
		}
	};

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onLocationChanged(Location location) {
		AgentStore.getInstance(context).insertLocation(location, null);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
