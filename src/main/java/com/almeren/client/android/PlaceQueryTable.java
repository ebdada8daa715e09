/*
 * Describes the placeQuery table, which has an autoincrement id, a nullable integer sync column
 * and a BLOB data column. Its CREATE statement is built with TableDescriptor's helpers.
 */
package com.almeren.client.android;

class PlaceQueryTable extends TableDescriptor {

  public static final String DATA = "data";
  public static final String SYNC = "sync";

  public PlaceQueryTable(String schema, String prefix) {
    super(schema, prefix, "placeQuery");
  }

  public String createTableSql() {
    final SqlTable t = createTable(getTableName())
        .column(getIdColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
        .column(SYNC, "INTEGER")
        .column(DATA, "BLOB");
    return t.toString();
  }

}
