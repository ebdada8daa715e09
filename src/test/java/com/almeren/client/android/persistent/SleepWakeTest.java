package com.almeren.client.android.persistent;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.almeren.client.android.ClientConfig;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepWakeTest {

    private static final String ACTION = "com.almeren.client.android.persistent.";

    private Host host;
    private Context context;
    private ShadowApplication app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // a panel API that refuses connections: these jobs need none
        host = new Host("http://127.0.0.1:1/api/v2", "http://127.0.0.1:1/tiles/");
        context = host.context;
        app = shadowOf(RuntimeEnvironment.getApplication());
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        EulaManager.getInstance(context).recordAccept(1L, null);
    }

    private void receive(Intent intent) {
        new PlacedReceiver().onReceive(context, intent);
    }

    private boolean serviceStarted() {
        Intent started = app.getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(PlacedService.class.getName());
    }

    @Test
    public void sleepStopsTheServiceAndItsAlarmStartsItAgain() {
        receive(new Intent(ACTION + "ACTION_SLEEP").putExtra("es", 600000L));
        assertNotNull(app.getNextStoppedService());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(600000L, alarm.interval);

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertTrue(serviceStarted());
    }

    @Test
    public void bootStartsTheService() {
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(serviceStarted());
        assertEquals(ClientConfig.scanIntervalMs, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void packageReplacedReloadsTheConfig() {
        ClientConfig.getPrefs(context).edit().putLong("pref_last_config_sync", 12345L).commit();
        receive(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertTrue(serviceStarted());
        assertEquals(0L, com.almeren.client.android.PlacedAgent.getInstance(context, "testapp1").getLastConfigSyncTime());
    }

    @Test
    public void lowBatteryUnpluggedStopsAndRetriesInTwentyMinutes() {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        receive(new Intent(ACTION + "LOCATION"));
        assertNotNull(app.getNextStoppedService());
        assertNull(app.getNextStartedService());
        assertEquals(20 * 60 * 1000L, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void agentThatMayNotRunStopsEverything() {
        receive(new Intent(ACTION + "ACTION_SLEEP").putExtra("es", 600000L));
        EulaManager.getInstance(context).reject();
        receive(new Intent(ACTION + "LOCATION"));
        assertNotNull(app.getNextStoppedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceRestartsTheAgentAfterSixtyFiveMinutes() {
        ServiceController<PlacedService> service = Robolectric.buildService(PlacedService.class).create();
        host.idleSdkThreads();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(66));
        host.idleSdkThreads();
        alarms.getScheduledAlarms().clear();

        service.startCommand(0, 2);
        host.idleSdkThreads();
        // the restarted agent schedules the end of a new high frequency window
        assertEquals(SystemClock.elapsedRealtime() + ClientConfig.getHfwDurationMs(),
                alarms.getScheduledAlarms().get(0).triggerAtTime);
    }
}
