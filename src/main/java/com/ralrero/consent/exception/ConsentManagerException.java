/*
 * Holds an error message and an optional cause for the consent manager. It is a plain object, not
 * a Throwable, so it is handed to callbacks rather than thrown. Subclasses prefix the message and
 * override the code.
 */
package com.ralrero.consent.exception;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

public class ConsentManagerException {
    @NonNull
    private final String message;
    @Nullable
    private final Exception cause;

    public ConsentManagerException(@NonNull String message) {
        this.message = message;
        this.cause = null;
    }

    public ConsentManagerException(@NonNull String message,
                                   @Nullable Exception cause) {
        this.message = message;
        this.cause = cause;
    }

    /**
     * With no cause, message "x" gives "Consent Manager x"; with a cause, the cause's toString is
     * appended after " - ".
     */
    public String getReason() {
        return cause == null ?
                String.format("%s %s", "Consent Manager", message) :
                String.format(Locale.ENGLISH, "%s %s - %s", "Consent Manager", message, cause);
    }

    /**
     * Base errors report the internal code.
     */
    public int getCode() {
        return ConsentManagerErrorCode.INTERNAL.getErrorCode();
    }
}
