/*
 * Describes the sensorData table and turns a sensor reading into ContentValues for insert. Type
 * and time are NOT NULL, while attribute and sync may be null.
 */
package com.almeren.client.android;

import android.content.ContentValues;

class SensorDataTable extends TableDescriptor {

  public static final String TYPE = "type";
  public static final String ATTRIBUTE = "attribute";
  public static final String TIME = "time";
  public static final String SYNC = "sync";

  public SensorDataTable(String schema, String prefix) {
    super(schema, prefix, "sensorData");
  }

  public String createTableSql() {
    final SqlTable t = createTable(getTableName())
        .column(getIdColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
        .column(TYPE, "STRING", "NOT NULL")
        .column(ATTRIBUTE, "BLOB")
        .column(TIME, "INTEGER", "NOT NULL")
        .column(SYNC, "INTEGER");
    return t.toString();
  }

  /**
   * r must be a SensorReading or the cast throws ClassCastException, and sync is written as NULL
   * for every row.
   */
  public ContentValues toContentValues(Record r) {
    SensorReading read = (SensorReading) r;
    ContentValues values = new ContentValues();
    values.put(TYPE, read.getType());
    values.put(ATTRIBUTE, read.getAttributesJson());
    values.put(TIME, read.getTime());
    values.put(SYNC, (Integer) null);
    return values;
  }

}
