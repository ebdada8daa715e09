package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Distances between locations, and locations kept in preferences.
 */
class LocationStats {

    /**
     * Distance in metres along the earth's surface.
     */
    public static double distanceBetween(LocationRecord a, LocationRecord b) {
        float[] results = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), results);
        return results[0];
    }

    /**
     * Length of the straight chord between two points on a unit sphere: it grows with the surface
     * distance, so it ranks points by nearness without the cost of the full formula.
     */
    public static double chordDistance(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double dx = Math.cos(phi2) * Math.cos(dLng) - Math.cos(phi1);
        double dy = Math.cos(phi2) * Math.sin(dLng);
        double dz = Math.sin(phi2) - Math.sin(phi1);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Stores the location's JSON under key; a null location removes the key.
     */
    public static void saveLocation(Context context, String prefsName, String key, LocationRecord location) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        if (location == null) {
            editor.remove(key);
        } else {
            editor.putString(key, location.toJson().toString());
        }
        editor.commit();
    }

    /**
     * Returns null when nothing, or nothing readable, is stored under key.
     */
    public static LocationRecord loadLocation(Context context, String prefsName, String key) {
        String stored = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            LocationRecord location = new LocationRecord();
            location.setLatitude(json.getDouble("latitude"));
            location.setLongitude(json.getDouble("longitude"));
            if (json.has("time")) {
                location.setTime(json.getLong("time"));
            }
            return location;
        } catch (JSONException e) {
            AgentLog.error("LocationStats", "Failed to read stored location", e);
            return null;
        }
    }
}
