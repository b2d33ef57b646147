/*
 * Exercises ConsentForm's load, show and result handling against the stub server, checking the
 * order of listener callbacks, the errors and their codes. Each test gets a fresh manager, a
 * Robolectric host activity and a form whose listener is an Events recorder. Robolectric's WebView
 * runs no page, so tests call the WebViewClient callbacks and the "ConsentManager" JavaScript
 * interface by hand through client() and bridge(). loadForm() brings a form into the loaded state
 * that the show and result tests start from, and tearDown closes the server and restores the
 * locale that updates change.
 */
package com.ralrero.consent;

import static com.ralrero.consent.ConsentTestSupport.newManager;
import static com.ralrero.consent.ConsentTestSupport.updateAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrero.consent.activity.ConsentFormActivity;
import com.ralrero.consent.exception.ConsentManagerErrorCode;
import com.ralrero.consent.exception.ConsentManagerException;
import com.ralrero.consent.exception.ConsentManagerFormException;
import com.ralrero.consent.exception.ConsentManagerInconsistentException;
import com.ralrero.consent.exception.ConsentManagerNetworkException;
import com.ralrero.consent.stub.ConsentServer;
import com.ralrero.consent.view.CloseButton;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentFormTest {
    /**
     * A result as the form page would send it: a GDPR consent, PERSONALIZED, that accepts
     * com.partner, so the vendor check reads TRUE afterwards.
     */
    private static final String ACCEPTED = "{\"zone\":\"GDPR\",\"status\":\"PERSONALIZED\",\"acceptedVendors\":[\"com.partner\"]}";
    /**
     * Captured when the test instance is made, before updateAs changes the default locale, so
     * tearDown can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private final Events events = new Events();
    private ConsentServer server;
    private ConsentManager manager;
    private Activity host;
    private ConsentForm form;

    @Before
    public void setUp() throws Exception {
        server = new ConsentServer();
        manager = newManager();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The form is built before any update, which is why loadNeedsAnUpdateFirst can load it
        // with no consent info.
        form = new ConsentForm.Builder(host).withListener(events).build();
    }

    @After
    public void tearDown() {
        server.close();
        Locale.setDefault(locale);
    }

    @Test
    public void loadNeedsAnUpdateFirst() {
        // No update has run yet, so load reports an INCONSISTENT error and the form stays
        // unloaded.
        form.load();

        assertEquals(ConsentManagerErrorCode.INCONSISTENT.getErrorCode(), events.errors.get(0).getCode());
        assertFalse(form.isLoaded());
    }

    @Test
    public void loadInjectsTheConsentWhenThePageIsFinished() throws Exception {
        // The vendor is registered before loading because the script injected on page finish
        // carries the vendor list.
        manager.setCustomVendor(new Vendor("Partner", "com.partner", "https://partner.example/privacy"));
        loadForm();

        assertTrue(form.isLoaded());
        assertEquals("[loaded]", events.seen.toString());
        // After onPageFinished the last URL is the javascript: call to showConsentDialog; the
        // consent goes in as a quoted JSON string, hence the escaped quotes around zone, while the
        // vendor list and the data:image argument appear unescaped.
        String script = shadowOf(form.webView).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:(function(){showConsentDialog(\"{"));
        assertTrue(script, script.contains("\\\"zone\\\":\\\"GDPR\\\""));
        assertTrue(script, script.contains("\"data:image/png;base64,"));
        assertTrue(script, script.contains("\"bundle\":\"com.partner\""));
    }

    @Test
    public void loadErrorsLeaveTheFormLoadableAgain() throws Exception {
        updateAs(manager, server, Locale.GERMANY);
        // The second load finds the first still pending and is refused with an error about loading
        // simultaneously.
        form.load();
        form.load();
        assertTrue(events.errors.get(0).getReason(), events.errors.get(0).getReason().contains("simultaneously"));

        // A connection error reported by the WebView arrives as an INTERNAL error, and the test
        // expects a later page finish not to mark the form loaded.
        client().onReceivedError(form.webView, request(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "refused";
            }
        });
        assertEquals(ConsentManagerErrorCode.INTERNAL.getErrorCode(), events.errors.get(1).getCode());
        client().onPageFinished(form.webView, server.formUrl());
        assertFalse(form.isLoaded());

        // The form URL field is overwritten directly with a string that has no scheme, which load
        // rejects as not valid.
        manager.formUrl = "no-scheme";
        form.load();
        assertTrue(events.errors.get(2).getReason(), events.errors.get(2).getReason().contains("URL is not valid"));

        // With a proper URL back the form loads and no fourth error appears, showing that each
        // earlier failure left the form loadable.
        manager.formUrl = server.formUrl();
        form.load();
        assertEquals(server.formUrl(), shadowOf(form.webView).getLastLoadedUrl());
        assertEquals(3, events.errors.size());
    }

    @Test
    public void showAsActivityOpensTheFormAndTheResultClosesIt() throws Exception {
        loadForm();
        form.showAsActivity();
        Intent started = shadowOf(host).getNextStartedActivity();
        // Robolectric only records the started intent; building the activity from it is what fires
        // the "opened" callback.
        ConsentFormActivity activity = Robolectric.buildActivity(ConsentFormActivity.class, started).setup().get();

        assertEquals("[loaded, opened]", events.seen.toString());
        assertTrue(form.isShowing());
        ViewGroup content = (ViewGroup) form.webView.getParent();
        // The activity's content holds the WebView with a CloseButton as its second child.
        assertTrue(content.getChildAt(1) instanceof CloseButton);

        form.showAsActivity();
        // A second show while the form is displayed is refused; this is the error entry in the
        // sequence checked below.
        assertTrue(events.errors.get(0).getReason(), events.errors.get(0).getReason().contains("already displayed"));

        // The close button only loads a script that calls closeConsentDialog on the page; the
        // closing result itself arrives next through the bridge.
        content.getChildAt(1).performClick();
        assertEquals("javascript:(function(){closeConsentDialog()})()", shadowOf(form.webView).getLastLoadedUrl());

        // The result finishes the activity, releases the WebView and stores the consent, so a
        // fresh manager loads it with com.partner accepted.
        bridge().send(ACCEPTED);
        assertTrue(activity.isFinishing());
        assertNull(form.webView);
        assertFalse(form.isShowing());
        assertEquals("[loaded, opened, error, closed PERSONALIZED]", events.seen.toString());
        assertEquals(Consent.ShouldShow.FALSE, manager.shouldShowConsentDialog());
        assertEquals(Consent.HasConsent.TRUE, newManager().loadConsent().hasConsentForVendor("com.partner"));
    }

    @Test
    public void theFormShowsAgainAfterItsActivityWentAwayWithoutAResult() throws Exception {
        loadForm();
        form.showAsActivity();
        // Destroying the activity without a result leaves the form loaded but not showing, so a
        // second show is allowed and fires "opened" again.
        Robolectric.buildActivity(ConsentFormActivity.class, shadowOf(host).getNextStartedActivity()).setup().destroy();
        assertFalse(form.isShowing());

        form.showAsActivity();
        Robolectric.buildActivity(ConsentFormActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        assertEquals("[loaded, opened, opened]", events.seen.toString());
        assertTrue(form.isShowing());
    }

    @Test
    public void showAsDialogOpensTheFormAndTheResultDismissesIt() throws Exception {
        loadForm();
        ConsentForm.JsBridge bridge = bridge();
        form.showAsDialog();
        // The dialog is shown only once the main looper runs, and the looper runs again after the
        // result so the dismissal takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog.isShowing());
        assertEquals("[loaded, opened]", events.seen.toString());

        bridge.send(ACCEPTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(form.isShowing());
        assertEquals(Consent.Status.PERSONALIZED, manager.getConsentStatus());
    }

    @Test
    public void showIsRefusedBeforeLoad() {
        // Before load both show variants report an INCONSISTENT "not ready" error, and no activity
        // is started.
        form.showAsActivity();
        form.showAsDialog();

        assertEquals(2, events.errors.size());
        for (ConsentManagerException error : events.errors) {
            assertTrue(error.getReason(), error.getReason().contains("not ready"));
            assertEquals(ConsentManagerErrorCode.INCONSISTENT.getErrorCode(), error.getCode());
        }
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void anEmptyOrInvalidResultReportsAnErrorThenCloses() throws Exception {
        loadForm();
        ConsentForm.JsBridge bridge = bridge();

        // Empty text, a zone outside the enum and non-JSON each give an error and then closed with
        // an UNKNOWN status; afterwards the form is no longer loaded.
        bridge.send("");
        bridge.send("{\"zone\":\"NOWHERE\"}");
        bridge.send("not json");

        assertEquals("[loaded, error, closed UNKNOWN, error, closed UNKNOWN, error, closed UNKNOWN]",
                events.seen.toString());
        assertTrue(events.errors.get(2).getReason(), events.errors.get(2).getReason().contains("JSON"));
        assertFalse(form.isLoaded());
    }

    @Test
    public void linksOutsideTheFormOpenTheBrowser() throws Exception {
        loadForm();

        // A link within the form's own URL stays in the WebView (false); another URL goes to a
        // browser through ACTION_VIEW and is consumed (true).
        assertFalse(client().shouldOverrideUrlLoading(form.webView, server.formUrl() + "#vendors"));
        assertTrue(client().shouldOverrideUrlLoading(form.webView, "https://partner.example/privacy"));
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://partner.example/privacy", browser.getDataString());

        // An empty URL is also consumed, but it reports "No valid URL" instead of starting an
        // activity.
        assertTrue(client().shouldOverrideUrlLoading(form.webView, ""));
        assertTrue(events.errors.get(0).getReason(), events.errors.get(0).getReason().contains("No valid URL"));
    }

    @Test
    public void errorsCarryTheirReasonAndCode() {
        Exception cause = new IllegalStateException("cause");
        // The reason puts the library name and error kind before the message and appends the
        // cause's toString after " - ".
        assertEquals("Consent Manager [Form]: broken - java.lang.IllegalStateException: cause",
                new ConsentManagerFormException("broken", cause).getReason());
        assertEquals(ConsentManagerErrorCode.INTERNAL.getErrorCode(), new ConsentManagerFormException("x").getCode());
        assertEquals(ConsentManagerErrorCode.INTERNAL.getErrorCode(), new ConsentManagerException("x").getCode());
        assertEquals("Consent Manager [Network]: Response Error 500",
                new ConsentManagerNetworkException("Response Error 500").getReason());
        assertEquals(ConsentManagerErrorCode.NETWORKING.getErrorCode(), new ConsentManagerNetworkException("x").getCode());
        assertEquals(ConsentManagerErrorCode.INCONSISTENT.getErrorCode(), new ConsentManagerInconsistentException("x").getCode());
    }

    /** An update from Germany, load, and the page finished as the WebView would report it. */
    private void loadForm() throws Exception {
        updateAs(manager, server, Locale.GERMANY);
        form.load();
        assertEquals(server.formUrl(), shadowOf(form.webView).getLastLoadedUrl());
        client().onPageFinished(form.webView, server.formUrl());
    }

    private WebViewClient client() {
        return shadowOf(form.webView).getWebViewClient();
    }

    private ConsentForm.JsBridge bridge() {
        return (ConsentForm.JsBridge) shadowOf(form.webView).getJavascriptInterface("ConsentManager");
    }

    private static WebResourceRequest request() {
        // WebResourceRequest is an interface, so a proxy stands in: it answers false to each
        // boolean method and null to the rest, which is all onReceivedError needs here.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    /**
     * Keeps the callbacks in order as strings, with the status for closed, and keeps each error
     * object separately so tests can check codes and reasons.
     */
    private static final class Events implements ConsentFormListener {
        final List<String> seen = new ArrayList<>();
        final List<ConsentManagerException> errors = new ArrayList<>();

        @Override
        public void onConsentFormLoaded() {
            seen.add("loaded");
        }

        @Override
        public void onConsentFormError(ConsentManagerException e) {
            seen.add("error");
            errors.add(e);
        }

        @Override
        public void onConsentFormOpened() {
            seen.add("opened");
        }

        @Override
        public void onConsentFormClosed(Consent consent) {
            seen.add("closed " + consent.getStatus());
        }
    }
}
