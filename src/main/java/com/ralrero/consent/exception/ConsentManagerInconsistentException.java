/*
 * Error for inconsistent state: prefixes the message with "[Inconsistent]: " and reports the
 * inconsistent code instead of the internal one, so callers can tell it apart through getCode.
 */
package com.ralrero.consent.exception;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ConsentManagerInconsistentException
        extends ConsentManagerException {

    public ConsentManagerInconsistentException(@NonNull String message, @Nullable Exception cause) {
        // For example, message "x" makes getReason return "Consent Manager [Inconsistent]: x".
        super(String.format("[%s]: %s", "Inconsistent", message), cause);
    }

    public ConsentManagerInconsistentException(@NonNull String message) {
        super(String.format("[%s]: %s", "Inconsistent", message));
    }

    @Override
    public int getCode() {
        return ConsentManagerErrorCode.INCONSISTENT.getErrorCode();
    }
}
