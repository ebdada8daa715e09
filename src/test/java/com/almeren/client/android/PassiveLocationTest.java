package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassiveLocationTest extends WithPanelServer {

    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        locationManager = shadowOf((LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE));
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
        write("client_config.json", "{\"PL\": \"true\"}");
        assertTrue(host.registerConfirmed());
        // With PL set to true, registration registers exactly one passive PendingIntent.
        assertEquals(1, locationManager.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size());

        locationManager.simulateLocation(location(LocationManager.PASSIVE_PROVIDER));
        // The location manager delivers through that PendingIntent as a started service, whose
        // intent is then handled directly.
        Intent fromLocationManager = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        handle(fromLocationManager);
        // A fix under this extra key is stored with source passive-fused; one from the location
        // manager is stored as passive-lm.
        handle(new Intent().putExtra("com.google.android.location.LOCATION", location("fused")));

        assertEquals(1, host.rows(DatabaseAdapter.LOCATIONS, "source = ?", "passive-lm"));
        assertEquals(1, host.rows(DatabaseAdapter.LOCATIONS, "source = ?", "passive-fused"));
    }

    @Test
    public void passiveFixesAreDroppedWithoutPlOrAConfirmedEula() throws Exception {
        assertTrue(host.registerConfirmed());
        assertTrue(locationManager.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).isEmpty());
        // Without PL nothing is registered, and a delivered fix is dropped.
        handle(new Intent().putExtra("com.google.android.location.LOCATION", location("fused")));

        ClientConfig.passiveLocationEnabled = true;
        // PL is on but the EULA is rejected, so this fix is dropped as well.
        EulaManager.getInstance(host.context).reject();
        handle(new Intent().putExtra("com.google.android.location.LOCATION", location("fused")));
        assertEquals(0, passiveRows());
    }
}
