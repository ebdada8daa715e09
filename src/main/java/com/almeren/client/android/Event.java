/*
 * Represents one tracked event tied to app, subject, session and pageview keys, with a role, type,
 * timestamp and optional attributes. It serializes one event or a list of events to org.json
 * objects. Attributes can be set as a list or from the JSON string form Attribute produces. They
 * can be read back as that string or as an array.
 */
package com.almeren.client.android;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 class Event implements Record {

    private String appKey;
    private String subjectKey;
    private String pageviewKey;
    private String sessionKey;
    private String eventRole;
    private String eventType;
    private Long time;
    /**
     * Package-private, so classes in this package can read or replace the list without going
     * through the setter.
     */
    List<Attribute> attributes;

    /**
     * Null fields, including a null time or a null attribute array, are dropped by org.json's put
     * and do not appear in the object.
     */
    public JSONObject toJson() {
        JSONObject  json = new JSONObject();
        try {
            json.put("appKey", getAppKey());
            json.put("subjectKey", getSubjectKey());
            json.put("sessionKey", getSessionKey());
            json.put("pageviewKey", getPageviewKey());
            json.put("eventRole", getEventRole());
            json.put("eventType", getEventType());
            json.put("attribute", getAttributesArray());
            json.put("time", getTime());
        } catch (JSONException e) {
            AgentLog.error("LocationSdk", "Failed to create JSON String for Event", e);
        }

        return json;
    }

    /**
     * Keeps the list's order; the list must not be null, and an empty list gives an empty array.
     */
    static public JSONArray toJsonArray(List<Event> events) {
        JSONArray a = new JSONArray();

        for(Event e : events)
            a.put(e.toJson());

        return a;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSubjectKey() {
        return subjectKey;
    }

    public void setSubjectKey(String subjectKey) {
        this.subjectKey = subjectKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getPageviewKey() {
      return pageviewKey;
    }

    public void setPageviewKey(String pageviewKey) {
      this.pageviewKey = pageviewKey;
    }

    public String getEventRole() {return eventRole;}

    public void setEventRole(String eventRole) {this.eventRole = eventRole;}

    public String getEventType() {return eventType;}

    public void setEventType(String eventType) {this.eventType = eventType;}

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public List<Attribute> getAttributes() {return attributes;}

    public void setAttributes(List<Attribute> attributes) {this.attributes = attributes;}

    /**
     * String form of the attribute array, null when the list is null or empty.
     */
    public String getAttributesJson() {
        return Attribute.toJsonString(getAttributes());
    }

    public void setAttributesFromJson(String json) {
        List<Attribute> atts = Attribute.fromJsonString(json);
        setAttributes(atts);
    }

    public JSONArray getAttributesArray() {
        return Attribute.toJsonArray(getAttributes());
    }
}
