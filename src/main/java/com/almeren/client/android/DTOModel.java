package com.almeren.client.android;

import android.support.annotation.NonNull;

/**
 * Converts between a domain model and its DTO form; fromModel returns a DTO so calls can be
 * chained into toModel.
 */
interface DTOModel<MODEL> {

    DTOModel<MODEL> fromModel(@NonNull MODEL model);

    @NonNull
    MODEL toModel();

}
