package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaceQuery implements Record {

	private String label;
	private Double latitude;
	private Double longitude;

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(final Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(final Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Parses ClientConfig.signaturePayload, an array of objects with "lb", "la" and "ln" keys; a
	 * blank payload gives an empty list.
	 */
	public static List<PlaceQuery> fromJsonArray() {
		final List<PlaceQuery> placeQueries = new ArrayList<>();
		if (!StringUtil.isBlank(ClientConfig.signaturePayload)) {
			try {
				final JSONArray jsonArray = new JSONArray(ClientConfig.signaturePayload);
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject json = jsonArray.getJSONObject(i);
					final PlaceQuery placeQuery = new PlaceQuery();
					placeQuery.setLabel(json.getString("lb"));
					placeQuery.setLatitude(json.getDouble("la"));
					placeQuery.setLongitude(json.getDouble("ln"));
					placeQueries.add(placeQuery);
				}
			} catch (final JSONException e) {
				AgentLog.error("PlacedAgent", "error parsing JSON", e);
			}
		}
		return placeQueries;
	}

}
