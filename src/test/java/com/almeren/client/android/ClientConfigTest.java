package com.almeren.client.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest extends WithPanelServer {

    /**
     * A square of 0.2 degrees around the point, as a GeoJSON feature.
     */
    private static String square(double lat, double lng) {
        // GeoJSON puts longitude before latitude, and the ring ends on its first corner to close
        // it. Locale.US keeps the decimal separator a dot, which the JSON needs.
        return String.format(Locale.US, "{\"type\": \"Feature\", \"geometry\": {\"type\": \"Polygon\", \"coordinates\": "
                + "[[[%f, %f], [%f, %f], [%f, %f], [%f, %f], [%f, %f]]]}}",
                lng - .1, lat - .1, lng + .1, lat - .1, lng + .1, lat + .1, lng - .1, lat + .1, lng - .1, lat - .1);
    }

    private boolean inGeometryAt(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return PlacedAgent.getInstance(context, "testapp1").isInGeometry();
    }

    @Test
    public void serverSettingsApplyAndBadOnesAreSkipped() throws Exception {
        // NOPE is not a known key and S is not a number. Both are skipped while every other key
        // applies.
        write("client_config.json", "{\"HFW\": \"60000\", \"NOPE\": \"1\", \"S\": \"soon\", \"SAI\": \"true\","
                + " \"V\": \"900\", \"D\": \"3\", \"D_H\": \"4\", \"S_MAX\": \"600000\", \"ALA\": \"700\"}");
        assertTrue(host.registerConfirmed());

        assertEquals(60000L, ClientConfig.hfwDefaultMs);
        assertEquals(60000L, ClientConfig.getPrefs(context).getLong("pref_hfw", 0));
        assertTrue(ClientConfig.useActivity);
        // Because S could not be parsed, the scan interval keeps its default of five minutes.
        assertEquals(5 * 60 * 1000L, ClientConfig.scanIntervalMs);
        assertTrue(PlacedAgent.getInstance(context, "testapp1").getLastConfigSyncTime() > 0);

        // a new process loads them back
        Singletons.reset();
        // Only values stored at sync time can bring these fields back after the reset.
        ClientConfig.loadConfig(context);
        assertEquals(60000L, ClientConfig.hfwDefaultMs);
        assertEquals(900L, ClientConfig.searchRadiusM);
        assertEquals(3L, ClientConfig.dailyLimit);
        assertEquals(4L, ClientConfig.dailyHourlyLimit);
        assertEquals(600000L, ClientConfig.scanMaxMs);
        assertEquals(700L, ClientConfig.ambientLocationMs);
    }

    @Test
    public void geometryFilesDecideWhereTheAgentMayRun() throws Exception {
        String geo = "http://127.0.0.1:" + server.port() + "/geo/";
        write("geo/seattle.json", square(47.6, -122.3));
        write("geo/denver.json", square(39.7, -105.0));
        write("client_config.json", "{\"GEO\": \"" + geo + "seattle.json\"}");
        assertTrue(host.registerConfirmed());
        assertTrue(inGeometryAt(47.61, -122.33));
        // Denver lies outside the only square served so far.
        assertFalse(inGeometryAt(39.7, -105.0));

        // seattle.json is not modified (304): it comes from the cache, beside the new file
        write("client_config.json", "{\"GEO\": \"" + geo + "seattle.json," + geo + "denver.json\"}");
        assertTrue(ConfigLoader.loadClientConfig(context));
        assertTrue(inGeometryAt(39.7, -105.0));
        assertTrue(inGeometryAt(47.61, -122.33));

        write("client_config.json", "{\"GEO\": \"" + geo + "seattle.json," + geo + "missing.json\"}");
        // The load still succeeds overall.
        assertTrue(ConfigLoader.loadClientConfig(context));
        // One missing file drops the whole geometry, not just that file.
        assertNull(ClientConfig.cachedGeometry);
    }
}
