package com.almeren.client.android;

import android.content.Context;
import android.location.Location;

/**
 * Hands each stored fix to the zone model: its zone, and with mall mode whether it is in a mall.
 */
class LocationReporter {

	/**
	 * Kept for the process, so its tile cache stays open between fixes.
	 */
	private static ZoneAndroidProvider provider;

	static synchronized void report(Context context, Location location) {
		if (!ClientConfig.useZoning) {
			return;
		}
		if (provider == null) {
			provider = new ZoneAndroidProvider(context);
		}
		provider.setLocation(LocationRecord.fromLocation(location, System.currentTimeMillis()));
		ZoneAnalyzer analyzer = new ZoneAnalyzer();
		analyzer.setProvider(provider);
		analyzer.determineZone(true);
		if (ClientConfig.mallModeEnabled) {
			analyzer.isInMall();
		}
	}
}
