package com.almeren.client.android.persistent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.almeren.client.android.PlacedAgent;

public class PlacedService extends Service {
	//Acquire a WakeLock in order to deliver locations.

	private PlacedAgent agent;
	private LocationProvider locationListener;
	private long startTime;
	/**
	 * 65 * 60 * 1000 = 3,900,000 ms.
	 */
	private static final long MAX_SERVICE_RUN_TIME = 3900000; // 65 minutes

	private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startTime is set in startAgent, which onCreate runs before the first onStartCommand, so
		// the first elapsed value is small.
		long serviceRunTime = SystemClock.elapsedRealtime() - startTime;
		if(serviceRunTime > MAX_SERVICE_RUN_TIME ){
			// Restart the agent after the service has run too long.
			PlacedLog.logDebugPair("PlacedService", "Service has been alive for too long: ", serviceRunTime);
			if(agent != null){
				agent.stop();
			}

			// Forcing the start makes start() run even if the agent already reports ready.
			startAgent(true);

		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The wake lock is taken before the agent starts. It is released in onDestroy, after the
		// agent stops.
		acquireWakeLock();
		startAgent(false);
		PlacedLog.logDebug("PlacedService", "created service");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(agent != null){
			agent.stop();
		}
		releaseWakeLock();
		PlacedLog.logDebug("PlacedService", "destroyed service");
	}
	
	private void startAgent(boolean forceStart){
		startTime = SystemClock.elapsedRealtime();
		String appKey = AppKeyStore.getAppKey(this);
		if (appKey==null) {
			Log.w("PlacedAgent", "No app key, can't start service");
			// The agent stays null here, which is why stop() calls are null-checked.
			stopSelf();

		} else {
			agent = PlacedAgent.getInstance(this, appKey);
			//configure agent
			agent.setConfigRefreshInterval(1000 * 60 * 60 * 24);
			agent.setMaxRetries(1000 * 60 * 3);
			agent.setUploadInterval(1000 * 60 * 60 * 3); //every 3 hours
			agent.setBatchSize(1000 * 60 * 2);
			agent.setSessionTimeout(1000 * 60 * 10); //idle timeout, 10 minutes
			agent.setLoggingEnabled(false);
			agent.setLocationEnabled(false);
			agent.setWifiEnabled(false);

			//agent logs location updates
			locationListener = LocationProvider.getInstance(this);
			agent.setSleepCallback(locationListener);

			//start it up
            if (forceStart || !agent.isReady()) {
                agent.start();
            } else {
                PlacedLog.logDebug("PlacedService", "Agent already started");
            }
		}
	}

	/**
	 * Acquires a wake lock so that the service runs to completion.
	 */
	private void acquireWakeLock() {
		final String tag = PlacedService.class.getSimpleName();

		try {
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

			if (powerManager == null) {
				PlacedLog.logDebug(tag, "TrackingService: Power manager not found!");
				return;
			}

			// Reuses an existing lock. Wake locks are reference-counted by default, so the isHeld
			// check below prevents a second acquire that would need a second release.
			if(wakeLock == null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);

				if(wakeLock == null) {
					PlacedLog.logDebug(tag, "TrackingService: Could not create wake lock (null).");
					return;
				}
			}

			if(!wakeLock.isHeld()) {
				wakeLock.acquire();

				if(!wakeLock.isHeld()) {
					PlacedLog.logDebug(tag, "TrackingService: Could not acquire wake lock.");
					return;
				}
			}
		}
		catch(RuntimeException ex) {
			PlacedLog.logErrorPair(tag, "TrackingService: Caught unexpected exception: ", ex.getMessage(), ex);
		}
	}

	/**
	 * Releases the wake lock
	 */
	private void releaseWakeLock() {
		if((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
			// Cleared so the next acquireWakeLock creates a new lock.
			wakeLock = null;
		}
	}
}
