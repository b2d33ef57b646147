/*
 * Shared test steps. newManager clears the ConsentManager singleton through reflection and builds
 * it again on the Robolectric application. update runs a consent info update to completion by
 * idling the main looper until the Update listener holds an answer. updateAs first sets the
 * default locale, which the stub server answers by, and turns a failure into an AssertionError.
 */
package com.ralrero.consent;

import android.content.Context;

import com.ralrero.consent.exception.ConsentManagerException;
import com.ralrero.consent.stub.ConsentServer;

import java.lang.reflect.Field;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the tests: a fresh ConsentManager per test and updates against the stub. */
final class ConsentTestSupport {

    private ConsentTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the next getInstance builds the manager anew. */
    static ConsentManager newManager() throws Exception {
        Field instance = ConsentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target is null; the next getInstance then builds a manager
        // that reads its storage afresh.
        instance.set(null, null);
        return ConsentManager.getInstance(context());
    }

    /** Runs the main looper until the update reports back. */
    static Update update(ConsentManager manager, String appKey, String url) throws Exception {
        Update update = new Update();
        manager.requestConsentInfoUpdate(appKey, url, update);
        // Polling gives up after 15 seconds, so a server that never answers fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (update.consent == null && update.error == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to the consent info update");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return update;
    }

    static Consent updateAs(ConsentManager manager, ConsentServer server, Locale locale) throws Exception {
        Locale.setDefault(locale);
        Update update = update(manager, "app-key", server.checkUrl());
        if (update.error != null) {
            throw new AssertionError(update.error.getReason());
        }
        return update.consent;
    }

    static final class Update implements ConsentInfoUpdateListener {
        /**
         * Volatile, so the polling loop sees a write even if it is made on another thread.
         */
        volatile Consent consent;
        volatile ConsentManagerException error;

        @Override
        public void onConsentInfoUpdated(Consent consent) {
            this.consent = consent;
        }

        @Override
        public void onFailedToUpdateConsentInfo(ConsentManagerException exception) {
            this.error = exception;
        }
    }
}
