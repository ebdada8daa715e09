/*
 * Holds a device's identifier, hardware, carrier and OS details plus an optional list of extra
 * attributes. It serializes them into a JSONObject or its string form.
 */
package com.almeren.client.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Device implements Record {
	private String identifierType;
	private String identifier;
	private String make;
	private String model;
	private String carrier;
	private String osName;
	private String osVersion;
	private boolean optOut;
    private List<Attribute> attributes;

	public Device() {
		
	}

	public String toJsonString() {
		return toJson().toString();
	}
	
	/**
	 * org.json removes a key put with a null value, so unset fields are absent. The attribute list
	 * goes under "alternateIdentifier" and is absent when there are none.
	 */
	public JSONObject toJson() {
		JSONObject  json = new JSONObject();
		try {
			json.put("identifierType", getIdentifierType());
			json.put("identifier", getIdentifier());
			json.put("make", getMake());
			json.put("model", getModel());
			json.put("carrier", getCarrier());
			json.put("osName", getOsName());
			json.put("osVersion", getOsVersion());
			json.put("alternateIdentifier", getAttributesJson());
		} catch (JSONException e) {
			AgentLog.error("LocationSdk", "Failed to create JSON String for Device", e);
		}
		
		return json;
	}
	
	public String getIdentifierType() {
		return identifierType;
	}

	public void setIdentifierType(String identifierType) {
		this.identifierType = identifierType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

    public List<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * The list is created on the first add, so getAttributes returns null until then; duplicates
     * are kept.
     */
    public void addAttribute(Attribute att) {
        if(attributes == null) {
            attributes = new ArrayList<>();
        }
        attributes.add(att);
    }

	/**
	 * optOut is stored and read here, but toJson does not write it.
	 */
	public void setOptOut(boolean optOut) {
		this.optOut = optOut;
	}

	public boolean isOptOut() {
		return optOut;
	}

    /**
     * Null when no attribute has been added.
     */
    public JSONArray getAttributesJson() {
        return Attribute.toJsonArray(getAttributes());
    }
}
