package com.almeren.client.android;

/**
 * Kind of area a location lies in, by its distance to the nearest centroid.
 */
enum Zone {
    /**
     * UNKNOWN also covers a point past the commercial distance but short of the residential one.
     */
    UNKNOWN, COMMERCIAL, RESIDENTIAL
}
