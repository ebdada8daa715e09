package com.almeren.client.android;

import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model classed used to encapsulate place information regarding location fix
 */
class PlaceQueryRecord implements Syncable {

	private Double latitude;

	private Double longitude;

	private List<Place> places;

	private List<Place> checkins;

	private Long time;

	private Long checkinTime;

	private Boolean offlineCheckin;
	
	private String sync;


	@Override
	public JSONObject toJson(){
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put("latitude", latitude);
			mJsonObject.put("longitude", longitude);
			mJsonObject.put("place", Place.toJsonArray(places));
			mJsonObject.put("checkin", Place.toJsonArray(checkins));
			mJsonObject.put("time", time);
			mJsonObject.put("checkinTime", checkinTime);
			mJsonObject.put("offlineCheckin", offlineCheckin);
		} catch (JSONException e) {
			AgentLog.error("PlacedAgent", "Failed to create JSON String for Place Query", e);
		}

		return mJsonObject;
	}
	
	public static PlaceQueryRecord fromJson(String placeQueryStr){
		PlaceQueryRecord placeQuery = new PlaceQueryRecord();
		try {
			JSONObject jsonObject = new JSONObject(placeQueryStr);
			JSONArray nameArray = jsonObject.names();
			for(int i=0; i<nameArray.length(); i++){
				String key = nameArray.getString(i);
				String value = jsonObject.getString(nameArray.getString(i));

				if(key.equals("latitude")){
					placeQuery.setLatitude(Double.valueOf(value));
				}
				if(key.equals("longitude")){
					placeQuery.setLongitude(Double.valueOf(value));
				}
				if(key.equals("place")){
					placeQuery.setPlaces(Place.fromJsonArray(value));
				}
				
				if(key.equals("checkin")){
					placeQuery.setCheckins(Place.fromJsonArray(value));
				}
				if(key.equals("time")){
					placeQuery.setTime(Long.valueOf(value));
				}
				if(key.equals("checkinTime")){
					placeQuery.setCheckinTime(Long.valueOf(value));
				}
				if(key.equals("offlineCheckin")){
					placeQuery.setOfflineCheckin(Boolean.valueOf(value));
				}
			}

		} catch (JSONException e) {
			AgentLog.error("PlacedAgent", "Failed to create Place Query model from JSON", e);
		}
		return placeQuery;
	}
	
	/**
	 * Utility method to convert the list of PlaceQueryRecord objects into json
	 * array.
	 * 
	 * @param reads List of {@link PlaceQueryRecord}
	 * @return JSONArray
	 */
	public static JSONArray toJsonArray(List<PlaceQueryRecord> reads){
		JSONArray readArray = new JSONArray();
		for(PlaceQueryRecord read : reads){
			readArray.put(read.toJson());
		}
		return readArray;
	}
	
	public static PlaceQueryRecord fromCursor(Cursor cursor){
		PlaceQueryRecord read = PlaceQueryRecord.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("data")));
		read.setSync(cursor.getString(cursor.getColumnIndexOrThrow("sync")));
		return read;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public void setPlaces(List<Place> places) {
		this.places = places;
	}

	public void setCheckins(List<Place> checkins) {
		this.checkins = checkins;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public void setCheckinTime(Long checkinTime) {
		this.checkinTime = checkinTime;
	}

	public void setOfflineCheckin(Boolean offlineCheckin) {
		this.offlineCheckin = offlineCheckin;
	}
}
