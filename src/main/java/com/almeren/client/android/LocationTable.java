/*
 * Describes the location SQLite table: its column names, CREATE and ALTER statements and
 * newest-first ordering. It also maps an Android Location to insertable ContentValues.
 * LocationRecord.fromCursor reads rows back through the same column constants.
 */
package com.almeren.client.android;

import android.content.ContentValues;
import android.location.Location;
import android.support.annotation.Nullable;

class LocationTable extends TableDescriptor {

  public static final String PROVIDER = "provider";
  public static final String SOURCE = "source";
  public static final String LATITUDE = "latitude";
  public static final String LONGITUDE = "longitude";
  public static final String ACCURACY = "accuracy";
  public static final String BEARING = "bearing";
  public static final String SPEED = "speed";
  public static final String TIME = "time";
  public static final String ALTITUDE = "altitude";
  public static final String SYNC = "sync";

  public LocationTable(String schema, String prefix) {
    super(schema, prefix, "location");
  }

  /**
   * Latitude, longitude and time are NOT NULL, so every insert must supply them; sync stays
   * nullable.
   */
  public String createTableSql() {
    final SqlTable t = createTable(getTableName())
        .column(getIdColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
        .column(LATITUDE, "REAL", "NOT NULL")
        .column(LONGITUDE, "REAL", "NOT NULL")
        .column(BEARING, "REAL")
        .column(ACCURACY, "REAL")
        .column(SPEED, "REAL")
        .column(PROVIDER, "STRING")
        .column(SOURCE, "STRING")
        .column(ALTITUDE, "REAL")
        .column(TIME, "INTEGER", "NOT NULL")
        .column(SYNC, "INTEGER");
    return t.toString();
  }

  /**
   * Adds the source column to an existing table that lacks it, since createTableSql already
   * includes it.
   */
  public String addSourceSql() {
    return "ALTER TABLE " + getTableName() + " ADD " + SOURCE + " STRING";
  }

  @Override
  public String getOrderBy() {
    // Newest rows first, by time.
    return orderBy(TIME, "DESC");
  }

  /**
   * Optional measurements and source are put only when present, which leaves those columns NULL.
   */
  public ContentValues toContentValues(Location location, @Nullable String source) {
    ContentValues values = new ContentValues();
    values.put(LATITUDE, location.getLatitude());
    values.put(LONGITUDE, location.getLongitude());
    // prefer the network location type from the extras over the provider name
    if (location.getExtras() != null && location.getExtras().containsKey("networkLocationType")) {
      values.put(PROVIDER, location.getExtras().get("networkLocationType").toString());
    } else {
      values.put(PROVIDER, location.getProvider());
    }
    if (location.hasAltitude()) {
      values.put(ALTITUDE, location.getAltitude());
    }
    if (location.hasBearing()) {
      values.put(BEARING, location.getBearing());
    }
    if (location.hasAccuracy()) {
      values.put(ACCURACY, location.getAccuracy());
    }
    if (location.hasSpeed()) {
      values.put(SPEED, location.getSpeed());
    }
    if (source != null) {
      values.put(SOURCE, source);
    }
    // A time of 0 is replaced by the current wall-clock time, so the NOT NULL time column always
    // gets a usable value.
    values.put(TIME, location.getTime() == 0 ? System.currentTimeMillis() : location.getTime());
    values.put(SYNC, (Integer) null);
    return values;
  }
}
