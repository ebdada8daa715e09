/*
 * Converts between the user shape that ServerApi.getUser receives from Gson and UserAccount,
 * copying all seven fields one to one in each direction. The DTOModel methods delegate to these
 * typed conversions.
 */
package com.almeren.client.android;

import android.support.annotation.NonNull;

class UserDto implements DTOModel {
    private long id;
    private String identifier;
    private String email;
    private String phone;
    private String password;
    private boolean emailVerified;
    private boolean emailOptIn;

    @NonNull
    public UserAccount toAccount() {
        return new UserAccount()
                .setUserId(id)
                .setIdentifier(identifier)
                .setEmail(email)
                .setPhone(phone)
                .setPassword(password)
                .setEmailVerified(emailVerified)
                .setEmailOptIn(emailOptIn);
    }

    /**
     * Overwrites this instance's fields in place and returns it, so it can be chained on a new
     * UserDto.
     */
    public UserDto fromAccount(@NonNull UserAccount account) {
        this.id = account.getUserId();
        this.identifier = account.getIdentifier();
        this.email = account.getEmail();
        this.phone = account.getPhone();
        this.password = account.getPassword();
        this.emailVerified = account.isEmailVerified();
        this.emailOptIn = account.isEmailOptIn();
        return this;
    }

    @Override
    public DTOModel fromModel(@NonNull Object model) {
        // The cast throws ClassCastException when model is not a UserAccount.
        return fromAccount((UserAccount) model);
    }

    @Override
    @NonNull
    public Object toModel() {
        return toAccount();
    }
}
