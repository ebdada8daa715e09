package com.almeren.client.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps loaded classes between tests: this puts the SDK's singletons and its static
 * configuration back as a fresh process has them, and gives the app the host's app key.
 */
public class Singletons {

    /**
     * These class and static field pairs are reset to zero values: false for boolean, 0 for long,
     * null otherwise. A field of any other primitive type would make the set fail.
     */
    private static final String[][] INSTANCES = {
            {"com.almeren.client.android.EulaManager", "instance"},
            {"com.almeren.client.android.AgentStore", "instance"},
            {"com.almeren.client.android.PlacedAgent", "instance"},
            {"com.almeren.client.android.DaemonController", "instance"},
            {"com.almeren.client.android.DaemonController", "syncDaemon"},
            {"com.almeren.client.android.DaemonController", "sleepCallback"},
            {"com.almeren.client.android.DaemonController", "running"},
            {"com.almeren.client.android.SyncDaemon", "instance"},
            {"com.almeren.client.android.LifecycleManager", "instance"},
            {"com.almeren.client.android.SensorGatherer", "instance"},
            {"com.almeren.client.android.SensorGatherer", "lastUsageTime"},
            {"com.almeren.client.android.EventLogger", "instance"},
            {"com.almeren.client.android.LocationReporter", "provider"},
            {"com.almeren.client.android.persistent.LocationProvider", "instance"},
    };

    private static Map<Field, Object> clientConfig;

    public static Context reset() throws Exception {
        // the last test's daemon timers run on real time: stop them
        Field daemon = DaemonController.class.getDeclaredField("instance");
        daemon.setAccessible(true);
        if (daemon.get(null) != null) {
            for (String timer : new String[]{"daemonTimer", "sleepTimer"}) {
                Field field = DaemonController.class.getDeclaredField(timer);
                field.setAccessible(true);
                if (field.get(daemon.get(null)) != null) {
                    ((Timer) field.get(daemon.get(null))).cancel();
                }
            }
        }
        for (String[] entry : INSTANCES) {
            Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? (Object) false : type == long.class ? (Object) 0L : null);
        }
        // The snapshot is taken on the first reset, before any test has changed ClientConfig, and
        // then reused. Static finals are left out because they can't be set.
        if (clientConfig == null) {
            clientConfig = new HashMap<>();
            for (Field field : ClientConfig.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    clientConfig.put(field, field.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : clientConfig.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("placed_app_key", "testapp1");
        // The SDK reads its app key from the application's meta-data.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        return context;
    }
}
