package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.almeren.client.android.persistent.PlacedReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest extends WithPanelServer {

    private ShadowSensorManager sensors;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);

    @Before
    public void setUp() throws Exception {
        sensors = shadowOf((SensorManager) host.context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(light);
        // SAI set to true turns on ClientConfig.useActivity, so the activity monitor runs in this
        // session.
        write("client_config.json", "{\"SAI\": \"true\"}");
    }

    private int sensorRows(String type) {
        return host.rows(DatabaseAdapter.SENSORS, "type = ?", type);
    }

    private void lightReadings() {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{120f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{130f}).build());
    }

    /**
     * Four readings a second for four seconds of a 1.25 Hz swing around gravity: a walking rhythm.
     */
    private void walk() throws InterruptedException {
        for (int i = 0; i < 16; i++) {
            // With t = i * 0.25 s, z = 9.81 + 3 sin(2π · 1.25 · t) repeats every 0.8 s and swings
            // between 6.81 and 12.81.
            float z = (float) (9.81 + 3 * Math.sin(2 * Math.PI * 1.25 * i * 0.25));
            // Timestamps are in nanoseconds, 250 ms apart, starting at 250 ms, so 16 readings span
            // 3.75 s.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, z})
                    .setTimestamp(250_000_000L * (i + 1)).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
            Thread.sleep(250);
        }
    }

    @Test
    public void walkingIsRecognizedAndSensorsStoredEachWindow() throws Exception {
        assertTrue(host.registerConfirmed());
        lightReadings();
        walk();
        // Ending the high-frequency window stops the service and stores this window's activity and
        // sensor rows.
        host.advanceClock(ClientConfig.getHfwDurationMs());
        assertTrue(host.await(() -> !host.isServiceRunning()));
        host.idleSdkThreads();
        assertEquals(1, host.rows(DatabaseAdapter.EVENTS, "eventType = ? AND attribute LIKE ?", "activity", "%walking%"));
        assertEquals(1, sensorRows("light"));
        assertEquals(1, sensorRows("battery"));
        // In this run data_usage is only stored from the second window on.
        assertEquals(0, sensorRows("data_usage"));

        // the wake alarm's action opens the next window
        new PlacedReceiver().onReceive(host.context, new Intent("com.almeren.client.android.persistent.LOCATION"));
        host.runSystem();
        host.idleSdkThreads();
        lightReadings();
        host.advanceClock(ClientConfig.getHfwDurationMs());
        host.idleSdkThreads();
        assertEquals(2, sensorRows("light"));
        assertEquals(2, sensorRows("battery"));
        assertEquals(1, sensorRows("data_usage"));
    }

    /**
     * Four readings a second of a swing around gravity at the given frequency, 0 for none.
     */
    private static List<SensorReading> burst(int count, double hz) {
        List<SensorReading> readings = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            SensorReading reading = new SensorReading();
            reading.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            // The same swing as walk at the given frequency; 0 Hz gives a steady 9.81.
            reading.setValues(new float[]{0f, 0f, (float) (9.81 + 3 * Math.sin(2 * Math.PI * hz * i * 0.25))});
            // Readings start at 1000 ms and are 250 ms apart, so eight of them span 1750 ms.
            reading.setTime(1000L + i * 250);
            readings.add(reading);
        }
        return readings;
    }

    @Test
    public void burstsAreStationaryWalkingOrUnknown() {
        // The expected codes are whatever classify returns for a still burst of four readings and
        // for a single reading.
        assertEquals(1, ActivityRecognizer.classify(burst(4, 0)));
        assertEquals(2, ActivityRecognizer.classify(burst(1, 0)));
        // 1.5 Hz over a span of 1.75 s, not of 1 s
        assertEquals(0, ActivityRecognizer.classify(burst(8, 1.5)));
    }
}
