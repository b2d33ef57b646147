/*
 * Form error: tags the message as "[Form]: message" before passing it to the base class. It
 * reports the same internal code as the base class.
 */
package com.ralrero.consent.exception;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ConsentManagerFormException extends ConsentManagerException {

    public ConsentManagerFormException(@NonNull String message, @Nullable Exception cause) {
        super(String.format("[%s]: %s", "Form", message), cause);
    }

    public ConsentManagerFormException(@NonNull String message) {
        super(String.format("[%s]: %s", "Form", message));
    }

    /**
     * Overridden, but yields the value the base class already returns.
     */
    @Override
    public int getCode() {
        return ConsentManagerErrorCode.INTERNAL.getErrorCode();
    }
}
