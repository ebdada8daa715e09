package com.almeren.client.android;

import android.net.wifi.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

class DomainWifi {

	private String ssid;
	private String bssid;
	private int strength;
	private boolean connected;

	public String getBssid() {
		return bssid;
	}

	public void setBssid(final String bssid) {
		this.bssid = bssid;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(final String ssid) {
		this.ssid = ssid;
	}

	public void setStrength(final int strength) {
		this.strength = strength;
	}

	public void setConnected(final boolean connected) {
		this.connected = connected;
	}

	/**
	 * A put failure is logged and the object built so far is returned, never null.
	 */
	public JSONObject toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put("ssid", ssid);
			json.put("bssid", bssid);
			json.put("strength", strength);
			json.put("connected", connected);
		} catch (final JSONException e) {
			AgentLog.error("DomainWifi", "Error converting domain wifi to json", e);
		}
		return json;
	}

	@Override
	public String toString() {
		return "{SSID: " + ssid + ", BSSID: " + bssid + ", CONNECTED: " + connected + "}";
	}

	/**
	 * Absent keys leave defaults: null strings, strength 0, connected false. A type error stops
	 * reading the remaining keys.
	 */
	public static DomainWifi fromJson(final JSONObject json) {
		final DomainWifi wifi = new DomainWifi();
		try {
			if (json.has("ssid")) {
				wifi.setSsid(json.getString("ssid"));
			}
			if (json.has("bssid")) {
				wifi.setBssid(json.getString("bssid"));
			}
			if (json.has("strength")) {
				wifi.setStrength(json.getInt("strength"));
			}
			if (json.has("connected")) {
				wifi.setConnected(json.getBoolean("connected"));
			}
		} catch (final JSONException e) {
			AgentLog.error("DomainWifi", "Error converting domain wifi from json", e);
		}
		return wifi;
	}

	/**
	 * connected is not set here and stays false; level is the scan signal strength.
	 */
	public static DomainWifi fromScanResult(final ScanResult result) {
		final DomainWifi wifi = new DomainWifi();
		wifi.setSsid(result.SSID);
		wifi.setBssid(result.BSSID);
		wifi.setStrength(result.level);
		return wifi;
	}

}
