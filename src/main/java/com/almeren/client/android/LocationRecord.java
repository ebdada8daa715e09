/*
 * Holds one location fix and serializes it to JSON, singly or as an array. A fix is built either
 * from an Android Location or from a row of the location table. Optional measurements are boxed,
 * so null means not reported.
 */
package com.almeren.client.android;

import android.database.Cursor;
import android.location.Location;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocationRecord implements Record {
  private String provider;
  private String source;
  private Double latitude;
  private Double longitude;
  private Float accuracy;
  private Double altitude;
  private Float bearing;
  private Float speed;
  private Long time;
  private Long elapsedTime;

  public LocationRecord() {

  }

  /**
   * Accuracy, altitude, bearing, speed and source stay null, so toJson leaves them out.
   */
  public LocationRecord(String provider, Long time, Double latitude, Double longitude) {
    this.provider = provider;
    this.latitude = latitude;
    this.longitude = longitude;
    this.time = time;
  }

  /**
   * Null fields are dropped by org.json's put, and elapsedTime is never written.
   */
  public JSONObject toJson() {
    JSONObject  j = new JSONObject();
    try {
      j.put("provider", getProvider());
      j.put("source", getSource());
      j.put("latitude", getLatitude());
      j.put("longitude", getLongitude());
      j.put("accuracy", getAccuracy());
      j.put("altitude", getAltitude());
      j.put("bearing", getBearing());
      j.put("speed", getSpeed());
      j.put("time", getTime());
    } catch (JSONException e) {
      AgentLog.error("LocationSdk", "Failed to create JSON String for Location", e);
    }
    return j;
  }

  /**
   * Keeps the list's order; records must be non-null.
   */
  public static JSONArray toJsonArray(List<LocationRecord> records) {
    JSONArray a = new JSONArray();
    for(LocationRecord rec : records) {
      a.put(rec.toJson());
    }
    return a;
  }

  /**
   * The cursor must already be on a row, and getColumnIndexOrThrow throws IllegalArgumentException
   * if a column is missing from the query.
   */
  public static LocationRecord fromCursor(Cursor cursor) {
    LocationRecord r = new LocationRecord();
    r.setProvider(cursor.getString(cursor.getColumnIndexOrThrow(LocationTable.PROVIDER)));
    // Nullable columns are checked first because the cursor getters don't signal NULL, so this
    // keeps such fields null instead of a number.
    if(!cursor.isNull(cursor.getColumnIndexOrThrow(LocationTable.SOURCE))) {
      r.setSource(cursor.getString(cursor.getColumnIndexOrThrow(LocationTable.SOURCE)));
    }
    // Latitude, longitude and time are NOT NULL in the table, so they are read without a check.
    r.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(LocationTable.LATITUDE)));
    r.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(LocationTable.LONGITUDE)));
    if(!cursor.isNull(cursor.getColumnIndexOrThrow(LocationTable.ALTITUDE))) {
      r.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow(LocationTable.ALTITUDE)));
    }
    if(!cursor.isNull(cursor.getColumnIndexOrThrow(LocationTable.ACCURACY))) {
      r.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(LocationTable.ACCURACY)));
    }
    if(!cursor.isNull(cursor.getColumnIndexOrThrow(LocationTable.BEARING))) {
      r.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow(LocationTable.BEARING)));
    }
    if(!cursor.isNull(cursor.getColumnIndexOrThrow(LocationTable.SPEED))) {
      r.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow(LocationTable.SPEED)));
    }
    // The table has no elapsed-time column, so elapsedTime stays null for records read here.
    r.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(LocationTable.TIME)));
    return r;
  }

  /**
   * Only values the Location reports through its has* methods are copied, and the rest stay null.
   */
  static public LocationRecord fromLocation(Location loc, long sysTime) {
    LocationRecord rec = new LocationRecord();
    if(loc.hasAccuracy()) {
      rec.setAccuracy(loc.getAccuracy());
    }
    if(loc.hasAltitude()) {
      rec.setAltitude(loc.getAltitude());
    }
    if(loc.hasBearing()) {
      rec.setBearing(loc.getBearing());
    }
    if(loc.hasSpeed()) {
      rec.setSpeed(loc.getSpeed());
    }
    rec.setLatitude(loc.getLatitude());
    rec.setLongitude(loc.getLongitude());
    rec.setProvider(loc.getProvider());
    // The Location's own getTime() goes into elapsedTime, while the caller's sysTime becomes time,
    // the value toJson writes.
    rec.setElapsedTime(loc.getTime());
    rec.setTime(sysTime);

    return rec;
  }

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public String getSource() { return source; }

  public void setSource(String source) {
    this.source = source;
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

  public Float getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(Float accuracy) {
    this.accuracy = accuracy;
  }

  public Double getAltitude() { return altitude; }

  public void setAltitude(Double altitude) {
    this.altitude = altitude;
  }

  public Float getBearing() { return bearing; }

  public void setBearing(Float bearing) {
    this.bearing = bearing;
  }

  public Float getSpeed() { return speed; }

  public void setSpeed(Float speed) {
    this.speed = speed;
  }

  public Long getTime() {
    return time;
  }

  public void setTime(Long time) {
    this.time = time;
  }

  public Long getElapsedTime() { return elapsedTime; }

  public void setElapsedTime(Long  elapsedTime) { this.elapsedTime = elapsedTime; }

  @Override
  public String toString() {
    // A null time prints as 0, e.g. "lat: 1.5 lng: 2.0 t: 0".
    return "lat: " + Double.toString(latitude) + " lng: " + Double.toString(longitude) + " t: " + Long.toString(time == null ? 0 : time);
  }
}
