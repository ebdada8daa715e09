package com.almeren.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * This class manages an opt-in/accept flow for the Placed Client SDK.
 * <p/>
 * A EULA is accepted first, which leaves the status pending confirmation, and then confirmed.
 * <p/>
 * The opt-in status is used by the library to control behavior exposed by the {@link AgentStore} API. For example,
 * passive location updates are dropped until {@link #confirm(String)} is called.
 * <p/>
 * The {@linkplain EulaManager} class also stores the accepted EULA version.
 */
public class EulaManager {

	private static final String TAG = EulaManager.class.getSimpleName();
	/**
	 * Lazily created with no synchronization; concurrent first calls may build separate instances.
	 */
	private static EulaManager instance;

	/**
	 * Stays null when built through the Store constructor, since only the Context constructor sets
	 * it.
	 */
	private Context context;
	private EulaStore store;

	private Store storage;

	/**
	 * Get the instance of the {@linkplain EulaManager}.
	 *
	 * @param context android context
	 * @return the instance of EulaManager
	 */
	public static EulaManager getInstance(final Context context) {
		if (instance == null) {
			instance = new EulaManager(context);
		}
		return instance;
	}

	// This allows overriding the store during
	// EulaManager setup.
	void setStore(final EulaStore store) {
		this.store = store;
	}

	/**
	 * Lets a custom Store be supplied directly; no EulaStore is set on this path.
	 */
	EulaManager(final Store storage) {
		this.storage = storage;
	}

	private EulaManager(final Context context) {
		// The store is built from the given context before it is reduced to the application
		// context.
		this(new PrefsStore(context));
		this.context = context.getApplicationContext();
		// The default store builds a ServerApi from AgentStore during construction.
		setStore(new DefaultEulaStore(this, context));
	}

	/**
	 * Tracks the "press accept" UI event timestamp from the opt-in dialogue and also stores the supplied EULA version.
	 * It will do nothing if the current state is {@linkplain OptInStatus#ACCEPTED_NOT_CONFIRMED} or
	 * {@linkplain OptInStatus#ACCEPTED_CONFIRMED}, thus assuring idempotency.
	 *
	 * @param timestamp  The opt-in accept event timestamp.
	 * @param eulaVersion The EULA version accepted.
	 */
	public void recordAccept(final long timestamp, @Nullable final String eulaVersion) {
		// Only from NOT_ACCEPTED; repeat calls in any later state change nothing, including the
		// stored version and timestamp.
		if (getStatus() == OptInStatus.NOT_ACCEPTED) {
			saveStatus(OptInStatus.ACCEPTED_NOT_CONFIRMED, eulaVersion);
			storage.saveAccept(new AcceptRecord().setTimestamp(timestamp).setEulaVersion(eulaVersion));
		}
	}

	/**
	 * Marks an accepted opt-in as initiated and active.
	 *
	 * @param eulaVersion The confirmed eula version.
	 */
	public void confirm(@Nullable final String eulaVersion) {
		// No state check: confirm jumps straight to ACCEPTED_CONFIRMED even from NOT_ACCEPTED.
		saveStatus(OptInStatus.ACCEPTED_CONFIRMED, eulaVersion);
		storage.saveConfirmedVersion(eulaVersion);
	}

	/**
	 * Reverts any state back to {@linkplain OptInStatus#NOT_ACCEPTED} and clears the stored EULA versions.
	 */
	public void reject() {
		// Stored version and confirmed version are cleared; the accept record from recordAccept is
		// kept.
		saveStatus(OptInStatus.NOT_ACCEPTED, null);
		storage.saveConfirmedVersion(null);
	}

	/**
	 * The current state of the opt-in flow.
	 *
	 * @return Current state.
	 */
	public OptInStatus getStatus() {
		OptInStatus savedStatus = storage.loadStatus();
		// A missing status counts as not accepted.
		if (savedStatus == null) {
			savedStatus = OptInStatus.NOT_ACCEPTED;
		}
		return savedStatus;
	}

	/**
	 * Status and version go in separate edits, so a crash between them can leave the status
	 * updated without its version.
	 */
	private void saveStatus(final OptInStatus status, final String versionText) {
		storage.saveStatusValue(status);
		storage.saveVersion(versionText);
	}

	/**
	 * Return The last EULA version that was accepted / confirmed.
	 *
	 * @return The EULA version
	 */
	@Nullable
	public String getOptInVersion() {
		return storage.loadVersion();
	}

	/**
	 * Is the opt-in flow pending confirmation, or is it not accepted/no-op.
	 *
	 * @return true if pending confirmation, otherwise false.
	 */
	public boolean isPendingConfirmation() {
		return getStatus() == OptInStatus.ACCEPTED_NOT_CONFIRMED;
	}

	/**
	 * Is the opt-in flow active.
	 *
	 * @return true if confirmed, otherwise false.
	 */
	public boolean isConfirmed() {
		return getStatus() == OptInStatus.ACCEPTED_CONFIRMED;
	}

	/**
	 * This is a convenience method to get an instance on demand and check whether it is confirmed.
	 */
	public static boolean isConfirmedIn(final Context context) {
		return getInstance(context).isConfirmed();
	}

	/**
	 * This is a convenience method to get an instance on demand and check whether it is pending confirmation.
	 */
	public static boolean isPendingIn(final Context context) {
		return getInstance(context).isPendingConfirmation();
	}

	// State of the opt-in process
	public enum OptInStatus {
		// initial, nothing-set status
		NOT_ACCEPTED("NOT_ACCEPTED"),
		// EULA has been accepted, but is pending a confirmation step
		ACCEPTED_NOT_CONFIRMED("ACCEPTED_NOT_CONFIRMED"),
		// EULA has been accepted and confirmed
		ACCEPTED_CONFIRMED("ACCEPTED_CONFIRMED");

		private String value;

		OptInStatus(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

	}

	/**
	 * Timestamp and EULA version of an accept event.
	 */
	public static class AcceptRecord {
		private long timestamp;
		private String eulaVersion;

		public long getTimestamp() {
			return timestamp;
		}

		public AcceptRecord setTimestamp(final long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public String getEulaVersion() {
			return eulaVersion;
		}

		public AcceptRecord setEulaVersion(final String eulaVersion) {
			this.eulaVersion = eulaVersion;
			return this;
		}
	}

	/**
	 * Persistence for the opt-in state.
	 */
	interface Store {

		@Nullable
		EulaManager.OptInStatus loadStatus();

		void saveStatusValue(EulaManager.OptInStatus status);

		/**
		 * Save an accept record to the datastore.
		 */
		void saveAccept(EulaManager.AcceptRecord accept);

		/**
		 * The version instance of the EULA.
		 */
		@Nullable
		String loadVersion();

		/**
		 * Save the EULA version accepted.
		 */
		void saveVersion(String versionText);

		/**
		 * Save the EULA version confirmed.
		 */
		void saveConfirmedVersion(String versionText);
	}

	/**
	 * Base for helpers bound to the manager.
	 */
	abstract static class EulaStore {

		protected final EulaManager manager;

		EulaStore(final EulaManager manager) {
			this.manager = manager;
		}
	}

	/**
	 * Stores the opt-in state in SharedPreferences.
	 */
	private static class PrefsStore implements Store {

		private static final String PREFS_NAME = "com.almeren.client.android.EulaManager";
		private static final String ACCEPT_TIMESTAMP = "user_pressed_accept_time";
		private static final String ACCEPT_VERSION = "user_pressed_accept_eula_version";
		private static final String OPT_IN_STATUS = "opt_in_status";
		private static final String VERSION = "opt_in_version";
		private static final String CONFIRMED_VERSION = "confirmed_version";

		private final SharedPreferences prefs;

		PrefsStore(final Context context) {
			this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		@Override
		public synchronized void saveAccept(final EulaManager.AcceptRecord accept) {
			// apply() writes asynchronously; a read right after sees the new value in memory
			// before it reaches disk.
			prefs.edit().
					putLong(ACCEPT_TIMESTAMP, accept.getTimestamp()).
					putString(ACCEPT_VERSION, accept.getEulaVersion()).
					apply();
		}

		@Override
		public synchronized OptInStatus loadStatus() {
			final String statusValue = prefs.getString(OPT_IN_STATUS, null);
			// Matches the enum's stored strings; an unknown or missing value maps to NOT_ACCEPTED,
			// so loadStatus never returns null here.
			if ("ACCEPTED_CONFIRMED".equals(statusValue)) {
				return OptInStatus.ACCEPTED_CONFIRMED;
			} else if ("ACCEPTED_NOT_CONFIRMED".equals(statusValue)) {
				return OptInStatus.ACCEPTED_NOT_CONFIRMED;
			} else if ("NOT_ACCEPTED".equals(statusValue)) {
				return OptInStatus.NOT_ACCEPTED;
			} else {
				return OptInStatus.NOT_ACCEPTED;
			}
		}

		@Override
		public synchronized void saveStatusValue(final OptInStatus status) {
			prefs.edit().putString(OPT_IN_STATUS, status.getValue()).apply();
		}

		@Nullable
		@Override
		public synchronized String loadVersion() {
			// null means no version has been saved, or it was cleared by reject.
			return prefs.getString(VERSION, null);
		}

		@Override
		public synchronized void saveVersion(final String versionText) {
			prefs.edit().putString(VERSION, versionText).apply();
		}

		@Override
		public synchronized void saveConfirmedVersion(final String versionText) {
			prefs.edit().putString(CONFIRMED_VERSION, versionText).apply();
		}
	}

	/**
	 * Default store; only holds a server API client.
	 */
	private static class DefaultEulaStore extends EulaStore {

		final ServerApi storage;

		public DefaultEulaStore(final EulaManager manager, final Context context) {
			super(manager);
			storage = new ServerApi(AgentStore.getInstance(context), false);
		}
	}
}
