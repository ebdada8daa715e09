package com.almeren.client.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * An example host app, run under Robolectric against the panel server stand-in (see README):
 * it registers the user and lets the SDK collect and sync, printing each step.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // The base URL comes from the panel.server system property. The API is served under
        // /api/v2, tiles under /tiles/, and the /report listing read below.
        String server = System.getProperty("panel.server", "http://127.0.0.1:8089");
        // the host's manifest meta-data (placed_app_key) is set by Host
        Host host = new Host(server + "/api/v2", server + "/tiles/");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AgentStore drops every location until the EULA is confirmed and the app user is
        // registered, so the fixes below are stored only after both have happened.
        com.almeren.client.android.persistent.PlacedAgent.registerUser(activity);
        System.out.println("registration: EULA " + EulaManager.getInstance(activity).getStatus());
        host.runSystem();
        System.out.println("service started: " + host.isServiceRunning());
        System.out.println("app user created: " + host.await(() -> AgentStore.getInstance(activity).isRegistered()));
        System.out.println("EULA confirmed: " + EulaManager.isConfirmedIn(activity));

        host.idleSdkThreads();
        // Each fix should add one LOCATIONS row, so these three fixes give the count of 3 awaited
        // below.
        host.fix(47.6062, -122.3321);
        host.fix(47.6068, -122.3330);
        host.fix(47.6075, -122.3342);
        System.out.println("locations stored: " + host.await(() -> host.rows(DatabaseAdapter.LOCATIONS, null) == 3));

        // After one high frequency window, synced rows are stamped with a sync time, so none
        // should still have a NULL sync.
        host.advanceClock(ClientConfig.getHfwDurationMs());
        System.out.println("sync sent: " + host.await(() -> host.rows(DatabaseAdapter.LOCATIONS, "sync IS NULL") == 0));
        try (InputStream report = new URL(server + "/report").openStream()) {
            System.out.println("server holds:\n" + new String(report.readAllBytes(), StandardCharsets.UTF_8));
        }
        System.out.println("service stopped: " + !host.isServiceRunning());
        // Only repeating alarms are printed. The window-end alarm from AlarmScheduler is a
        // one-shot set, so its interval is 0.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.interval > 0) {
                System.out.println("wake alarm set: every " + alarm.interval + " ms");
            }
        }
    }
}
