/*
 * Runs one consent round trip in the order the library needs it. It sets the locale, registers
 * storage and a custom vendor, and requests a consent info update, spinning the main looper until
 * the update listener fires. Then it loads the form, shows it as an activity and pushes an
 * accepted consent through the form's JavaScript bridge, printing the manager's state along the
 * way. Load depends on the form URL that the update produced, and only the bridge reply changes
 * the printed status.
 */
package com.ralrero.consent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralrero.consent.activity.ConsentFormActivity;
import com.ralrero.consent.exception.ConsentManagerException;
import com.ralrero.consent.stub.ConsentServer;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, not a test: an app in Germany asks for its user's consent, under
 * Robolectric as the Android host, against the stub consent server. Robolectric's WebView runs no
 * page, so the example does the WebView's part (page finished) and the page's (Accept).
 * Run it with: mvn -B -q test -Dtest=ConsentExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentExample {

    @Test
    public void run() throws Exception {
        // The update request reports the default locale as the device locale, and Germany makes
        // the stub server answer with the GDPR zone.
        Locale.setDefault(Locale.GERMANY);
        // Try-with-resources closes the stub server when the run ends, including when the failure
        // listener throws.
        try (ConsentServer server = new ConsentServer()) {
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            final ConsentManager manager = ConsentManager.getInstance(app);
            manager.setStorage(ConsentManager.Storage.SHARED_PREFERENCE);
            manager.setCustomVendor(new Vendor("Partner", "com.partner", "https://partner.example/privacy"));

            // A one-element array lets the anonymous listener set a flag that the method reads,
            // since a captured local must be effectively final.
            final boolean[] updated = {false};
            manager.requestConsentInfoUpdate("example-app-key", server.checkUrl(), new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(Consent consent) {
                    updated[0] = true;
                    System.out.println("zone: " + manager.getConsentZone());
                    System.out.println("status: " + manager.getConsentStatus());
                    System.out.println("should show: " + manager.shouldShowConsentDialog());
                }

                @Override
                public void onFailedToUpdateConsentInfo(ConsentManagerException exception) {
                    throw new IllegalStateException(exception.getReason());
                }
            });
            // Idles the main looper until the listener has run; unlike the test helper there is no
            // timeout, so a server that never answers keeps this loop spinning.
            while (!updated[0]) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            ConsentForm form = new ConsentForm.Builder(app).withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormLoaded() {
                    System.out.println("form loaded");
                }

                @Override
                public void onConsentFormError(ConsentManagerException e) {
                    System.out.println("form error: " + e.getReason());
                }

                @Override
                public void onConsentFormOpened() {
                    System.out.println("form opened");
                }

                @Override
                public void onConsentFormClosed(Consent consent) {
                    System.out.println("form closed: " + consent.toJSONObject());
                }
            }).build();
            form.load();
            System.out.println("form page: " + shadowOf(form.webView).getLastLoadedUrl());
            // The WebView's part: the page has finished loading.
            shadowOf(form.webView).getWebViewClient().onPageFinished(form.webView, manager.formUrl);

            // Under Robolectric this only records an intent on the host; building
            // ConsentFormActivity from that intent is what actually opens the form.
            form.showAsActivity();
            Intent started = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(ConsentFormActivity.class, started).setup();

            // The page's part: the user taps Accept, and the page sends its consent back.
            JSONObject accepted = manager.getConsent().toJSONObject()
                    .put("status", "PERSONALIZED")
                    .put("acceptedVendors", new JSONArray().put("com.partner"));
            ((ConsentForm.JsBridge) shadowOf(form.webView).getJavascriptInterface("ConsentManager"))
                    .send(accepted.toString());

            System.out.println("status now: " + manager.getConsentStatus());
            System.out.println("should show now: " + manager.shouldShowConsentDialog());
            // com.partner is in acceptedVendors and the status is no longer UNKNOWN, so the vendor
            // check reads TRUE.
            System.out.println("consent for com.partner: " + manager.hasConsentForVendor("com.partner"));
            System.out.println("IAB consent string: " + manager.getIabConsentString());
            // The subject flag is written only because storage was set to SHARED_PREFERENCE; in
            // the GDPR zone it reads "1".
            System.out.println("IABConsent_SubjectToGDPR: " + PreferenceManager.getDefaultSharedPreferences(app)
                    .getString("IABConsent_SubjectToGDPR", null));
        }
    }
}
