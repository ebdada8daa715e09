/*
 * Converts lists of name/value pairs to and from a JSON array of objects with "name" and "value"
 * keys. The record classes use it for their free-form attributes. A null field survives a round
 * trip as a missing key.
 */
package com.almeren.client.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Attribute {

    private String name;
    private String value;

    public Attribute() {

    }

    public Attribute(String name) {
        this.name = name;
    }

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String newVal) {
        value = newVal;
    }

    static public String toJsonString(List<Attribute> atts) {
        JSONArray a = toJsonArray(atts);
        // Passes on toJsonArray's null for a null or empty list, so the result is null rather than
        // "[]".
        return a == null ? null : a.toString();
    }

    static public JSONArray toJsonArray(List<Attribute> atts) {
        JSONArray attributeArray = null;
        // A null or empty list yields null, not an empty array, so every caller must accept a null
        // result.
        if(atts != null && atts.size() > 0 ) {
            //add attributes
            attributeArray = new JSONArray();
            for(Attribute attribute : atts) {
                try {
                    JSONObject attSet = new JSONObject();
                    attSet.put("name", attribute.getName());
                    // org.json removes a key put with a null value, so an attribute with a null
                    // name or value is written without that key.
                    attSet.put("value", attribute.getValue());
                    attributeArray.put(attSet);
                } catch (JSONException e) {
                    // A failed element is logged and skipped, and the remaining attributes are
                    // still added.
                    AgentLog.error("LocationSdk", "Error creating Attribute JSON.", e);
                }
            }
        }

        return attributeArray;
    }

    static public List<Attribute> fromJsonString(String json) {
        List<Attribute> attributes = new ArrayList<>();
        // Null or empty input returns an empty list, never null.
        if(!TextUtils.isEmpty(json)) {
            try {
                JSONArray attJsonArray = new JSONArray(json);
                for (int j = 0; j < attJsonArray.length(); j++) {
                    JSONObject attJsonObj = attJsonArray.getJSONObject(j);
                    JSONArray names = attJsonObj.names();
                    String attName = null;
                    String attValue = null;
                    // names() is null for an empty object, which then becomes an Attribute with
                    // both fields null.
                    for (int k = 0; names != null && k < names.length(); k++) {
                        String name = names.getString(k);
                        String val = attJsonObj.getString(names.getString(k));
                        if (name.equals("name")) {
                            attName = val;
                        }
                        if (name.equals("value")) {
                            attValue = val;
                        }
                    }
                    // Keys other than name and value are ignored, and a missing key leaves its
                    // field null.
                    Attribute att = new Attribute(attName, attValue);
                    attributes.add(att);
                }
            } catch (JSONException e) {
                AgentLog.error("LocationSdk", "Error Parsing JSON to Attributes.", e);
            }
        }

        return attributes;
    }
}
