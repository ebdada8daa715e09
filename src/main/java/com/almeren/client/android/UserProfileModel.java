package com.almeren.client.android;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns this model into a UserProfile record: id becomes profileId, userId becomes profileUserId,
 * and each AttributeModel becomes an Attribute through toAttributeRecord. toModel is the entry
 * point for that direction, while fromModel casts its argument to UserProfile and hands it to
 * fromUserProfile.
 */
class UserProfileModel implements DTOModel {
    long id;
    long userId;
    List<AttributeModel> attribute;

    @Override
    public DTOModel fromModel(@NonNull Object o) {
        // Any argument that is not a UserProfile throws ClassCastException.
        final UserProfile userProfileRecord = (UserProfile) o;
        return fromUserProfile(userProfileRecord);
    }

    @NonNull
    @Override
    public Object toModel() {
        return toUserProfile();
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public List<AttributeModel> getAttribute() {
        return attribute;
    }

    private List<Attribute> toAttributeRecords() {
        final List<Attribute> attributeRecords = new ArrayList<>();
        // Expects attribute to be set. The records keep the list's order, one record per model.
        for (AttributeModel attribute : getAttribute()) {
            attributeRecords.add(attribute.toAttributeRecord());
        }
        return attributeRecords;
    }

    @NonNull
    public UserProfile toUserProfile() {
        return new UserProfile()
                .setProfileId(getId())
                .setProfileUserId(getUserId())
                .setAttributes(toAttributeRecords());
    }

    public DTOModel<UserProfile> fromUserProfile(@NonNull UserProfile userProfileRecord) {
        throw new RuntimeException("Not implemented.");
    }
}
