package com.almeren.client.android;

import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model class used to encapsulate sensor information
 */
class SensorReading implements Syncable{

    /**
     * values, timestamp and accuracy are not written by toJson or read by fromCursor. Only type,
     * time and attributes are persisted and serialized.
     */
    private float values[];
    private long timestamp;
    private int accuracy;

    /**
     *
     * Name of the sensor
     */
    String type;

    /**
     *
     * Timestamp sensor event was received
     */
    Long time;

    /**
     *
     * Attributes of the sensor reading.
     */
    List<Attribute> attributes;


    /**
     * Creates empty SensorReading
     */
    public SensorReading() {
        super();

    }

    /**
     * Converts SensorReading object into a JSONObject
     * @return JSONObject containing sensor information
     */
    @Override
    public JSONObject toJson(){
        JSONObject mJsonObject = new JSONObject();
        try {
            // A null time removes the key instead of writing null.
            mJsonObject.put("time", time);
            mJsonObject.put("type", type);
            // The key is "attribute", the same name as the cursor column read in fromCursor.
            mJsonObject.put("attribute", getAttributesArray());
        } catch (JSONException e) {
            AgentLog.error("PlacedAgent", "Failed to create JSON String for Sensor", e);
        }

        return mJsonObject;
    }

    /**
     * Instantiates sensor reading from database cursor
     * @param cursor Database cursor referencing sensor information
     * @return Sensor reading object
     */
    public static SensorReading fromCursor(Cursor cursor){
        SensorReading read = new SensorReading();
        // The cursor must already be on a row. A missing column throws IllegalArgumentException.
        read.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
        read.setAttributesJson(cursor.getString(cursor.getColumnIndexOrThrow("attribute")));
        read.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
        return read;
    }

    /**
     * Utility method to convert the list of Sensor objects into json array.
     *
     * @param reads List of {@link com.almeren.client.android.SensorReading}
     * @return JSONArray
     */
    public static JSONArray toJsonArray(List<SensorReading> reads){
        // reads must not be null. An empty list gives an empty array, unlike Place.toJsonArray,
        // which returns null.
        JSONArray readArray = new JSONArray();
        for(SensorReading read : reads){
            readArray.put(read.toJson());
        }
        return readArray;
    }

    public void setAccuracy(int accuracy){
        this.accuracy=accuracy;
    }

    public int getAccuracy(){
        return this.accuracy;
    }

    public void setTimestamp(long ts){
        this.timestamp=ts;
    }

    public void setValues(float[] values){
        // The array is copied here, so later changes to the caller's array do not affect this
        // reading. getValues returns the internal array itself. A null argument throws
        // NullPointerException.
        this.values = values.clone();
    }

    public float[] getValues(){
        return this.values;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }


    public String getAttributesJson(){
        return Attribute.toJsonString(getAttributes());
    }

    public void setAttributesJson(String attrStr){
        setAttributes(Attribute.fromJsonString(attrStr));
    }

    public JSONArray getAttributesArray(){
        return Attribute.toJsonArray(getAttributes());
    }
}
