package com.almeren.client.android;

import org.json.JSONObject;

/**
 * A record that is sent to the server as JSON.
 */
interface Syncable extends Record {
    JSONObject toJson();
}
