/*
 * Collects optional profile fields for one subject and renders them as a JSON string that holds
 * only the fields that are set. fromMap fills an instance from string key/value pairs keyed by the
 * same names toJson writes. Along the way it parses the numeric fields, the gender enum and the
 * attribute JSON.
 */
package com.almeren.client.android;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Demographic implements Record {
    private String provider;
    private int age;
    private Preferences.Gender gender;
    private String firstName;
    private String lastName;
    private String zip;
    private String locale;
    private String education;
    private String income;
    private String relationshipStatus;
    private String ethnicity;
    private Integer children;
    private List<Attribute> attributes;

    public Demographic() {

    }

    public String toJson() {
        // Stays true unless some field passes its set-test below, and decides between returning a
        // JSON string and null.
        boolean empty = true;
        JSONObject j = new JSONObject();
        try {
            if(provider != null) {
                empty = false;
                j.put("provider", provider);
            }
            // age is a primitive, so 0 (its default) and negative values count as unset and are
            // left out.
            if(age > 0) {
                empty = false;
                j.put("age", age);
            }
            if(gender != null) {
                empty = false;
                j.put("gender", gender);
            }
            if(firstName != null) {
                empty = false;
                j.put("firstName", firstName);
            }
            if(lastName != null) {
                empty = false;
                j.put("lastName", lastName);
            }
            if(zip != null) {
                empty = false;
                j.put("zip", zip);
            }
            if(education != null) {
                empty = false;
                j.put("education", education);
            }
            if(income != null) {
                empty = false;
                j.put("income", income);
            }
            if(ethnicity != null) {
                empty = false;
                j.put("ethnicity", ethnicity);
            }
            if(relationshipStatus != null) {
                empty = false;
                j.put("relationshipStatus", relationshipStatus);
            }
            // children is nullable, so null and negative values are left out while 0 is written;
            // for example, children 0 gives "children":0.
            if(children != null && children > -1) {
                empty = false;
                j.put("children", children);
            }
            // Any non-null list counts as set. For an empty list, toJsonArray returns null and
            // org.json drops a key put with null, so no "attribute" key appears. The result is
            // still not null, and is "{}" when nothing else is set.
            if(attributes != null) {
                empty = false;
                j.put("attribute", getAttributesJson());
            }
            if(locale != null) {
                empty = false;
                j.put("locale", locale);
            }

        } catch (JSONException e) {
            AgentLog.error("LocationSdk", "Failed to convert Demographic to JSON. ", e);
        }

        // Returns null, not "{}", when no field was set, as with a freshly constructed
        // Demographic.
        return empty ? null : j.toString();
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(Preferences.Gender gender) {
        this.gender = gender;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setZip(String zip){ this.zip = zip;}

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setEducation(String education) { this.education = education;}

    public void setIncome(String income) { this.income = income;}

    public void setRelationshipStatus(String relationshipStatus) { this.relationshipStatus = relationshipStatus;}

    public void setEthnicity(String ethnicity) { this.ethnicity = ethnicity;}

    public void setChildren(Integer children) { this.children = children;}

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> atts) {
        this.attributes = atts;
    }

    /**
     * Empty or unparsable JSON gives an empty or partial list, which is non-null and so counts as
     * set in toJson.
     */
    public void setAttributesFromJson(String json) {
        List<Attribute> atts = Attribute.fromJsonString(json);
        setAttributes(atts);
    }

    public JSONArray getAttributesJson() {
        return Attribute.toJsonArray(getAttributes());
    }

    /**
     * Keys are matched exactly and case-sensitively, and unknown keys are ignored. Iteration order
     * does not matter because each key sets a different field.
     */
    static public Demographic fromMap(HashMap<String, String> inputMap) {
        Demographic demo = new Demographic();

        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            // Each entry has its own try, so a bad value is logged and skipped while the others
            // still apply. For example, age="30" plus children="two" sets age to 30 and logs a
            // warning for children.
            try {
                if(entry.getKey().equals("provider")) {
                    demo.setProvider(entry.getValue());
                } else if(entry.getKey().equals("age")) {
                    // Integer.valueOf throws NumberFormatException on a non-numeric or null value,
                    // and the result is unboxed into the int age.
                    demo.setAge(Integer.valueOf(entry.getValue()));
                } else if(entry.getKey().equals("gender")) {
                    // Enum.valueOf needs the exact constant name and throws on anything else,
                    // including null.
                    demo.setGender(Preferences.Gender.valueOf(entry.getValue()));
                } else if(entry.getKey().equals("firstName")) {
                    demo.setFirstName(entry.getValue());
                } else if(entry.getKey().equals("lastName")) {
                    demo.setLastName(entry.getValue());
                } else if(entry.getKey().equals("zip")) {
                    demo.setZip(entry.getValue());
                } else if(entry.getKey().equals("education")) {
                    demo.setEducation(entry.getValue());
                } else if(entry.getKey().equals("income")) {
                    demo.setIncome(entry.getValue());
                } else if(entry.getKey().equals("ethnicity")) {
                    demo.setEthnicity(entry.getValue());
                } else if(entry.getKey().equals("relationshipStatus")) {
                  demo.setRelationshipStatus(entry.getValue());
                } else if(entry.getKey().equals("children")) {
                  demo.setChildren(Integer.valueOf(entry.getValue()));
                } else if(entry.getKey().equals("attribute")) {
                    demo.setAttributesFromJson(entry.getValue());
                } else if(entry.getKey().equals("locale")) {
                    demo.setLocale(entry.getValue());
                }
            } catch (Exception e) {
                AgentLog.warn("LocationSdk", String.format(Locale.US, "Error setting Demographic - %s",entry.getKey()));
            }
        }

        return demo;
    }

}
