package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZoneTest extends WithPanelServer {

    private SharedPreferences zonePrefs;

    @Before
    public void setUp() throws Exception {
        zonePrefs = host.context.getSharedPreferences("placed_zone_prefs", Context.MODE_PRIVATE);
        // The tile's centroid and mall box hold the fixes used below; the first two fixes lie
        // inside the box and the third lies north of it.
        write("tiles/tile_476N1223W.json", "{\"zones\": {\"centroids\": [[47.6062, -122.3321]]},"
                + " \"malls\": [{\"bbox\": [[47.60, -122.34], [47.61, -122.32]]}]}");
    }

    private int cachedTiles() {
        String[] files = new File(host.context.getFilesDir(), "p_zone").list((dir, name) -> name.startsWith("tile_"));
        return files == null ? 0 : files.length;
    }

    private boolean zoneIs(Zone zone) throws Exception {
        return host.await(() -> zone.name().equals(zonePrefs.getString("pref_last_zone", null)));
    }

    @Test
    public void fixesAreZonedByTheNearestCentroidAndMallsReported() throws Exception {
        assertTrue(host.registerConfirmed());
        // the service sets batchSize, which the zone model reads as its residential distance
        ClientConfig.batchSize = 500;

        host.fix(47.6062, -122.3321);
        assertTrue(zoneIs(Zone.COMMERCIAL));
        // the threshold is stored just after the zone
        assertTrue(host.await(() -> zonePrefs.getFloat("pref_zone_thresh", -1) == ClientConfig.maxLocationsPerRequest));
        // One fix caches its own tile and eight others.
        assertEquals(9, cachedTiles());
        // about 110 m on: past the commercial threshold, short of residential
        host.fix(47.6070, -122.3330);
        assertTrue(zoneIs(Zone.UNKNOWN));
        // 0.009 degrees of latitude north is about 1 km, past the 500 m residential distance.
        host.fix(47.6152, -122.3321);
        assertTrue(zoneIs(Zone.RESIDENTIAL));

        assertTrue(syncNow());
        String events = server.batches().toString();
        assertTrue(events.contains("{\"name\":\"zone\",\"value\":\"RESIDENTIAL\"}"));
        // The mall results come from fixes inside the box (true) and north of it (false).
        assertTrue(events.contains("{\"name\":\"result\",\"value\":\"true\"}"));
        assertTrue(events.contains("{\"name\":\"result\",\"value\":\"false\"}"));
    }

    @Test
    public void truncatedTileIsNotCachedAndLoadsOnTheNextFix() throws Exception {
        // Cut-off JSON fails to parse, so this tile is not cached and the other eight are.
        write("tiles/tile_476N1223W.json", "{\"zones\": {\"centroids\": [[47.6062, -122.33");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.6062);
        location.setLongitude(-122.3321);
        LocationReporter.report(host.context, new Location(location));
        assertEquals(8, cachedTiles());

        // the server serves the whole tile again
        setUp();
        LocationReporter.report(host.context, new Location(location));
        assertEquals(9, cachedTiles());
        assertTrue(zoneIs(Zone.COMMERCIAL));
    }

    @Test
    public void unreachableTilesAreCachedEmptyAfterTheSixthFailure() {
        ClientConfig.tileUrl = "http://127.0.0.1:1/tiles/";
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.6062);
        location.setLongitude(-122.3321);
        // Each fix adds one failure to the tile's count. The loop ends at six failures or six
        // fixes.
        for (int fixes = 0; fixes < 6 && zonePrefs.getInt("fail_tile_476n1223w", 0) < 6; fixes++) {
            assertEquals(0, cachedTiles());
            LocationReporter.report(host.context, new Location(location));
        }
        // After the sixth failure all nine tiles are cached empty, so a further fix adds no
        // failure.
        assertEquals(9, cachedTiles());
        LocationReporter.report(host.context, new Location(location));
        assertEquals(6, zonePrefs.getInt("fail_tile_476n1223w", 0));
    }
}
