package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Builds the device description sent to the server.
 */
class DeviceInfoUtil {

	/**
	 * The identifier is the advertising id. Hardware ids (the Android id) go in as alternate
	 * identifiers unless device ids are restricted. Blocks on Play services: not for the main thread.
	 */
	static Device createDeviceInfo(Context context, boolean restrictDeviceIds) {
		Device device = new Device();
		device.setIdentifierType("advertising_id");
		device.setIdentifier(AdvertisingIdHelper.getAdvertisingId(context));
		device.setMake(Build.MANUFACTURER);
		device.setModel(Build.MODEL);
		device.setOsName("Android");
		device.setOsVersion(Build.VERSION.RELEASE);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			device.setCarrier(telephony.getNetworkOperatorName());
		}
		// With restricted ids, the Android id is never read, and only the advertising id is sent.
		if (!restrictDeviceIds) {
			device.addAttribute(new Attribute("android_id",
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		}
		return device;
	}

	/**
	 * Records the identifier the server now holds for this device, and when it was attached.
	 */
	static void applyIdentifiers(Context context, Device device) {
		// This is wall-clock time. getLastAttachTime returns 0 until the first successful attach.
		getPrefs(context).edit()
				.putString("identifier", device.getIdentifier())
				.putLong("attached", System.currentTimeMillis())
				.apply();
	}

	/**
	 * When the device was last attached, 0 when never.
	 */
	static long getLastAttachTime(Context context) {
		return getPrefs(context).getLong("attached", 0);
	}

	private static SharedPreferences getPrefs(Context context) {
		// This file is separate from AppPrefs, so clearing one leaves the other intact.
		return context.getSharedPreferences("placed_device", Context.MODE_PRIVATE);
	}
}
