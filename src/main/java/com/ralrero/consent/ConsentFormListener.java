package com.ralrero.consent;

import com.ralrero.consent.exception.ConsentManagerException;

/**
 * A listener for consent form events that are emitted by ConsentForm
 */
public interface ConsentFormListener {

    /**
     * Called when the consent form has finished loading and can be shown.
     */
    void onConsentFormLoaded();

    /**
     * Called when the consent form encounters a problem and can't be used.
     *
     * @param e The exception that caused the form to not load or not show.
     */
    void onConsentFormError(ConsentManagerException e);

    /**
     * Called when the consent form is shown to the user.
     */
    void onConsentFormOpened();

    /**
     * Called when the form is closed.
     */
    void onConsentFormClosed(Consent consent);
}
