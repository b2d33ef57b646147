/*
 * Loads a web-based consent form into a WebView, shows it in an activity or a full-screen dialog,
 * and turns the page's reply into a stored Consent. load() needs a valid Consent in
 * ConsentManager. It builds a WebView with a JavaScript bridge and loads the manager's form URL.
 * When a page under that URL finishes, ConsentWebViewClient injects a showConsentDialog call
 * carrying the consent, app name, app icon and vendors, and marks the form loaded. The show
 * methods need that loaded state and wrap the shared WebView with a close button. Closing by
 * button or by the page's send() goes through closeForm, and failures go through reportError; both
 * reset the state, so every show needs a new load.
 */
package com.ralrero.consent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralrero.consent.activity.ConsentFormActivity;
import com.ralrero.consent.activity.ConsentFormActivityListener;
import com.ralrero.consent.exception.ConsentManagerFormException;
import com.ralrero.consent.exception.ConsentManagerInconsistentException;
import com.ralrero.consent.manager.R;
import com.ralrero.consent.view.CloseButton;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Easy steps to use:
 * 1. build consent form and load it
 * <pre>{@code
 * consentForm = new ConsentForm.Builder(this).withListener(new ConsentFormListener() {
 *     void onConsentFormLoaded() {
 *        consentForm.showAsActivity();
 *     }
 *     ... more
 * }).build();
 * consentForm.load();
 * }</pre>
 * 2. show a loaded consent form with activity or dialog
 * <pre>{@code
 * consentForm.showAsActivity();
 * }</pre>
 * optional
 * <pre>{@code
 * consentForm.showAsDialog();
 * }</pre>
 */
public final class ConsentForm {
    private static final String LOG_TAG = "Consent Manager [Form]";
    /**
     * Used for the WebView's application context, resources, the activity or dialog, and starting
     * browser intents.
     */
    @NonNull
    final Context context;
    /**
     * Every callback is guarded by a null check, so a form built without a listener still works
     * but reports nothing.
     */
    @Nullable
    final ConsentFormListener listener;
    /**
     * Created by load() and reused by every show; it is destroyed only when a later load replaces
     * it.
     */
    @Nullable
    WebView webView;
    /**
     * Set and cleared through the ConsentFormActivityListener callbacks, so closeForm can finish
     * the activity that holds the form.
     */
    @Nullable
    Activity activity = null;
    /**
     * Set by showAsDialog and cleared by its dismiss listener, so closeForm dismisses only a
     * dialog that is still open.
     */
    @Nullable
    Dialog dialog = null;
    /**
     * Holds one of the LoadState values: LOADING from load(), LOADED from onPageFinished, DEFAULT
     * from construction, closeForm and reportError.
     */
    int state;
    /**
     * The URL last passed to loadUrl, used as a prefix to tell in-form navigation from external
     * links.
     */
    @Nullable
    private String consentUrl;
    /**
     * Set by the activity or dialog show callbacks and cleared by their hide, destroy or dismiss
     * callbacks.
     */
    private boolean showing = false;

    /**
     * Only reachable through Builder; a new form has no WebView and must be loaded before it can
     * be shown.
     */
    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.state = LoadState.STATE_DEFAULT;
    }

    /**
     * @return whether a consent form has been loaded and can be shown to user.
     */
    public final boolean isLoaded() {
        // True only between a finished consent page and the next close or error, since both reset
        // the state to default.
        if (state == LoadState.STATE_LOADED) {
            return true;
        }
        return false;
    }

    /**
     * @return whether a consent form is being displayed to user.
     */
    public final boolean isShowing() {
        return showing;
    }

    /**
     * init the WebView and load the url within, onConsentFormLoaded or onConsentFormError will be called after.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void load() {
        // The body runs on the main thread, where the WebView is created and driven.
        runOnMainThread(new Runnable() {
            @Override
            public final void run() {

                // A second load while one is running is refused; a load after success does not
                // reload, it only repeats the loaded callback.
                if (state == LoadState.STATE_LOADING) {
                    if (listener != null) {
                        listener.onConsentFormError(
                                new ConsentManagerInconsistentException("cannot simultaneously load multiple consent forms."));
                    }
                    return;
                }
                if (state == LoadState.STATE_LOADED) {
                    if (listener != null) {
                        listener.onConsentFormLoaded();
                    }
                    return;
                }

                // The form needs consent data already fetched, since buildConsentDialogScript
                // sends it to the page.
                final ConsentManager consentManager = ConsentManager.getInstance(context);
                final Consent consent = consentManager.getConsent();
                if (!Consent.isValid(consent)) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerInconsistentException(
                                "you should call `requestConsentInfoUpdate()` with `onConsentInfoUpdated()` before loading the Consent form."));
                    }
                    return;
                }

                // Set before the URL checks; an empty or malformed URL goes through reportError,
                // which puts the state back to default.
                state = LoadState.STATE_LOADING;
                // The WebView of an earlier load is released before it is replaced.
                if (webView != null) {
                    detachWebView();
                    webView.destroy();
                }
                // Built on the application context, so the WebView holds no reference to the
                // Context given to the Builder.
                webView = new WebView(context.getApplicationContext());
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    //noinspection deprecation
                    settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                }
                // Remote debugging is turned on only for debuggable builds on KitKat or later; the
                // setting is static and covers every WebView in the process.
                boolean isDev = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                if (isDev && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                // The page reaches this bridge as the global ConsentManager object; its send()
                // call ends the form with a result.
                webView.addJavascriptInterface(new JavascriptBridge(), "ConsentManager");
                webView.setWebViewClient(new ConsentWebViewClient());
                webView.setWebChromeClient(new ConsentChromeClient());
                String url = consentManager.consentFormUrl;
                if (!TextUtils.isEmpty(url)) {
                    // The URL object is built only to check the syntax and then dropped; a string
                    // with no scheme, such as "consent/form", throws and is reported as an error.
                    try {
                        new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        reportError("consent form URL is not valid and is not ready to be displayed.", null);
                        return;
                    }
                    consentUrl = url;
                    webView.loadUrl(consentUrl);
                } else {
                    reportError("consent form URL is not valid and is not ready to be displayed.", null);
                }
            }
        });
    }

    /**
     * show loaded consent form with {@link android.app.Activity}
     */
    public final void showAsActivity() {
        runOnMainThread(new Runnable() {
            @Override
            public final void run() {

                // A form that was closed or failed is back in the default state and must be loaded
                // again before it can be shown.
                if (state != LoadState.STATE_LOADED) {
                    if (listener != null) {
                        listener.onConsentFormError(
                                new ConsentManagerInconsistentException("consent form is not ready to be displayed."));
                    }
                    return;
                }

                // A fresh container is made for each show, while the same WebView moves between
                // containers.
                RelativeLayout containerView = new RelativeLayout(context);
                // A form shown before may still sit in its earlier container; the WebView leaves it first.
                detachWebView();
                containerView.addView(webView);
                // The close button image is decoded from a Base64 string resource into a Bitmap.
                CloseButton closeButton = new CloseButton(context);
                String closeBtnBase64 = context.getString(R.string.stack_consent_form_close_btn);
                byte[] closeBtnBytes = Base64.decode(closeBtnBase64, Base64.DEFAULT);
                closeButton.setImage(BitmapFactory.decodeByteArray(closeBtnBytes, 0, closeBtnBytes.length));
                // The page is told to close first, then closeForm runs with fromCloseButton true.
                // No result is parsed, and the listener gets the consent already stored.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        injectJavaScript("closeConsentDialog()");
                        closeForm(null, true);
                    }
                });
                // Converts 50 dp to pixels as densityDpi/160: at 480 dpi it is 50 × 3 = 150 px, at
                // 240 dpi 75 px.
                int closeLength = Math.round(50 * (context.getResources().getDisplayMetrics().densityDpi
                        / (float) DisplayMetrics.DENSITY_DEFAULT));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeLength, closeLength);
                // Pins the close button to the top right corner, over the WebView.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeButton.setLayoutParams(params);
                containerView.addView(closeButton);
                // The activity reports its lifecycle back here, which keeps the activity field and
                // the showing flag current.
                ConsentFormActivity.start(context, containerView, new ConsentFormActivityListener() {
                    @Override
                    public final void onActivityCreated(Activity activity) {
                        ConsentForm.this.activity = activity;
                    }

                    @Override
                    public final void onShown() {
                        showing = true;
                        if (listener != null) {
                            listener.onConsentFormOpened();
                        }
                    }

                    @Override
                    public final void onHidden() {
                        showing = false;
                    }

                    @Override
                    public final void onActivityDestroyed(Activity activity) {
                        showing = false;
                        ConsentForm.this.activity = null;
                    }
                });
            }
        });
    }

    /**
     * show loaded consent form with {@link android.app.Dialog}
     */
    public final void showAsDialog() {
        runOnMainThread(new Runnable() {
            @Override
            public final void run() {

                if (state != LoadState.STATE_LOADED) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerInconsistentException("consent form is not ready to be displayed."));                    }
                    return;
                }

                RelativeLayout containerView = new RelativeLayout(context);
                detachWebView();
                containerView.addView(webView);
                CloseButton closeButton = new CloseButton(context);
                String closeBtnBase64 = context.getString(R.string.stack_consent_form_close_btn);
                byte[] closeBtnBytes = Base64.decode(closeBtnBase64, Base64.DEFAULT);
                closeButton.setImage(BitmapFactory.decodeByteArray(closeBtnBytes, 0, closeBtnBytes.length));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        injectJavaScript("closeConsentDialog()");
                        closeForm(null, true);
                    }
                });
                int closeLength = Math.round(50 * (context.getResources().getDisplayMetrics().densityDpi
                        / (float) DisplayMetrics.DENSITY_DEFAULT));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeLength, closeLength);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeButton.setLayoutParams(params);
                containerView.addView(closeButton);

                // A translucent dialog with no title. Because it is not cancelable, neither Back
                // nor an outside touch closes it; only the close button or a page result does.
                dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(containerView);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    // Made transparent so only the page content and the close button are drawn.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public final void onShow(DialogInterface dialog) {
                        showing = true;
                        if (listener != null) {
                            listener.onConsentFormOpened();
                        }
                    }
                });
                // Clearing the field here means a later closeForm does not dismiss this dialog a
                // second time.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public final void onDismiss(DialogInterface dialog) {
                        showing = false;
                        ConsentForm.this.dialog = null;
                    }
                });
                dialog.show();
                // If the dialog is not showing right after show(), an error is reported instead of
                // the opened callback.
                if (!dialog.isShowing() && listener != null) {
                    listener.onConsentFormError(
                            new ConsentManagerFormException("Consent form could not be displayed."));
                }
            }
        });
    }

    /**
     * Builds the showConsentDialog call that is injected into the page. It uses the stored
     * consent, or Consent.DEFAULT when the stored one is invalid, and keeps an empty object if
     * serialising fails. With consent {"a":1} and app name My App it yields
     * showConsentDialog("{\"a\":1}", "My App", "data:image/png;base64,…", [vendors]). The vendor
     * array is inserted as a raw JavaScript literal, not a string.
     */
    @NonNull
    private String buildConsentDialogScript() {
        ConsentManager consentManager = ConsentManager.getInstance(context);
        Consent consent = consentManager.getConsent();
        JSONObject consentPayload = new JSONObject();
        try {
            if (Consent.isValid(consent)) {
                consentPayload = consent.toJSONObject();
            } else {
                consentPayload = Consent.DEFAULT.toJSONObject();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONArray vendors = Vendor.getVendorsJSONArray(consentManager.vendors.values());
        // Backslashes and quotes are escaped so the JSON fits inside a double-quoted JavaScript
        // string, e.g. {"a":1} becomes {\"a\":1}.
        String consentData = consentPayload.toString().replace("\\", "\\\\").replace("\"", "\\\"");
        // escaped so that the name cannot break out of the JavaScript string literal
        String applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()
                .replace("\\", "\\\\").replace("\"", "\\\"");
        // application icon
        Drawable applicationIconDrawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        // The icon is redrawn at its intrinsic size into an ARGB bitmap, so any drawable type can
        // be exported as PNG.
        Bitmap applicationBitmap = Bitmap.createBitmap(
                applicationIconDrawable.getIntrinsicWidth(),
                applicationIconDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(applicationBitmap);
        applicationIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        applicationIconDrawable.draw(canvas);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect. NO_WRAP keeps the Base64 text on
        // one line inside the string literal.
        applicationBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] applicationIcon = baos.toByteArray();
        String iconImage = "data:image/png;base64," + Base64.encodeToString(applicationIcon, Base64.NO_WRAP);
        return String.format("showConsentDialog(\"%s\", \"%s\", \"%s\", %s)",
                consentData,
                applicationName,
                iconImage,
                vendors.toString());
    }

    /**
     * Takes the WebView out of the container it sits in, if any, so it can be added to another.
     */
    private void detachWebView() {
        // The caller must ensure webView is non-null; load() checks it, and the show methods rely
        // on the loaded state.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /**
     * Null or empty scripts are ignored. The script runs by loading a javascript: URL, and webView
     * is checked again when the task runs.
     */
    private void injectJavaScript(@Nullable final String script) {
        if (!TextUtils.isEmpty(script)) {
            Log.d(LOG_TAG, "injectJavaScript - " + script);
            runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (webView != null) {
                        webView.loadUrl("javascript: " + script);
                    }
                }
            });
        }
    }

    /**
     * Finishes the form for both close paths. The state is reset first, the activity or dialog is
     * closed, and the page is blanked. A page result (fromCloseButton false) is then parsed; a
     * valid consent is stored and shouldShow set to FALSE. The closed callback always fires last,
     * even after an error was reported for a bad result.
     */
    private void closeForm(@Nullable String consentString, boolean fromCloseButton) {
        state = LoadState.STATE_DEFAULT;
        if (ConsentForm.this.activity != null) {
            ConsentForm.this.activity.finish();
        }
        if (ConsentForm.this.dialog != null) {
            ConsentForm.this.dialog.dismiss();
        }

        // From Jelly Bean MR2 the page is replaced by about:blank, on older versions cleared with
        // clearView. clearCache(false) drops only the in-memory cache.
        runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                if (webView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        webView.loadUrl("about:blank");
                    } else {
                        webView.clearView();
                    }
                    webView.clearCache(false);
                }
            }
        });

        final ConsentManager consentManager = ConsentManager.getInstance(context);
        Consent consent = consentManager.getConsent();
        // Empty results and results that fail parsing or validation are reported as errors.
        if (!fromCloseButton) {
            if (TextUtils.isEmpty(consentString)) {
                reportError("consent result is not valid", null);
            } else {
                try {
                    JSONObject consentJsonObject = new JSONObject(consentString);
                    consent = Consent.fromJson(consentJsonObject);
                    if (Consent.isValid(consent)) {
                        consentManager.updateConsent(consent);
                        consentManager.shouldShow = Consent.ShouldShow.FALSE;
                    } else {
                        // Falls back to the stored consent, so the listener never receives the
                        // invalid one.
                        consent = consentManager.getConsent();
                        reportError("consent result is not valid", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reportError("consent result from form processing", e);
                }
            }
        }

        if (listener != null) {
            listener.onConsentFormClosed(consent);
        }
    }

    /**
     * Resets the state so a failed form can be loaded again, then reports the reason, wrapping the
     * cause when one is given.
     */
    final void reportError(@NonNull String reason, @Nullable Exception e) {
        state = LoadState.STATE_DEFAULT;
        if (listener != null) {
            listener.onConsentFormError(new ConsentManagerFormException(reason, e));
        }
    }

    /**
     * Runs the task on the main thread, directly if already there.
     */
    static void runOnMainThread(Runnable runnable) {
        // On the main thread the task runs at once. From any other thread it is posted and runs
        // later, so the caller does not see its effects on return.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * WebView calls these methods on a background thread, not the main thread, so each one hands
     * its work to runOnMainThread.
     */
    final class JavascriptBridge {
        @JavascriptInterface
        public final void send(final String message) {
            runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    Log.d(LOG_TAG, "JavascriptInterface send - " + message);
                    closeForm(message, false);
                }
            });
        }

        @JavascriptInterface
        public final void closeWebView() {
            runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    Log.d(LOG_TAG, "JavascriptInterface closeWebView");
                }
            });
        }
    }

    final class ConsentChromeClient extends WebChromeClient {
        private ConsentChromeClient() {
        }

        /**
         * Routes page console output to logcat; returning true marks the message as handled.
         */
        public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(LOG_TAG, "WebView Log - " + consoleMessage.message() + " -- From line " +
                    consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            return true;
        }
    }

    final class ConsentWebViewClient extends WebViewClient {
        private ConsentWebViewClient() {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only pages under the consent URL prefix inject the script and mark the form loaded,
            // and none after an error reset the form; each such page finish injects again and
            // reports loaded again.
            if (isConsentUrl(url) && state != LoadState.STATE_DEFAULT) {
                // The script is rebuilt on each page finish, so it carries the current consent and
                // vendors.
                final String consentDialogScript = buildConsentDialogScript();
                if (!TextUtils.isEmpty(consentDialogScript)) {
                    Log.d(LOG_TAG, "injectJavaScript - " + consentDialogScript);
                    // WebViewClient callbacks arrive on the main thread, so this task normally
                    // runs at once.
                    runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (webView != null) {
                                webView.loadUrl("javascript: " + consentDialogScript);
                            }
                        }
                    });
                }
                // Set after the script is handed to the WebView. The loaded callback therefore
                // fires once per matching page finish, not once per load.
                state = LoadState.STATE_LOADED;
                if (listener != null) {
                    listener.onConsentFormLoaded();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            String urlString = webResourceRequest.getUrl().toString();
            if (!isConsentUrl(urlString)) {
                if (TextUtils.isEmpty(urlString)) {
                    if (listener != null) {
                        listener.onConsentFormError(
                                new ConsentManagerFormException("No valid URL for browser navigation."));
                    }
                    return true;
                } else {
                    // Displays URL in the default web browser if it is requested to an external URL
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        if (listener != null) {
                            listener.onConsentFormError(
                                    new ConsentManagerFormException("No Activity found to handle browser intent.", e));
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        }

        /**
         * Same decision for older API levels, which pass the URL as a string.
         */
        public final boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
            if (!isConsentUrl(urlString)) {
                if (TextUtils.isEmpty(urlString)) {
                    if (listener != null) {
                        listener.onConsentFormError(
                                new ConsentManagerFormException("No valid URL for browser navigation."));
                    }
                    return true;
                } else {
                    // Displays URL in the default web browser if it is requested to an external URL
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        if (listener != null) {
                            listener.onConsentFormError(
                                    new ConsentManagerFormException("No Activity found to handle browser intent.", e));
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        }

        /**
         * This overload is called for errors on any resource of the page, not only the main frame.
         * Each one resets the state to default and reports the error text.
         */
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            reportError(error.toString(), null);
        }

        /**
         * A plain prefix match. It is false when either string is empty, so before load() sets
         * consentUrl every URL counts as external.
         */
        private boolean isConsentUrl(String url) {
            return !TextUtils.isEmpty(url) &&
                    !TextUtils.isEmpty(consentUrl) &&
                    url.startsWith(consentUrl);
        }
    }

    /**
     * The int values that the state field can hold.
     */
    static final class LoadState {
        public static final int STATE_DEFAULT = 1;
        public static final int STATE_LOADING = 2;
        public static final int STATE_LOADED = 3;
        private static final int[] stateValues = {STATE_DEFAULT, STATE_LOADING, STATE_LOADED};
    }

    /**
     * The context is required and the listener optional; each build() returns a new, independent
     * form in the default state.
     */
    public static final class Builder {
        @NonNull
        private final Context context;
        @Nullable
        private ConsentFormListener listener;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Returns this for chaining; passing null leaves the form with no listener.
         */
        public final Builder withListener(@Nullable ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public final ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
