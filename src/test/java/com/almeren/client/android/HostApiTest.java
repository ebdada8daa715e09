package com.almeren.client.android;

import android.app.AlarmManager;
import android.content.Context;

import com.almeren.client.android.persistent.PlacedAgent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's calls besides registerUser.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApiTest extends WithPanelServer {

    private List<JsonObject> sentEvents(String type) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject batch : server.batches()) {
            for (JsonElement event : batch.getAsJsonArray("event")) {
                if (type.equals(event.getAsJsonObject().get("eventType").getAsString())) {
                    events.add(event.getAsJsonObject());
                }
            }
        }
        return events;
    }

    private static boolean hasAndroidId(JsonObject device) {
        // This matches against the element's whole JSON text, so "android_id" counts as either a
        // key or a value.
        return device.has("alternateIdentifier") && device.get("alternateIdentifier").toString().contains("android_id");
    }

    @Test
    public void deregisterStopsAndOptsOutUntilRegisteredAgain() throws Exception {
        assertTrue(host.registerConfirmed());
        // These counts are taken before deregistering; deregistering and the later logUniqueId
        // must leave them unchanged.
        int locations = host.rows(DatabaseAdapter.LOCATIONS, null);
        int sensors = host.rows(DatabaseAdapter.SENSORS, null);
        int events = host.rows(DatabaseAdapter.EVENTS, null);

        PlacedAgent.deregisterUser(context);
        host.runSystem();
        PlacedAgent.logUniqueId(context, "affiliate-42");
        host.idleSdkThreads();
        assertFalse(host.isServiceRunning());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only one-shot alarms may remain, because a repeating one would wake the agent again.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().stream().noneMatch(alarm -> alarm.interval > 0));
        assertTrue(context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE).getBoolean("pa_has_opted_out", false));
        assertEquals(EulaManager.OptInStatus.NOT_ACCEPTED, EulaManager.getInstance(context).getStatus());
        assertEquals(locations, host.rows(DatabaseAdapter.LOCATIONS, null));
        assertEquals(sensors, host.rows(DatabaseAdapter.SENSORS, null));
        assertEquals(events, host.rows(DatabaseAdapter.EVENTS, null));

        assertTrue(host.registerConfirmed());
        assertTrue(host.isServiceRunning());
    }

    @Test
    public void loggedIdAndLikesGoInTheNextSync() throws Exception {
        assertTrue(host.registerConfirmed());
        PlacedAgent.logUniqueId(context, "affiliate-42");
        PlacedAgent.logFacebookLikes(context, "hiking,chess");
        // A null id adds no event, so exactly one affiliate_data event is expected.
        PlacedAgent.logUniqueId(context, null);
        assertTrue(syncNow());

        List<JsonObject> ids = sentEvents("affiliate_data");
        assertEquals(1, ids.size());
        assertTrue(ids.get(0).get("attribute").toString().contains("\"value\":\"affiliate-42\""));
        List<JsonObject> likes = sentEvents("facebook_data");
        assertEquals(1, likes.size());
        assertTrue(likes.get(0).get("attribute").toString().contains("\"name\":\"likes\""));
    }

    @Test
    public void restrictedDeviceIdsStayOutUntilTheHostAllowsThem() throws Exception {
        // the server's config asks for them; the host's choice wins
        write("client_config.json", "{\"RDI\": \"false\"}");
        // This is set before registering, so even the first device record must lack the id.
        PlacedAgent.setRestrictDeviceIds(context, true);
        assertTrue(host.registerConfirmed());
        assertFalse(hasAndroidId(server.device(server.subjects().get(0))));
        assertTrue(syncNow());
        assertFalse(hasAndroidId(server.batches().get(server.batches().size() - 1).getAsJsonObject("device")));

        PlacedAgent.setRestrictDeviceIds(context, false);
        PlacedAgent.logUniqueId(context, "affiliate-42");
        assertTrue(syncNow());
        assertTrue(hasAndroidId(server.batches().get(server.batches().size() - 1).getAsJsonObject("device")));
    }
}
