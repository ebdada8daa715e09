package com.almeren.client.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model classed used to encapsulate information about a POI
 */
class Place {

    /**
     * Shared empty instance of Place class
     */
	static final Place INSTANCE = new Place();

	private String provider;
	
	private String identifier;
	
	private Double latitude;
	
	private Double longitude;
	
	private String name;
	
	private String category;
	
	private String street;
	
	private String city;
	
	private String state;
	
	private String zip;
	
	private String stableId;

	public Place() {
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getStableId() {
		return stableId;
	}

	public void setStableId(String stableId) {
		this.stableId = stableId;
	}

	/**
	 * Converts a list of nearby places into JSON array
	 * @param places List reference
	 * @return JSON array containing places, or null if the list is null or empty
	 */
	public static JSONArray toJsonArray(List<Place> places){
		// Stays null for a null or empty list, so callers must handle null rather than an empty
		// array.
		JSONArray jsonArray = null;
		if(places!=null && places.size()>0){
			jsonArray = new JSONArray();
			for(Place place : places){
				// A JSONException drops only the current place; the others are still added to the
				// array.
				try {
					JSONObject jsonObject = new JSONObject();
					// JSONObject.put with a null value removes the key, so unset fields are left
					// out of the object instead of being written as null.
					jsonObject.put("provider", place.getProvider());
					jsonObject.put("identifier", place.getIdentifier());
					jsonObject.put("latitude", place.getLatitude());
					jsonObject.put("longitude", place.getLongitude());
					jsonObject.put("name", place.getName());
					jsonObject.put("category", place.getCategory());
					jsonObject.put("street", place.getStreet());
					jsonObject.put("city", place.getCity());
					jsonObject.put("state", place.getState());
					jsonObject.put("zip", place.getZip());
					jsonObject.put("stableId", place.getStableId());
					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					AgentLog.error("PlacedAgent", "Error creating Places JSON.", e);
				}
			}
		}
		return jsonArray;
	}
	
	/**
	 * Converts from JSON array string to list of Places
	 * @param placeStr JSON array string
	 * @return List of places
	 */
	public static List<Place> fromJsonArray(String placeStr){
		// Never returns null. A null or empty string gives an empty list, and a parse error keeps
		// the places added before the failing element.
		List<Place> places = new ArrayList<Place>();
		if(!TextUtils.isEmpty(placeStr)){
			try {
				JSONArray jsonArray = new JSONArray(placeStr);
				for(int i=0; i<jsonArray.length(); i++ ){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					JSONArray nameArray = jsonObject.names();
					Place place = new Place();
					
					for(int j=0; j<nameArray.length(); j++){
						String key = nameArray.getString(j);
						// getString returns numbers in string form, so a numeric latitude or
						// longitude written by toJsonArray parses back through Double.valueOf.
						String value = jsonObject.getString(nameArray.getString(j));
						
						// Keys that match none of these names are ignored.
						if(key.equals("provider")){
							place.setProvider(value);
						}
						if(key.equals("identifier")){
							place.setIdentifier(value);
						}
						if(key.equals("latitude")){
							place.setLatitude(Double.valueOf(value));
						}
						if(key.equals("longitude")){
							place.setLongitude(Double.valueOf(value));
						}
						if(key.equals("name")){
							place.setName(value);
						}
						if(key.equals("category")){
							place.setCategory(value);
						}
						if(key.equals("street")){
							place.setStreet(value);
						}
						if(key.equals("city")){
							place.setCity(value);
						}
						if(key.equals("state")){
							place.setState(value);
						}
						if(key.equals("zip")){
							place.setZip(value);
						}
						if(key.equals("stableId")){
							place.setStableId(value);
						}

					}
					
					places.add(place);
				}
			} catch (JSONException e) {
				AgentLog.error("PlacedAgent", "Error Parsing JSON to Places.", e);
			}
		}
		return places;
	}

}
