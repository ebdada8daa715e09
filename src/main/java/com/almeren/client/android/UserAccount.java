/*
 * Plain mutable holder for a user's id, identifier, contact details, password and two email flags.
 * Every setter returns the same instance so calls can be chained, which UserDto.toAccount uses to
 * build an account in one expression.
 */
package com.almeren.client.android;

class UserAccount {
    /**
     * Stays 0 until setUserId is called.
     */
    private long userId;
    private String identifier;
    private String email;
    private String phone;
    private String password;

    private boolean emailVerified;
    private boolean emailOptIn;

    /**
     * Both flags start false, the same as the Java default for boolean fields, so a new account
     * reads as unverified and not opted in.
     */
    public UserAccount() {
        setEmailVerified(false);
        setEmailOptIn(false);
    }

    public long getUserId() {
        return userId;
    }

    public UserAccount setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UserAccount setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public UserAccount setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public UserAccount setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public UserAccount setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UserAccount setPassword(String password) {
        this.password = password;
        return this;
    }

    public boolean isEmailOptIn() {
        return emailOptIn;
    }

    public UserAccount setEmailOptIn(boolean emailOptIn) {
        this.emailOptIn = emailOptIn;
        return this;
    }
}
