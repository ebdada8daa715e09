package com.almeren.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.almeren.client.android.persistent.PlacedService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

import panelserver.PanelServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part around the SDK under Robolectric: delivers broadcasts, starts and stops
 * the services the SDK asks for, feeds location fixes and moves the clock on.
 */
public class Host {

    public final Context context;
    private ServiceController<PlacedService> service;

    /**
     * A fresh app with the host's app key, pointed at the panel API and tile server given.
     */
    public Host(String panelistUrl, String tileUrl) throws Exception {
        context = Singletons.reset();
        ClientConfig.panelistUrl = panelistUrl;
        ClientConfig.tileUrl = tileUrl;
        // the activity monitor runs on a real-time Timer; the tests drive Robolectric's clock
        ClientConfig.sensorSyncEnabled = false;
    }

    public Host(PanelServer server) throws Exception {
        this(server.baseUrl(), "http://127.0.0.1:" + server.port() + "/tiles/");
    }

    /**
     * The host app's call, from an activity.
     */
    public void registerUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.almeren.client.android.persistent.PlacedAgent.registerUser(activity);
        // This starts the service the agent asked for.
        runSystem();
    }

    /**
     * Registers and waits until the app user is created and the agent has settled.
     */
    public boolean registerConfirmed() throws Exception {
        registerUser();
        boolean confirmed = await(() -> EulaManager.isConfirmedIn(context));
        // Registration also queues work on the SDK's own threads, which is finished here.
        idleSdkThreads();
        return confirmed;
    }

    /**
     * Runs the main looper and what it asked of the system until nothing is left to do.
     */
    public void runSystem() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        // Starting or stopping the service can post more work or request another start, so the
        // loop repeats until a pass changes nothing.
        while (busy) {
            ShadowLooper.idleMainLooper();
            busy = false;
            Intent started = app.getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(PlacedService.class.getName())) {
                // A single controller lasts for the service's lifetime, and later starts go to the
                // same instance.
                if (service == null) {
                    service = Robolectric.buildService(PlacedService.class, started).create();
                }
                service.withIntent(started).startCommand(0, 1);
                busy = true;
            }
            Intent stopped = app.getNextStoppedService();
            // A stop with no running service is dropped.
            if (stopped != null && service != null) {
                service.destroy();
                service = null;
                busy = true;
            }
        }
    }

    /**
     * Runs what is queued on the SDK's own threads, and waits for it.
     */
    public void idleSdkThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is left to runSystem, and loopers of finished threads are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    public boolean isServiceRunning() {
        return service != null;
    }

    /**
     * Waits, running the system, until the condition holds; false after 20 seconds.
     */
    public boolean await(Callable<Boolean> condition) throws Exception {
        // This uses real wall time, not Robolectric's clock: 20000 ms polled every 50 ms, about
        // 400 tries.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            runSystem();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Sends a GPS fix once the SDK listens for one, as far apart from the last as it asked for.
     */
    public void fix(double latitude, double longitude) throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Waiting for a listener first matters, or the fix would reach no one.
        await(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Moving the clock on by locationFixWaitMs spaces this fix from the last one as the SDK
        // asked.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ClientConfig.locationFixWaitMs));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        // Taken from the advanced clock, so the fix's age agrees with it.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    public void advanceClock(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        runSystem();
    }

    /**
     * Rows of a table that match the selection, e.g. "sync IS NULL" or "source = ?".
     */
    public int rows(TableDescriptor table, String selection, String... selectionArgs) {
        Cursor cursor = AgentStore.getInstance(context).query(table.getContentUri(), null, selection, selectionArgs, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

}
