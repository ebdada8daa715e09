package com.almeren.client.android;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

public class PassiveIntentService extends IntentService {

	private static final String TAG = PassiveIntentService.class.getSimpleName();

	/**
	 * IntentService handles each intent on a worker thread, one at a time, and stops itself when
	 * the queue is empty.
	 */
	public PassiveIntentService() {
		super("PassiveIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The config flag and the opt-in check both run before the null intent check, so a
		// disabled or non-confirmed state logs its own reason even for a null intent.
		if (!ClientConfig.passiveLocationEnabled) {
			AgentLog.verbose(TAG, "passive disabled, dropping intent");
			return;
		}
		// Only the ACCEPTED_CONFIRMED status lets locations through; an accepted but unconfirmed
		// EULA still drops them.
		if (!EulaManager.isConfirmedIn(this)) {
			AgentLog.verbose(TAG, "user not opted-in, dropping intent");
			return;
		}
		AgentLog.verbose(TAG, "got passive intent");
		if (intent == null) {
			return;
		}

		// try to get location from GoogleMaps API
		Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
		// The fused extra wins when both are present; the source tag passed to insertLocation
		// records which path supplied the fix.
		if (location != null) {
			AgentLog.verbose(TAG, "GoogleMaps passive location: " + Double.toString(location.getLatitude()) + ", "
					+ Double.toString(location.getLongitude()));
			AgentStore.getInstance(getApplicationContext()).insertLocation(location, "passive-fused");
		} else {
			// try to get from LocationManager API
			if (intent.getExtras() == null || !intent.getExtras().containsKey("location")) {
				return;
			}
			location = (Location) intent.getExtras().get("location");
			if (location != null) {
				AgentLog.verbose(TAG, "LocationManager passive location: " + Double.toString(location.getLatitude()) + ", "
						+ Double.toString(location.getLongitude()));
				AgentStore.getInstance(getApplicationContext()).insertLocation(location, "passive-lm");
			} else {
				AgentLog.verbose(TAG, "Null passive location received");
			}
		}
	}

}
