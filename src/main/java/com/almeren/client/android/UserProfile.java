package com.almeren.client.android;

import java.util.List;

/**
 * Holds a profile's id, owning user id and attribute records. Each setter returns this so that
 * UserProfileModel.toUserProfile can chain them.
 */
class UserProfile {
    long profileId;
    long profileUserId;
    List<Attribute> attributes;

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public UserProfile setAttributes(List<Attribute> attributes) {
        // Stores the caller's list itself, so later changes to that list show through
        // getAttributes.
        this.attributes = attributes;
        return this;
    }

    public UserProfile setProfileId(long profileId) {
        this.profileId = profileId;
        return this;
    }

    public UserProfile setProfileUserId(long profileUserId) {
        this.profileUserId = profileUserId;
        return this;
    }
}
