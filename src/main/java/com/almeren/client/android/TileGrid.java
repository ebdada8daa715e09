package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that map a location onto a grid of 0.1 x 0.1 degree map tiles, either as
 * tile-center locations or as tile names.
 */
class TileGrid {

    /**
     * Get a list of the map tile names within a 3x3 geographic grid around the
     * given location.
     *
     * @param loc Current geographic location to name tiles around.
     *
     * @return List of nine tile names.
     *
     * @throws IllegalArgumentException If loc is null.
     */
    public static List<String> tileNames(LocationRecord loc) {
        if (loc == null) {
            throw new IllegalArgumentException("must provide a location");
        }
        // One name per neighbour location, in the same north-to-south, west-to-east order that
        // neighbourLocations produces.
        final List<String> tiles = new ArrayList<String>();
        for (LocationRecord nloc : neighbourLocations(loc)) {
            tiles.add(tileName(nloc));
        }
        return tiles;
    }

    /**
     * Get a list of the locations at the center of each of the tiles
     * surrounding the given location (see {@link #tileNames(LocationRecord)}).
     *
     * @param loc Current geographic location to base the tile locations on.
     *
     * @return List of nine locations, one in each tile of the 3x3 grid around loc.
     *
     * @throws IllegalArgumentException If loc is null.
     */
    public static List<LocationRecord> neighbourLocations(LocationRecord loc) {
        if (loc == null) {
            throw new IllegalArgumentException("must provide a location");
        }
        final List<LocationRecord> locs = new ArrayList<LocationRecord>();

        // recall: tiles are 0.1 deg x 0.1 deg
        final double lat = loc.getLatitude() * 10;
        // Coordinates are scaled to tenths of a degree, so one tile is one integer step. For
        // example, 47.63 becomes 476.3.
        final double lng = loc.getLongitude() * 10;

        // the lat/lng for the tile which contains "loc"
        final double clat = Math.round(lat);
        // Rounding to the nearest tenth picks the center tile index. For example, 476.3 becomes
        // 476 and -1223.4 becomes -1223.
        final double clng = Math.round(lng);

        // The nine cells are stored row-major: indices 0-2 are the north row, 3-5 the center row
        // and 6-8 the south row. Within each row the order is west, center, east.
        final int[] lats = new int[9];
        final int[] lngs = new int[lats.length];
        int i;

        // 3 rows of latitude (north and south outer edges, and center),
        for (i = 0; i < lats.length; ++i) {
            // first row, one tile north
            if (i < 3) {
                lats[i] = (int) clat + 1;
            // last row, one tile south
            } else if (i > 5) {
                lats[i] = (int) clat - 1;
            // middle row, repeat center
            } else {
                lats[i] = (int) clat;
            }
            // clip to the poles (90N to 90S).
            if (lats[i] > 900) {
                lats[i] = 900;
            } else if (lats[i] < -900) {
                lats[i] = -900;
            }
        }

        // 3 columns of longitude (east and west outer edges, and center),
        for (i = 0; i < lngs.length; ++i) {
            // east column, one tile east
            if (i % 3 == 2) {
                lngs[i] = (int) clng + 1;
            // west column, one tile west
            } else if (i % 3 == 0) {
                lngs[i] = (int) clng - 1;
            // middle column, repeat center
            } else {
                lngs[i] = (int) clng;
            }
            // wraparound for when we exceed 180 (+/-)
            if (lngs[i] > 1800) {
                lngs[i] -= 3600;
            } else if (lngs[i] < -1800) {
                lngs[i] += 3600;
            }
        }

        for (i = 0; i < lats.length; ++i) {
            final LocationRecord tloc = new LocationRecord();
            // Divide by 10.0, not 10, so the tenths survive as a fractional degree instead of
            // truncating.
            tloc.setLatitude(lats[i] / 10.0);
            tloc.setLongitude(lngs[i] / 10.0);
            locs.add(tloc);
        }

        return locs;
    }

    /**
     * Calculate the tile name of the tile containing the given location.
     *
     * @param loc Location
     *
     * @return Name of the tile containing loc.
     *
     * @throws IllegalArgumentException If loc is null.
     */
    public static String tileName(LocationRecord loc) {
        if (loc == null) {
            throw new IllegalArgumentException("must provide a location");
        }

        // recall: tiles are 0.1 deg x 0.1 deg
        final double lat = loc.getLatitude() * 10;
        final double lng = loc.getLongitude() * 10;

        // Hemisphere is carried by the N/S and E/W letters, so only the magnitude is rounded here.
        // For example, -122.34 gives 1223.4, which rounds to 1223.
        String ns = Integer.toString((int) Math.round(Math.abs(lat)));
        String ew = Integer.toString((int) Math.round(Math.abs(lng)));

        // Latitude magnitude is at most 900, so three digits always fit. For example, 5.0 degrees
        // gives "050".
        while (ns.length() < 3) {
            ns = "0" + ns;
        }
        // Longitude magnitude can reach 1800, so four digits are needed. For example, 47.63N
        // 122.34W gives "tile_476N1223W".
        while (ew.length() < 4) {
            ew = "0" + ew;
        }

        // tile_<lat>N|S<lng>E|W: latitude in tenths of a degree padded to 3 digits,
        // longitude in tenths of a degree padded to 4 digits
        return "tile_" + (lat < 0 ? (ns + "S") : (ns + "N")) + (lng < 0 ? (ew + "W") : (ew + "E"));
    }
}
