package com.almeren.client.android;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Events stored until they are synced, with their attributes as JSON text.
 */
class EventTable extends TableDescriptor {

  public static final String APP_KEY = "appKey";
  public static final String SUBJECT_KEY = "subjectKey";
  public static final String SESSION_KEY = "sessionKey";
  public static final String PAGEVIEW_KEY = "pageviewKey";
  public static final String EVENT_ROLE = "eventRole";
  public static final String EVENT_TYPE = "eventType";
  public static final String ATTRIBUTE = "attribute";
  public static final String TIME = "time";
  public static final String SYNC = "sync";

  public EventTable(String schema, String prefix) {
    super(schema, prefix, "event");
  }

  public String createTableSql() {
    final SqlTable t = createTable(getTableName())
        .column(getIdColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
        .column(APP_KEY, "STRING")
        .column(SUBJECT_KEY, "STRING")
        .column(SESSION_KEY, "STRING")
        .column(PAGEVIEW_KEY, "STRING")
        .column(EVENT_ROLE, "STRING")
        .column(EVENT_TYPE, "STRING", "NOT NULL")
        .column(ATTRIBUTE, "BLOB")
        .column(TIME, "INTEGER", "NOT NULL")
        .column(SYNC, "INTEGER");
    return t.toString();
  }

  public ContentValues toContentValues(Event event) {
    ContentValues values = new ContentValues();
    values.put(APP_KEY, event.getAppKey());
    values.put(SUBJECT_KEY, event.getSubjectKey());
    values.put(SESSION_KEY, event.getSessionKey());
    values.put(PAGEVIEW_KEY, event.getPageviewKey());
    values.put(EVENT_ROLE, event.getEventRole());
    values.put(EVENT_TYPE, event.getEventType());
    values.put(ATTRIBUTE, event.getAttributesJson());
    values.put(TIME, event.getTime());
    values.put(SYNC, (Integer) null);
    return values;
  }

  public Event fromCursor(Cursor cursor) {
    Event event = new Event();
    event.setAppKey(cursor.getString(cursor.getColumnIndexOrThrow(APP_KEY)));
    event.setSubjectKey(cursor.getString(cursor.getColumnIndexOrThrow(SUBJECT_KEY)));
    event.setSessionKey(cursor.getString(cursor.getColumnIndexOrThrow(SESSION_KEY)));
    event.setPageviewKey(cursor.getString(cursor.getColumnIndexOrThrow(PAGEVIEW_KEY)));
    event.setEventRole(cursor.getString(cursor.getColumnIndexOrThrow(EVENT_ROLE)));
    event.setEventType(cursor.getString(cursor.getColumnIndexOrThrow(EVENT_TYPE)));
    event.setAttributesFromJson(cursor.getString(cursor.getColumnIndexOrThrow(ATTRIBUTE)));
    event.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(TIME)));
    return event;
  }
}
