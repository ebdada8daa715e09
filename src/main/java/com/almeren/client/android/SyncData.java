package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SyncData implements Record {

	private String deviceIdentifier;
	private String batchKey;
	private Device device;
	private String eulaVersion;
	private String batteryModel;
	private List<LocationRecord> locations;
	private List<SensorReading> sensors;
	private List<Event> events;
	private List<PlaceQueryRecord> placeQueries;

	/**
	 * Returns null when there is no data to sync or the header fields could not be written.
	 */
	public String toJsonString() {
		// Stays true unless at least one non-empty list is written; the header fields alone never
		// count as data.
		boolean empty = true;
		final JSONObject json = new JSONObject();
		try {
			json.put("deviceIdentifier", deviceIdentifier);
			json.put("batchKey", batchKey);
			// A null device is stored as null, which org.json treats as removing the key.
			json.put("device", device == null ? null : device.toJson());
			json.put("eulaVersion", eulaVersion);
			json.put("batteryModel", batteryModel);
		} catch (final JSONException e) {
			AgentLog.error("PlacedAgent", "Failed to create JSON String for Sync", e);
			return null;
		}
		try {
			if (getLocations() != null && getLocations().size() > 0) {
				json.put("location", LocationRecord.toJsonArray(getLocations()));
				empty = false;
			}
			if (getSensors() != null && getSensors().size() > 0) {
				json.put("sensor", SensorReading.toJsonArray(getSensors()));
				empty = false;
			}
			if (getEvents() != null && getEvents().size() > 0) {
				json.put("event", Event.toJsonArray(getEvents()));
				empty = false;
			}
			if (getPlaceQueries() != null && getPlaceQueries().size() > 0) {
				json.put("placeQuery", PlaceQueryRecord.toJsonArray(getPlaceQueries()));
				empty = false;
			}
		} catch (final JSONException e) {
			// the partially built payload is still returned
			empty = false;
			AgentLog.error("PlacedAgent", "Failed to create JSON String for Sync", e);
		}
		return empty ? null : json.toString();
	}

	public void setDeviceIdentifier(final String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}

	public void setDevice(final Device device) {
		this.device = device;
	}

	public void setEulaVersion(String eulaVersion) {
		this.eulaVersion = eulaVersion;
	}

	public void setBatchKey(final String batchKey) {
		this.batchKey = batchKey;
	}

	public void setBatteryModel(String batteryModel) {
		this.batteryModel = batteryModel;
	}

	public List<LocationRecord> getLocations() {
		return locations;
	}

	/**
	 * Lists are created on first add, so getters return null until something is added.
	 */
	public void addLocation(final LocationRecord location) {
		if (locations == null) {
			locations = new ArrayList<>();
		}
		locations.add(location);
	}

	public List<SensorReading> getSensors() {
		return sensors;
	}

	public void addSensor(final SensorReading sensor) {
		if (sensors == null) {
			sensors = new ArrayList<>();
		}
		sensors.add(sensor);
	}

	public List<Event> getEvents() {
		return events;
	}

	public void addEvent(final Event event) {
		if (events == null) {
			events = new ArrayList<>();
		}
		events.add(event);
	}

	public List<PlaceQueryRecord> getPlaceQueries() {
		return placeQueries;
	}

	public void addPlaceQuery(final PlaceQueryRecord placeQuery) {
		if (placeQueries == null) {
			placeQueries = new ArrayList<>();
		}
		placeQueries.add(placeQuery);
	}
}
