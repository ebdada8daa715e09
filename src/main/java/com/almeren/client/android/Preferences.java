package com.almeren.client.android;

/**
 * Preference settings enums.
 */
public class Preferences {

	public Preferences() {
	}

	/**
	 * Constants are only declared here; their meaning comes from the code that reads them.
	 */
	public enum Accuracy {
		DEFAULT, CONSERVATIVE, PRECISE, PASSIVE
	}

	public enum Gender {
		UNSPECIFIED, MALE, FEMALE
	}

}
