/*
 * Network error: prefixes the message with "[Network]: " and reports the networking code.
 * ConsentRequestTask builds it for non-200 statuses, empty bodies, unknown hosts and timeouts.
 */
package com.ralrero.consent.exception;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ConsentManagerNetworkException
        extends ConsentManagerException {

    public ConsentManagerNetworkException(@NonNull String message, @Nullable Exception cause) {
        super(String.format("[%s]: %s", "Network", message), cause);
    }

    public ConsentManagerNetworkException(@NonNull String message) {
        super(String.format("[%s]: %s", "Network", message));
    }

    @Override
    public int getCode() {
        return ConsentManagerErrorCode.NETWORKING.getErrorCode();
    }
}
