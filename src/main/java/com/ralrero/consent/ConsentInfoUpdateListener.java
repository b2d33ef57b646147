package com.ralrero.consent;

import android.support.annotation.UiThread;

import com.ralrero.consent.exception.ConsentManagerException;

/**
 * Result of a consent info update, which must succeed before ConsentForm.load() can proceed.
 */
public interface ConsentInfoUpdateListener {
    /**
     * Called on the ui thread when we have vendors information for this user
     */
    @UiThread
    void onConsentInfoUpdated(Consent consent);

    /**
     * Called on the ui thread when was error requesting consent info update this user
     */
    @UiThread
    void onFailedToUpdateConsentInfo(final ConsentManagerException exception);
}
