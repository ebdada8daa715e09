package com.almeren.client.android;

/**
 * Bounding box of a mall, in degrees.
 */
class MallBounds {
    final double minLat;
    final double minLng;
    final double maxLat;
    final double maxLng;

    MallBounds(double minLat, double minLng, double maxLat, double maxLng) {
        this.minLat = minLat;
        this.minLng = minLng;
        this.maxLat = maxLat;
        this.maxLng = maxLng;
    }
}
