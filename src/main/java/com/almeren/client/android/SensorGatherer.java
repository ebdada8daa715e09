/*
 * Collects Android sensor data for the agent through one shared instance. start registers this
 * listener for the device's default sensors on the handler's thread. Non-accelerometer sensors are
 * saved once per cycle and then unregistered. Accelerometer samples are throttled and buffered in
 * pendingReadings when activity or cell awareness is on. stop posts a task through the handler
 * that unregisters everything and, while collecting, stores battery, data usage and buffered
 * readings in AgentStore and logs per-type event counts. drainReadings lets another thread take
 * the buffer, which is why buffer access is guarded by this object's lock.
 */
package com.almeren.client.android;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SensorGatherer implements SensorEventListener {


	/**
	 * Labels for the first four values of a SensorEvent. toReading drops any further values from
	 * the attribute list, though setValues keeps the full array.
	 */
	private static final String[] axisNames = { "x", "y", "z", "extra" };

	/**
	 * Created lazily by getInstance; later calls return it and ignore their context argument.
	 */
	private static SensorGatherer instance;

	private Context context;
    private SensorManager sensorManager;

    private AgentStore store;
    private SensorHandler handler;
    /**
     * Per-type counts of readings built by toReading since the last reportEventCounts, keyed by
     * labels such as "gyro".
     */
    private Map<String, Integer> eventCounts;
    /**
     * Names of sensors already saved in this cycle, so later events with the same name are not
     * stored again; resetSensors clears it.
     */
    private Set<String> reportedSensors;
    private Boolean batteryMode = false;
    /**
     * Set by start and cleared by the task that stop posts; resetSensors persists data only while
     * it is true.
     */
    private boolean collecting = false;
    /**
     * Event timestamp of the last accelerometer sample kept, used to throttle samples to at most
     * one per ClientConfig.atLimit.
     */
    private long lastTimestamp;

    /**
     * Guarded by this; drainReadings swaps in a new list under the lock, so it is never null.
     */
    private List<SensorReading> pendingReadings;

	/**
	 * Private, so instances come only from getInstance; the store is resolved once from the same
	 * context.
	 */
	private SensorGatherer(Context context) {
        super();
        this.context = context;
        store = AgentStore.getInstance(context);
        eventCounts = new HashMap<>();
        reportedSensors = new HashSet<>();
        lastTimestamp = 0;

        pendingReadings = new ArrayList<>();

    }

    public static SensorGatherer getInstance(Context context) {
		if (instance == null) {
			instance = new SensorGatherer(context);
		}
		return instance;
	}

	/**
	 * A null handler returns before collecting is set, so nothing is registered. The handler is
	 * stored before registerSensors because that method passes its underlying Handler to the
	 * SensorManager.
	 */
	public void start(SensorHandler handler) {
        if (handler == null) {
            AgentLog.fail("SensorGatherer", "Handler is null NOT COLLECTING SENSORS");
            return;
        }
        collecting = true;
        this.handler = handler;
		registerSensors();
    }

	public void stop() {
		AgentLog.verbose("SensorGatherer", "stop() called");
        if (handler == null) {
            AgentLog.verbose("SensorGatherer", "Handler was null, not completing timeout");
        } else {
            // Teardown runs later through the handler, not on the caller's thread. resetSensors
            // must run before collecting is cleared, because it saves battery, usage and buffered
            // readings only while collecting is true.
            handler.post(new NamedRunnable("stopping sensors") {
				@Override
				public void run() {
                    resetSensors();
                    collecting = false;
                }
			});
        }
    }

	/**
	 * Hands the caller the whole buffer and starts a new one, both under the lock.
	 */
	public List<SensorReading> drainReadings() {
		AgentLog.debug("SensorGatherer", "getLatestAccelerometerReadings()");
        List<SensorReading> readings;
        synchronized (this) {
            readings = pendingReadings;
            pendingReadings = new ArrayList<>();
        }
        // This class no longer references the returned list, so the caller can use it without
        // taking the lock.
        return readings;
    }

	private void registerSensors() {

        // Fetched again on each start; unregisterAll returns early while it is still null, because
        // nothing can have been registered yet.
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        if (batteryMode) {
            saveBatteryData();
        } else {
            List<Sensor> deviceSensors = getSensors();
            for (int i = 0; i < deviceSensors.size(); i++) {
                Sensor sensor = deviceSensors.get(i);
                // getSensors keeps a null slot for each type the device lacks; those slots are
                // skipped here.
                if (sensor != null) {
                    try {
                        AgentLog.debug("SensorGatherer", "Registering sensor: ", sensor.getName());
                        // Passing the handler's Handler makes the SensorManager deliver callbacks
                        // on that handler's thread; SENSOR_DELAY_GAME asks for a fast sampling
                        // rate.
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler.getHandler());
                    } catch (ArrayIndexOutOfBoundsException e) {
                        AgentLog.error("SensorGatherer", "Error registering sensor", e);
                    }
                }
            }
		}
	}

	private List<Sensor> getSensors() {

		// Builds a fixed-order list of eight slots. getDefaultSensor returns null for an absent
		// type, and the three types below are also wrapped so that any exception leaves their slot
		// null.
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        Sensor linearAccelerometer;
        Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        Sensor gravity = null;
        Sensor rotation = null;

        try {
			gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } catch (Exception e) {
            gravity = null;
            AgentLog.error("SensorGatherer", "Could not get gravity sensor", e);
        }
        try {
			rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        } catch (Exception e) {
            rotation = null;
            AgentLog.error("SensorGatherer", "Could not get rotation vector sensor", e);
		}

        try {
			linearAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        } catch (Exception e) {
            linearAccelerometer = null;
            AgentLog.error("SensorGatherer", "Could not get linear acceleration sensor", e);
        }

		List<Sensor> deviceSensors = new ArrayList<>();
		deviceSensors.add(accelerometer);
        deviceSensors.add(light);
        deviceSensors.add(linearAccelerometer);
        deviceSensors.add(gravity);
        deviceSensors.add(rotation);
        deviceSensors.add(gyro);
        deviceSensors.add(magnetic);
        deviceSensors.add(orientation);
		return deviceSensors;
	}

	/**
	 * && binds tighter than ||, so the first branch takes every non-accelerometer event. It also
	 * takes accelerometer events when useActivity and cellAwareEnabled are both off.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
        //we record this sensor in 2 cases scenarios
        //either we have cellaware/activity turned on and its an accelerometer, or
        //we unregister it and check type
		if (!ClientConfig.useActivity && !ClientConfig.cellAwareEnabled || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            try {
				// The listener is removed from the sensor on its first event. A failed unregister
				// is tried once more and then only logged.
				sensorManager.unregisterListener(this, event.sensor);
            } catch (Exception e) {
                try {
					sensorManager.unregisterListener(this, event.sensor);
                } catch (Exception e1) {
					AgentLog.fail("SensorGatherer", "Unable to unregister sensor ", event.sensor.getName());
                }
            }

			// A repeat event from an already saved sensor name is dropped here, after the
			// unregister attempt.
			if (reportedSensors.contains(event.sensor.getName())) {
                return;
            }

            reportedSensors.add(event.sensor.getName());
            AgentLog.verbose("Recording Sensor: ", event.sensor.getName());
			// Written straight to the store, not to the in-memory buffer.
			saveReading(event);
		} else { // if this is an accelerometer sensor we handle differently

            // event.timestamp is in nanoseconds, so ClientConfig.atLimit is compared in those units. For
            // example, with a limit of 20,000,000 a sample is kept at most every 20 ms.
            if (event.timestamp > (lastTimestamp + ClientConfig.atLimit) ) {

                    // Updated before buffering, and the comparison is strict. Example with atLimit
                    // 20,000,000 and lastTimestamp at 100 ms: a sample at 110 ms is dropped, 121
                    // ms is kept, and 125 ms is dropped because it is not past 141 ms.
                    lastTimestamp = event.timestamp;
                    //if we have been turned off then we need to ignore reading
                    synchronized (this) {
                        if (pendingReadings != null) {
                            pendingReadings.add(toReading(event));
                        }
                    }

                    // With cell awareness on, more than 2000 buffered samples are written to the
                    // store early instead of waiting for stop.
                    if (ClientConfig.cellAwareEnabled && pendingReadings.size() > 2000) {
                    flushReadings();
                }

            }

        }
    }

	private void saveReading(SensorEvent event) {
        SensorReading reading = toReading(event);

        // A store failure is logged and this reading is lost.
        try {
			store.insertSensorReading(reading);
        } catch (SQLiteException e) {
			AgentLog.error("SensorGatherer", "Failed to write sensor data to database: ", e);
        }
    }

	private SensorReading toReading(SensorEvent event) {
        SensorReading reading = new SensorReading();
        String type;
		List<Attribute> datas = new ArrayList<>();
		// Maps the sensor type to a short label, with "unknown" for anything else. The label is
		// used both as the reading type and as the eventCounts key.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
				type = "accelerometer";
				break;
        case Sensor.TYPE_LIGHT:
            type = "light";
            break;
        case Sensor.TYPE_PRESSURE:
            type = "pressure";
            break;
        case Sensor.TYPE_TEMPERATURE:
            type = "temp";
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
                type = "magnetic";
                break;
            case Sensor.TYPE_ORIENTATION:
                type = "orientation";
                break;
            case Sensor.TYPE_PROXIMITY:
                type = "proximity";
                break;
            case Sensor.TYPE_GYROSCOPE:
                type = "gyro";
                break;
            case Sensor.TYPE_GRAVITY:
                type = "gravity";
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                type = "linear_accelation";
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                type = "rotation";
                break;
            default:
                type = "unknown";
        }
        if (!eventCounts.containsKey(type)) {
            eventCounts.put(type, 1);
        } else {
            eventCounts.put(type, eventCounts.get(type) + 1);
        }

		// Copies up to four values as x, y, z and extra, then appends the event timestamp as "t".
		// For example, a three-axis accelerometer event yields x, y, z and t.
		for (int i = 0; i < event.values.length; i++) {
			if (i < axisNames.length) {
				String name = axisNames[i];
				Attribute data = new Attribute(name);
                data.setValue(Float.toString(event.values[i]));
                datas.add(data);
            }
        }
        Attribute timeStamp = new Attribute("t");
        timeStamp.setValue(Long.toString(event.timestamp));
        datas.add(timeStamp);

        reading.setType(type);
        reading.setAttributes(datas);
        // time is wall-clock milliseconds at conversion, while timestamp keeps the event's own
        // nanosecond clock.
        reading.setTime(System.currentTimeMillis());

        reading.setTimestamp(event.timestamp);
        reading.setValues(event.values);
        reading.setAccuracy(event.accuracy);

        return reading;
    }

	private void unregisterAll() {
        if (sensorManager == null) {
            return;
        }
        // Removes this listener from every sensor at once; exceptions are logged and otherwise
        // ignored.
        AgentLog.verbose("SensorGatherer", "unregister all sensors!");
        try {
			sensorManager.unregisterListener(this);
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			AgentLog.fail("SensorGatherer", "Unable to unregister sensors");
		}
	}

	private void resetSensors() {
        // Listeners are removed first, which stops further callbacks before the buffer is flushed.
        // reportedSensors is cleared even when not collecting, so the next start saves each sensor
        // again.
        unregisterAll();
        if (collecting) {
            saveBatteryData();
            saveDataUsage();
            // make sure we save any reading we might have accrued since last snapshot
            flushReadings();
            reportEventCounts();
        }
        reportedSensors.clear();
    }

    private void flushReadings() {
        // Writes only when cell awareness is on; otherwise pending samples stay in memory for
        // drainReadings.
        if (ClientConfig.cellAwareEnabled && !pendingReadings.isEmpty()) {
            synchronized (this) {
                if (pendingReadings != null) {
                    // Insert and clear happen under one hold of the lock, so no sample can be
                    // added between them and then lost.
                    store.insertSensorReadings(pendingReadings);
                    pendingReadings.clear();
                }

            }
        }
    }

	/**
	 * Posts one model event whose keys are the label plus "_count", for example "gyro_count"
	 * mapped to "57", and then resets the counts. Nothing is posted when no readings were built.
	 */
	private void reportEventCounts() {
        Map<String, String> post = new HashMap<>();
        for (Map.Entry<String, Integer> entry : eventCounts.entrySet()) {
            post.put(entry.getKey() + "_count", Integer.toString(entry.getValue()));
        }
        if (!post.isEmpty()) {
            EventLogger.logModelEvents(post);
        }
        eventCounts.clear();
    }

	/**
	 * Stores a "battery" reading with voltage, raw level and scale as strings. Any exception,
	 * including one from BatteryInfo, is logged and the snapshot is skipped.
	 */
	private void saveBatteryData() {
        try {
			int voltage = BatteryInfo.getVoltage(context);
			int rawLevel = BatteryInfo.getRawLevel(context);
			int scale = BatteryInfo.getScale(context);

            SensorReading reading = new SensorReading();
            reading.setTime(System.currentTimeMillis());
            reading.setType("battery");

			List<Attribute> datas = new ArrayList<>();
			Attribute data = new Attribute("voltage");
			data.setValue(Integer.toString(voltage));
			datas.add(data);
			data = new Attribute("rawlevel");
			data.setValue(Integer.toString(rawLevel));
			datas.add(data);
			data = new Attribute("scale");
			data.setValue(Integer.toString(scale));
			datas.add(data);
			reading.setAttributes(datas);

            try {
				store.insertSensorReading(reading);
            } catch (SQLiteException e) {
				AgentLog.error("PlacedAgent", "Failed to write sensor data to database: ", e);
            }
            AgentLog.debug("SensorGatherer", "saved battery data");

		} catch (Exception e) {
			AgentLog.error("SensorGatherer", "Unexpected Exception: ", e);
		}

    }

	/**
	 * Static, so the byte baseline is shared across instances; lastUsageTime 0 means no baseline
	 * has been taken yet.
	 */
	private static long lastRxBytes = 0;
	private static long lastTxBytes = 0;
	private static long lastUsageTime = 0;

	/**
	 * Records the bytes this app's UID received and sent since the previous call. The first call
	 * only stores a baseline. Example: received totals of 1,000 and then 1,500 give a "recieved"
	 * value of 500, with duration set to the elapsed milliseconds.
	 */
	private void saveDataUsage() {
        long usageTime = System.currentTimeMillis();
        long rxBytes;
        long txBytes;
        try {
			// A NoClassDefFoundError or any other failure returns without touching the baseline.
			rxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
			txBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        } catch (NoClassDefFoundError e) {
			AgentLog.logWarn("TrafficStats unsupported on this version of the os. unable to get data usage stats");
            return;
        } catch (Exception e) {
			AgentLog.logDebug("unable to get data usage stats");
            return;
        }

        if (lastUsageTime == 0) {
            lastRxBytes = rxBytes;
            lastTxBytes = txBytes;
            lastUsageTime = usageTime;
            AgentLog.logInfo("initialization of data usage. skipping event log");
            return;
        }

        SensorReading reading = new SensorReading();
        reading.setTime(System.currentTimeMillis());
        reading.setType("data_usage");

		List<Attribute> datas = new ArrayList<>();
		Attribute data = new Attribute("recieved");
		data.setValue(Long.toString(rxBytes - lastRxBytes));
		datas.add(data);
		data = new Attribute("transferred");
		data.setValue(Long.toString(txBytes - lastTxBytes));
		datas.add(data);
		data = new Attribute("duration");
		data.setValue(Long.toString(usageTime - lastUsageTime));
		datas.add(data);
		reading.setAttributes(datas);

        try {
			store.insertSensorReading(reading);
        } catch (SQLiteException e) {
			AgentLog.error("SensorGatherer", "Failed to write sensor data to database: ", e);
        }
        // The baseline moves forward even if the insert failed, so those bytes are not reported
        // again.
        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
        lastUsageTime = usageTime;
    }

	/**
	 * Accuracy changes are ignored; each reading keeps the accuracy carried by its own event
	 * instead.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

}
