/*
 * Callback with empty default methods, so a subclass overrides only the outcomes it needs. The
 * tasks here call it from onPostExecute.
 */
package com.ralrero.consent.task;

import android.support.annotation.NonNull;

import com.ralrero.consent.exception.ConsentManagerException;

public abstract class Callback<OutputType> {
    public void onSuccess(@NonNull OutputType result) {
    }

    public void onFailure(@NonNull ConsentManagerException error) {
    }
}
