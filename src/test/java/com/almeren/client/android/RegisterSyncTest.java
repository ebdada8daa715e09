package com.almeren.client.android;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterSyncTest extends WithPanelServer {

    private void registerAndCollect() throws Exception {
        assertTrue(host.registerConfirmed());
        host.fix(47.6062, -122.3321);
        host.fix(47.6070, -122.3330);
        // Each fix waits for a listener, so both rows come from the two fixes.
        assertTrue(host.await(() -> host.rows(DatabaseAdapter.LOCATIONS, null) == 2));
    }

    @Test
    public void registerCollectsFixesAndSleepSyncsThem() throws Exception {
        registerAndCollect();
        assertEquals(1, server.subjects().size());

        // Ending the window puts the service to sleep, and going to sleep runs the sync.
        host.advanceClock(ClientConfig.getHfwDurationMs());
        assertTrue(host.await(() -> server.count("location") == 2));
        JsonObject batch = server.batches().get(server.batches().size() - 1);
        assertEquals(2, batch.getAsJsonArray("location").size());
        // the fixes had no altitude, and none is sent
        assertFalse(batch.getAsJsonArray("location").get(0).getAsJsonObject().has("altitude"));
        assertTrue(batch.getAsJsonArray("sensor").size() > 0);
        assertTrue(batch.getAsJsonArray("event").size() > 0);
        // the rows are marked once the server has answered
        assertTrue(host.await(() -> host.rows(DatabaseAdapter.LOCATIONS, "sync IS NULL") == 0));
        assertFalse(host.isServiceRunning());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.context.getSystemService(Context.ALARM_SERVICE));
        // A repeating alarm at the scan interval wakes the agent for the next window.
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.interval == ClientConfig.scanIntervalMs));
    }

    @Test
    public void subjectPasswordIsTheWholeSha256Hex() {
        AgentStore store = AgentStore.getInstance(host.context);
        store.setLastCachedSubjectKey("subject-2");
        // The expected value is 64 hex digits, which covers all 32 bytes of the SHA-256 digest.
        assertEquals("0d2521f186173cf9d2c0d82ba251fc50d28255c1470f9a4f77005d137e2c6b47", store.getLastCachedSubjectPassword());
    }

    @Test
    public void daemonsStartedOutsideASessionStopQuietly() {
        // no sleep callback was set yet
        DaemonController.getInstance(host.context, PlacedAgent.getInstance(host.context, "testapp1")).start();
        LocationManager locationManager = (LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void expiredAccessTokenIsRenewed() throws Exception {
        registerAndCollect();
        server.expireAccessTokens();
        assertTrue(syncNow());
        assertEquals(2, server.count("location"));
    }

    @Test
    public void failedSyncKeepsRowsForTheNext() throws Exception {
        registerAndCollect();
        String panelistUrl = ClientConfig.panelistUrl;
        // Port 1 refuses the connection, giving a network failure; a server error follows. Neither
        // may mark rows as synced.
        ClientConfig.panelistUrl = "http://127.0.0.1:1/api/v2";
        assertFalse(syncNow());
        ClientConfig.panelistUrl = panelistUrl;
        server.failWith(500);
        assertFalse(syncNow());
        assertEquals(2, host.rows(DatabaseAdapter.LOCATIONS, "sync IS NULL"));

        // A status of 0 lets the server answer normally again.
        server.failWith(0);
        assertTrue(syncNow());
        assertEquals(2, server.count("location"));
        assertEquals(0, host.rows(DatabaseAdapter.LOCATIONS, "sync IS NULL"));
    }

    @Test
    public void refusedRegistrationRecordsNothing() throws Exception {
        server.failWith(500);
        host.registerUser();
        host.fix(47.6062, -122.3321);
        com.almeren.client.android.persistent.PlacedAgent.logUniqueId(host.context, "affiliate-7");
        host.idleSdkThreads();
        // A refused registration leaves the EULA pending and stores nothing.
        assertTrue(EulaManager.isPendingIn(host.context));
        assertFalse(AgentStore.getInstance(host.context).isRegistered());
        assertEquals(0, host.rows(DatabaseAdapter.LOCATIONS, null));
        assertEquals(0, host.rows(DatabaseAdapter.EVENTS, null));
    }
}
