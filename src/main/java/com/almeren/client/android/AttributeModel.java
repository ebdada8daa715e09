/*
 * Maps a name/value pair between an Attribute record and this model. toModel builds a new
 * Attribute from the two fields, and fromModel casts its argument to Attribute and copies both
 * values into a fresh AttributeModel.
 */
package com.almeren.client.android;

import android.support.annotation.NonNull;

class AttributeModel implements DTOModel {
    private String name;
    private String value;

    @Override
    public DTOModel fromModel( @NonNull Object o) {
        // Any argument that is not an Attribute throws ClassCastException here.
        final Attribute attributeRecord = (Attribute) o;
        return fromAttributeRecord(attributeRecord);
    }

    @NonNull
    @Override
    public Object toModel() {
        return toAttributeRecord();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this so that calls can be chained, as fromAttributeRecord does.
     */
    public AttributeModel setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AttributeModel setValue(String value) {
        this.value = value;
        return this;
    }

    @NonNull
    public Attribute toAttributeRecord() {
        return new Attribute(
                getName(),
                getValue()
        );
    }

    /**
     * Returns a new instance and leaves the receiver's own fields unchanged.
     */
    public DTOModel<Attribute> fromAttributeRecord(@NonNull Attribute attributeRecord) {
        return new AttributeModel()
                .setName(attributeRecord.getName())
                .setValue(attributeRecord.getValue());
    }
}
