package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.file.Files;

import panelserver.PanelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassiveLocationTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private PanelServer server;
    private Host host;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        server = PanelServer.start(0, data.getRoot());
        host = new Host(server);
        locationManager = shadowOf((LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Location location(String provider) {
        Location location = new Location(provider);
        location.setLatitude(47.61);
        location.setLongitude(-122.33);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void handle(Intent intent) {
        Robolectric.buildIntentService(PassiveIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private int passiveRows() {
        return host.rows(DatabaseAdapter.LOCATIONS, "source LIKE ?", "passive-%");
    }

    @Test
    public void passiveFixesAreStoredWithTheirSource() throws Exception {
        Files.write(new File(data.getRoot(), "client_config.json").toPath(), "{\"PL\": \"true\"}".getBytes());
        assertTrue(host.registerConfirmed());
        assertEquals(1, locationManager.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size());

        locationManager.simulateLocation(location(LocationManager.PASSIVE_PROVIDER));
        Intent fromLocationManager = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        handle(fromLocationManager);
        handle(new Intent().putExtra("com.google.android.location.LOCATION", location("fused")));

        assertEquals(1, host.rows(DatabaseAdapter.LOCATIONS, "source = ?", "passive-lm"));
        assertEquals(1, host.rows(DatabaseAdapter.LOCATIONS, "source = ?", "passive-fused"));
    }

    @Test
    public void passiveFixesAreDroppedWithoutPlOrAConfirmedEula() throws Exception {
        assertTrue(host.registerConfirmed());
        assertTrue(locationManager.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).isEmpty());
        handle(new Intent().putExtra("com.google.android.location.LOCATION", location("fused")));

        ClientConfig.passiveLocationEnabled = true;
        EulaManager.getInstance(host.context).reject();
        handle(new Intent().putExtra("com.google.android.location.LOCATION", location("fused")));
        assertEquals(0, passiveRows());
    }
}
