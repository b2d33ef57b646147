/*
 * Callbacks the consent form activity passes to its handler, in attach, show, hide, detach order.
 */
package com.ralrero.consent.activity;

import android.app.Activity;

public interface FormLifecycle {
    void onAttach(Activity activity);
    void onShow();
    void onHide();
    void onDetach(Activity activity);
}
