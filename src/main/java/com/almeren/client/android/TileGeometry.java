package com.almeren.client.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The polygons of one or more GeoJSON files: the area the agent may run in.
 */
class TileGeometry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each polygon is a list of rings; each ring an array of [lng, lat] points as in GeoJSON.
     */
    private final ArrayList<ArrayList<double[][]>> polygons = new ArrayList<>();

    /**
     * Reads Polygon and MultiPolygon geometries, bare or inside Features and FeatureCollections.
     * Returns null when there is nothing to parse, a file is not GeoJSON, or no polygon is found.
     */
    public static TileGeometry parse(List<String> geojson) {
        if (geojson == null || geojson.isEmpty()) {
            return null;
        }
        TileGeometry geometry = new TileGeometry();
        try {
            for (String file : geojson) {
                geometry.add(new JSONObject(file));
            }
        } catch (JSONException e) {
            AgentLog.error("TileGeometry", "Error parsing geometry", e);
            return null;
        }
        return geometry.polygons.isEmpty() ? null : geometry;
    }

    private void add(JSONObject json) throws JSONException {
        String type = json.optString("type");
        if ("FeatureCollection".equals(type)) {
            JSONArray features = json.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                add(features.getJSONObject(i));
            }
        } else if ("Feature".equals(type)) {
            if (!json.isNull("geometry")) {
                add(json.getJSONObject("geometry"));
            }
        } else if ("Polygon".equals(type)) {
            addPolygon(json.getJSONArray("coordinates"));
        } else if ("MultiPolygon".equals(type)) {
            JSONArray multi = json.getJSONArray("coordinates");
            for (int i = 0; i < multi.length(); i++) {
                addPolygon(multi.getJSONArray(i));
            }
        }
    }

    private void addPolygon(JSONArray rings) throws JSONException {
        ArrayList<double[][]> polygon = new ArrayList<>();
        for (int r = 0; r < rings.length(); r++) {
            JSONArray ring = rings.getJSONArray(r);
            double[][] points = new double[ring.length()][];
            for (int p = 0; p < ring.length(); p++) {
                points[p] = new double[]{ring.getJSONArray(p).getDouble(0), ring.getJSONArray(p).getDouble(1)};
            }
            polygon.add(points);
        }
        polygons.add(polygon);
    }

    /**
     * True when the point lies inside a polygon's outer ring and outside its holes (even-odd rule
     * over all rings of the polygon).
     */
    public boolean contains(double lat, double lng) {
        for (List<double[][]> polygon : polygons) {
            boolean inside = false;
            for (double[][] ring : polygon) {
                for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                    if ((ring[i][1] > lat) != (ring[j][1] > lat)
                            && lng < (ring[j][0] - ring[i][0]) * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                        inside = !inside;
                    }
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }
}
