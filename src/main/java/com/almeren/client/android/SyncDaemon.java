package com.almeren.client.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the rows not yet synced to the server in one batch, and marks them synced once it accepts
 * them. On any failure the rows stay unsynced, so the next sync sends them again.
 */
class SyncDaemon {

	private static SyncDaemon instance;

	private final Context context;
	private final AgentSession session;

	private SyncDaemon(Context context, AgentSession session) {
		this.context = context;
		this.session = session;
	}

	public static synchronized SyncDaemon getInstance(Context context, AgentSession session) {
		if (instance == null) {
			instance = new SyncDaemon(context, session);
		}
		return instance;
	}

	/**
	 * Runs syncData on the session's task thread.
	 */
	public void syncDataAsync() {
		session.getTaskDispatcher().post(new NamedRunnable("SyncDaemon.syncData()") {
			@Override
			public void run() {
				syncData(ClientConfig.wifiEnabled);
			}
		});
	}

	/**
	 * @param compress send the batch gzipped
	 * @return true when there was nothing to send or the server accepted the batch
	 */
	public synchronized boolean syncData(boolean compress) {
		AgentStore store = AgentStore.getInstance(context);
		SyncData data = new SyncData();
		Map<Uri, List<Long>> synced = new HashMap<>();

		Cursor cursor = queryUnsynced(store, DatabaseAdapter.LOCATIONS, synced);
		while (cursor.moveToNext()) {
			data.addLocation(LocationRecord.fromCursor(cursor));
			addId(synced, DatabaseAdapter.LOCATIONS, cursor);
		}
		cursor.close();
		cursor = queryUnsynced(store, DatabaseAdapter.SENSORS, synced);
		while (cursor.moveToNext()) {
			data.addSensor(SensorReading.fromCursor(cursor));
			addId(synced, DatabaseAdapter.SENSORS, cursor);
		}
		cursor.close();
		cursor = queryUnsynced(store, DatabaseAdapter.EVENTS, synced);
		while (cursor.moveToNext()) {
			data.addEvent(DatabaseAdapter.EVENTS.fromCursor(cursor));
			addId(synced, DatabaseAdapter.EVENTS, cursor);
		}
		cursor.close();

		Device device = store.getDevice();
		data.setDevice(device);
		data.setDeviceIdentifier(device.getIdentifier());
		data.setBatchKey(UUID.randomUUID().toString());
		data.setEulaVersion(EulaManager.getInstance(context).getOptInVersion());
		String json = data.toJsonString();
		if (json == null) {
			AgentLog.debug("SyncDaemon", "nothing to sync");
			return true;
		}
		try {
			if (!new ServerApi(store).syncData(json, compress)) {
				return false;
			}
		} catch (IOException e) {
			AgentLog.error("SyncDaemon", "sync failed, rows are kept for the next sync", e);
			return false;
		}
		store.markSynced(synced);
		store.setLastSync(System.currentTimeMillis());
		store.deleteRowsOlderThan(ClientConfig.deviceIdRetentionMs);
		return true;
	}

	private static Cursor queryUnsynced(AgentStore store, TableDescriptor table, Map<Uri, List<Long>> synced) {
		synced.put(table.getContentUri(), new ArrayList<Long>());
		return store.query(table.getContentUri(), null, "sync IS NULL", null, table.getOrderBy());
	}

	private static void addId(Map<Uri, List<Long>> synced, TableDescriptor table, Cursor cursor) {
		synced.get(table.getContentUri()).add(cursor.getLong(cursor.getColumnIndexOrThrow(table.getIdColumn())));
	}
}
