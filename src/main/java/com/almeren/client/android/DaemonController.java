/*
 * Starts and stops a session's background work: one shared controller (from getInstance) runs a
 * sync, starts the lifecycle manager and alarms, and schedules repeating sync and activity-monitor
 * timers, while stop cancels those timers and runs a final sync. The static running flag, set and
 * cleared in finally blocks, makes repeated start or stop calls return early. Timer tasks never do
 * work on the timer thread; each posts a NamedRunnable to the session's task dispatcher. As an
 * EventListener, onProgress stops the work asynchronously and arms a one-shot timer that calls
 * start again after the requested sleep.
 */
package com.almeren.client.android;

import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

class DaemonController implements EventListener {
	/**
	 * Set in start's finally and cleared in stop's finally; start returns early while it is true
	 * and stop returns early while it is false, so timers and syncs are not scheduled twice.
	 */
	private static boolean running;
	private static SyncDaemon syncDaemon;

	private Timer daemonTimer;
	private Timer sleepTimer;
	private Context context;

	private AgentSession session;
	/**
	 * Defaults to this controller in startLifecycle when setSleepCallback has not been called
	 * first, and is handed to the LifecycleManager when it is created.
	 */
	private static EventListener sleepCallback;

	private LifecycleManager lifecycleManager;	// helper for life cycle management
	
	private SensorHandler taskDispatcher;

	static {
		running = false;
	}

	private DaemonController(Context context, AgentSession session) {
		this.context = context;
		this.session = session;
		this.taskDispatcher = this.session.getTaskDispatcher();
		
		// Load configs early!
		ClientConfig.loadConfig(this.context);
		// initialize the EventLogger early
		EventLogger.getInstance(this.session);
		EventLogger.setEnabled(ClientConfig.logModelEnabled);
	}

	// Singleton
	private static DaemonController instance;

	/**
	 * Only the first call constructs; later calls return that instance and ignore their arguments.
	 */
	public static synchronized DaemonController getInstance(Context context,
			AgentSession session) {
		
		if (instance == null) {
			instance = new DaemonController(context, session);
		}
		return instance;
	}

	public void start() {
		EventLogger.logEvent("daemon_controller", "start");

		if (!session.hasActiveSession()) {
			EventLogger.logEvent("daemon_controller", "no verified active session");
			
			AgentLog.warn("PlacedAgent", "attempted to start daemon controlled outside active session. stopping and returning.");
			// sleepCallback is still null if start runs before startLifecycle or setSleepCallback.
			if (sleepCallback != null) {
				sleepCallback.onFinished();
			}
			stop(false);
			return;
		}

		AgentLog.logInfo("DaemonController Start(): current config params");
		ConfigLoader.logConfigParams();

		// Runs before the running check, so the session is refreshed even when start then returns
		// because work is already running.
		session.refreshSession();

		if (running) {
			EventLogger.logEvent("daemon_controller", "already active, returning");
			AgentLog.warn("PlacedAgent",
					"attempting to start daemons. daemons are already running");
			return;
		}
	
		try {
			syncDaemon = SyncDaemon.getInstance(context, session);
			syncDaemon.syncDataAsync();

			EventLogger.logEvent("daemon_controller", "starting lifecycle");
			startLifecycle();

			
			// When forceUpload is set, no periodic timers are created. Otherwise SyncTask first
			// fires after locationTimeoutMs and then repeats every sampleIntervalMs; for example
			// 30000 and 60000 give runs at 30 s, 90 s and 150 s.
			if (!ClientConfig.forceUpload) {
				daemonTimer = new Timer();
				daemonTimer.schedule(new SyncTask(), 
						ClientConfig.locationTimeoutMs,
						ClientConfig.sampleIntervalMs);

				if (ClientConfig.sensorSyncEnabled) {
					daemonTimer.schedule(new ActivityMonitorTask(), 
							ClientConfig.wifiTimeoutMs, 
							ClientConfig.wifiScanTimeoutMs);
				}
			}

		} finally {
			// mark as running even if startup threw
			running = true;
		}
	}

	public void stop(boolean forceSync) {
		/*
		 * If we have a lifecycle manager we need to stop it before exiting the rest of the stop method
		 */
		
		if (lifecycleManager != null) {
			// Runs before the running check, so the lifecycle manager is stopped even when the
			// daemons are already stopped.
			lifecycleManager.stop();
		}
		if (!running) {
			EventLogger.logEvent("daemon_controller", "not stopping, already stopped");
			AgentLog.warn("PlacedAgent", "Daemons are already stopped.");
			return;
		}
		
		try {
			if (daemonTimer != null) {
				// A cancelled Timer cannot be scheduled again, which is why start creates a new
				// Timer each time.
				daemonTimer.cancel();
				daemonTimer.purge();
			}

			// true only queues a sync and returns at once; false blocks until syncData finishes.
			if (forceSync) {
				EventLogger.logEvent("daemon_controller", "started asynchronous sync");
				AgentLog.verbose("DaemonController","started asynchronous sync call");
				syncDaemon.syncDataAsync();
				EventLogger.logEvent("daemon_controller", "finished asynchronous sync call");
				AgentLog.verbose("DaemonController",
						"finished asynchronous sync call");
			} else {
				EventLogger.logEvent("daemon_controller", "started synchronous sync");
				AgentLog.verbose("DaemonController","started synchronous sync");
				syncDaemon.syncData(ClientConfig.wifiEnabled);
				EventLogger.logEvent("daemon_controller", "finished synchronous sync");
				AgentLog.verbose("DaemonController","finished synchronous sync");
			}
			
		} finally {
			running = false;
		}
	}
	
	// set a sleep callback and inform the lifecycle controller to set its sleep callback as well
	public void setSleepCallback(EventListener callback) {
		DaemonController.sleepCallback = callback;
		if (null != lifecycleManager) {
			lifecycleManager.setSleepCallback(callback);
		}
	};

	/**
	 * Fires once on the sleep timer's thread and posts start to the dispatcher, so the restart
	 * runs on the dispatcher thread.
	 */
	private class SleepTimerTask extends TimerTask {
		@Override
		public void run() {
			AgentLog.debug("PlacedAgent",
					"timer task fired, coming alive after millis ",
					ClientConfig.scanIntervalMs);

			taskDispatcher.post(new NamedRunnable("SleepTimerTask -> DaemonController.Start()") { 
				@Override
				public void run() {
					DaemonController.this.start();
				}
			});
		}
	}

	private class SyncTask extends TimerTask {
		@Override
		public void run() {
			AgentLog.debug("PlacedAgent", "starting sync task");
			taskDispatcher.post(new NamedRunnable("SyncTask (Timer Task) -> syncDaemon.syncDataAsync()") {						
				@Override
				public void run() {
					syncDaemon.syncDataAsync();			
				}
			});
		}
	}

	private class ActivityMonitorTask extends TimerTask {

		@Override
		public void run() {

			if (ClientConfig.loggingEnabled) {
				AgentLog.debug("PlacedAgent", "starting detect inactivity task");
			}
			
			taskDispatcher.post(new NamedRunnable("ActivityMonitorTask.run()") {						
				@Override
				public void run() {
					// Measures how long the session's high-frequency window has run so far, using
					// the elapsed-realtime clock.
					final long duration = session
							.getHfwTimeCompleted(SystemClock.elapsedRealtime());
					AgentLog.debug("PlacedAgent",
							"ActivityMonitor: hfw time completed ", duration);
					/*
					 * Once more than 25 seconds of high frequency have passed,
					 * switch to the 30 second setting and restart the daemons.
					 */
					if (ClientConfig.locationFixWaitMs != 30000
							&& duration > 25000) {
						AgentLog.debug("PlacedAgent",
								"ActivityMonitor: HFW crossover from ",
								ClientConfig.locationFixWaitMs
										+ " to LF 30000");
						// Once this is 30000, the check above is false, so the crossover and
						// restart happen only once until the value is changed elsewhere.
						ClientConfig.locationFixWaitMs = 30000;
						DaemonController.this.stop(true);
						DaemonController.this.start();
					}

					// For example, if getHfwDurationMs returns 300000 and the last activity was
					// 310000 ms ago, the session ends and the daemons stop with a synchronous
					// sync.
					final long elapsedMs = (SystemClock.elapsedRealtime() - session
							.getLastActivityTime());
					AgentLog.debug("PlacedAgent",
							"time since last activity is ", elapsedMs);
					if (elapsedMs > ClientConfig.getHfwDurationMs()) { // inactive longer than the HFW duration
						if (ClientConfig.loggingEnabled) {
							AgentLog.debug("PlacedAgent",
									"detected inactivity. ending current session");
						}
						session.endSession();
						instance.stop(false);			
					}
				}
			});
		}
	}
	
	//-------------------- EventListener Implementation --------------------//

	@Override
	public void onFinished() {
	}

	@Override
	public void onProgress(long sleepMs) {
		AgentLog.logInfo("sleep called on daemon controller");
		// Queues stop(true) and then replaces any pending sleep timer, so only the most recent
		// sleepMs decides when start runs again.
		taskDispatcher.post(new NamedRunnable(String.format(Locale.US, "DaemonController.sleep(%d) -> Stop(true)", sleepMs)) {						
			@Override
			public void run() {
				// without the async flag we block the entire thread
				DaemonController.this.stop(true); 
			}
		});
		
		try {		
			if (null != sleepTimer) {
				sleepTimer.purge();
				sleepTimer.cancel();
			}
		} catch (Exception e) {
			AgentLog.logError("unable to cancel sleep timer", e);
		}
		
		sleepTimer = new Timer();
		// A one-shot schedule: SleepTimerTask runs once, sleepMs after this call.
		sleepTimer.schedule(new SleepTimerTask(), sleepMs);
	}

	/**
	 * Called to start up the life cycle management
	 */
	private void startLifecycle() {
				
		// Created only once; a callback set later reaches it through setSleepCallback.
		if (lifecycleManager == null) { // If we don't have a Lifecycle Manager create one
			/*
			 * If the Sleep Callback is null set the DaemonController as the
			 * callback
			 */
			if (sleepCallback == null) {
				EventLogger.logEvent("daemon_controller", "sleep callback not set");
				// Makes this controller receive sleep requests through onProgress.
				sleepCallback = this;
			}

			lifecycleManager = LifecycleManager.getInstance(context,
					sleepCallback);
		}
		AgentLog.verbose("DaemonController","String LifecycleManager with HFW Time: ", session.getHfwTimeMs());
		lifecycleManager.start(session.getHfwTimeMs());
        
		// Resets existing alarms before scheduling, so repeated starts do not stack alarms.
		AlarmScheduler.resetAlarms(context, session);
		AlarmScheduler.scheduleAlarms(context, session);
		
		EventLogger.logEvent("daemon_controller", "started life cycle manager");
	}
}
