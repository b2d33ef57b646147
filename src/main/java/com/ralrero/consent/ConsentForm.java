/*
 * Loads a consent web page into a WebView, shows it in an activity or a dialog with a close
 * button, and turns the JSON result the page sends back into a saved Consent. load() must run
 * first and needs a valid consent and a form URL in ConsentManager. It sets state to LOADING, and
 * ConsentWebViewClient moves it to LOADED once a page under the form URL finishes, after injecting
 * the consent, app name, icon and custom vendors as one script call. Either show method then needs
 * LOADED and no form on screen. Closing goes through the page: the close button injects a script,
 * the page answers through JsBridge.send, which hides the container, destroys the WebView, resets
 * state to IDLE and reports the result.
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
import com.ralrero.consent.activity.FormLifecycle;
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
 * Instances come only from Builder. Each one tracks one form at a time through the state, showing,
 * webView, activity and dialog fields, and those fields change only inside work run on the main
 * thread.
 */
public final class ConsentForm {

    /**
     * Views, the dialog, the close button and browser intents are created from this context, while
     * the WebView itself is built on its application context.
     */
    @NonNull
    final Context context;
    @Nullable
    final ConsentFormListener listener;
    /**
     * Set by ConsentFormActivity through onAttach and cleared in onDetach; JsBridge finishes it
     * when the page sends a result.
     */
    @Nullable
    Activity activity = null;
    /**
     * Set by showAsDialog and cleared by its dismiss listener; JsBridge dismisses it when the page
     * sends a result.
     */
    @Nullable
    Dialog dialog = null;
    /**
     * Turned on as soon as a show method passes its checks, before the container appears, so a
     * second show call in between is rejected; cleared on hide, detach or dismiss.
     */
    private boolean showing = false;
    /**
     * Built fresh by each load and destroyed by ShutdownRunnable, so it is null before the first
     * load and after a form has closed.
     */
    @Nullable
    WebView webView;
    /**
     * Prefix that isConsentUrl matches navigations against; set only once the form URL has parsed
     * as a URL.
     */
    @Nullable
    private String consentUrl;
    /**
     * Holds one of the State constants.
     */
    int state;

    /**
     * Initialize an instance of ConsentForm, couldn't be public - Builder only.
     */
    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        // Starting at IDLE means only a finished form page can bring the form to LOADED.
        state = State.IDLE;
    }

    /**
     * Reads state directly on the calling thread; the field itself only changes on the main
     * thread.
     */
    public final boolean isLoaded() {
        return state == State.LOADED;
    }

    public final boolean isShowing() {
        return showing;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void load() {
        // The work is run on the main thread, which WebView creation and its settings need.
        ConsentForm.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A load while another is running reports an error instead of starting over, and a
                // form already LOADED just reports success again without reloading.
                if (state == State.LOADING) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerInconsistentException("cannot simultaneously load multiple consent forms."));
                    }
                    return;
                }
                if (state == State.LOADED) {
                    if (listener != null) {
                        listener.onConsentFormLoaded();
                    }
                    return;
                }
                ConsentManager consentManager = ConsentManager.getInstance(context);
                Consent consent = consentManager.getConsent();
                // Without a valid consent in the manager the form has nothing to show, so loading
                // stops here and state stays as it was.
                if (!Consent.isValid(consent)) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerInconsistentException("you should call `requestConsentInfoUpdate()` with `onConsentInfoUpdated()` before loading the Consent form."));
                    }
                    return;
                }
                // State turns LOADING before any page work, so a load call arriving meanwhile hits
                // the first check.
                state = State.LOADING;
                // The WebView of an earlier load is released before it is replaced.
                new ShutdownRunnable().run();
                webView = new WebView(context.getApplicationContext());
                final WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                // Render priority is set only before JELLY_BEAN_MR2, where that setting still
                // takes effect.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                }
                // Remote WebView debugging is enabled only for debuggable app builds on KitKat or
                // newer, where the static method exists.
                boolean isDebugBuild = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
                if (isDebugBuild && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                // The page reaches this object as ConsentManager in JavaScript; only the JsBridge
                // methods annotated with JavascriptInterface are callable from it.
                webView.addJavascriptInterface(new JsBridge(), "ConsentManager");
                webView.setWebViewClient(new ConsentWebViewClient());
                webView.setWebChromeClient(new ConsentChromeClient());
                // The URL comes from the last consent check response, and a failed check clears
                // it, so a load right after a failed check ends in handleError.
                String consentUrl = consentManager.formUrl;
                if (!TextUtils.isEmpty(consentUrl)) {
                    try {
                        // The URL object is built only to check the string; a malformed URL resets
                        // state to IDLE through handleError and no page is loaded.
                        new URL(consentUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        handleError("consent form URL is not valid and is not ready to be displayed.", null);
                        return;
                    }
                    // Stored before loadUrl, so onPageFinished and the navigation checks can match
                    // against it from the first page event.
                    ConsentForm.this.consentUrl = consentUrl;
                    webView.loadUrl(ConsentForm.this.consentUrl);
                } else {
                    handleError("consent form URL is not valid and is not ready to be displayed.", null);
                }
            }
        });
    }

    public final void showAsActivity() {
        ConsentForm.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Both checks run before anything is created: a form already on screen or not yet
                // LOADED only produces an inconsistency error.
                if (isShowing()) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerInconsistentException("consent form is already displayed."));
                    }
                    return;
                }
                if (state != State.LOADED) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerInconsistentException("consent form is not ready to be displayed."));
                    }
                    return;
                }
                // Set here rather than waiting for onShow, so show calls made before the activity
                // appears are turned away.
                showing = true;
                RelativeLayout relativeLayout = new RelativeLayout(context);
                // A form shown before may still sit in its earlier container, which went away
                // without a result; the WebView leaves it first.
                detachWebView();
                relativeLayout.addView(webView);
                CloseButton closeButton = new CloseButton(context);
                // The close icon is kept as a Base64 string resource and decoded into a bitmap on
                // every show.
                byte[] closeBtnBytes = Base64.decode(context.getString(R.string.stack_consent_form_close_btn), Base64.DEFAULT);
                closeButton.setImage(BitmapFactory.decodeByteArray(closeBtnBytes, 0, closeBtnBytes.length));
                closeButton.setOnClickListener(new CloseClickListener());
                // Sizes the button at 50 dp: densityDpi over the default 160 gives the scale, so
                // on a 480 dpi screen the side is round(50 × 3.0) = 150 px.
                final int size = Math.round(50 * (context.getResources().getDisplayMetrics().densityDpi
                        / (float) DisplayMetrics.DENSITY_DEFAULT));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                // Together the two rules pin the button to the top right corner, drawn over the
                // WebView because it is added after it.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeButton.setLayoutParams(layoutParams);
                relativeLayout.addView(closeButton);
                // These callbacks keep activity and showing in step with the hosting activity, so
                // JsBridge can finish it and a new show is accepted once it has gone.
                ConsentFormActivity.show(context, relativeLayout, new FormLifecycle() {
                    @Override
                    public void onAttach(Activity activity) {
                        ConsentForm.this.activity = activity;
                    }

                    @Override
                    public void onShow() {
                        // Set again on each onShow because onHide clears it while the activity is
                        // hidden.
                        showing = true;
                        if (listener != null) {
                            listener.onConsentFormOpened();
                        }
                    }

                    @Override
                    public void onHide() {
                        showing = false;
                    }

                    @Override
                    public void onDetach(Activity activity) {
                        showing = false;
                        ConsentForm.this.activity = null;
                    }
                });
            }
        });
    }

    public final void showAsDialog() {
        ConsentForm.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerInconsistentException("consent form is already displayed."));
                    }
                    return;
                }
                if (state != State.LOADED) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerInconsistentException("consent form is not ready to be displayed."));
                    }
                    return;
                }
                // As in showAsActivity, the flag goes up before the dialog exists so that
                // overlapping calls are rejected.
                showing = true;
                RelativeLayout relativeLayout = new RelativeLayout(context);
                detachWebView();
                relativeLayout.addView(webView);
                CloseButton closeButton = new CloseButton(context);
                byte[] closeBtnBytes = Base64.decode(context.getString(R.string.stack_consent_form_close_btn), Base64.DEFAULT);
                closeButton.setImage(BitmapFactory.decodeByteArray(closeBtnBytes, 0, closeBtnBytes.length));
                closeButton.setOnClickListener(new CloseClickListener());
                final int size = Math.round(50 * (context.getResources().getDisplayMetrics().densityDpi
                        / (float) DisplayMetrics.DENSITY_DEFAULT));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeButton.setLayoutParams(layoutParams);
                relativeLayout.addView(closeButton);
                // The translucent, title-less theme together with the transparent window
                // background lets the page draw the whole dialog surface.
                dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(relativeLayout);
                // Neither the back key nor an outside touch can dismiss the dialog, so it closes
                // only through the page result handled in JsBridge.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Passing the same flag as value and mask sets FLAG_ALT_FOCUSABLE_IM and
                    // leaves every other window flag unchanged.
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        showing = true;
                        if (listener != null) {
                            listener.onConsentFormOpened();
                        }
                    }
                });

                // Dismissal clears both showing and the dialog field, so the next show builds a
                // new dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showing = false;
                        ConsentForm.this.dialog = null;
                    }
                });
                dialog.show();
                // If the dialog did not come up after show(), the listener receives a form error.
                if (!dialog.isShowing()) {
                    if (listener != null) {
                        listener.onConsentFormError(new ConsentManagerFormException("Consent form could not be displayed."));
                    }
                }
            }
        });
    }

    /**
     * Builds the call showConsentDialog(consent, appName, icon, vendors) that hands the page its
     * data; the first three arguments are quoted JS strings, while the vendors array is inlined as
     * raw JSON.
     */
    @NonNull
    private String buildScript() {
        ConsentManager consentManager = ConsentManager.getInstance(context);
        Consent consent = consentManager.getConsent();
        JSONObject consentJson = new JSONObject();
        try {
            // A missing or invalid consent falls back to Consent.DEFAULT; if the conversion
            // throws, the empty JSON object created above is sent instead.
            if (Consent.isValid(consent)) {
                consentJson = consent.toJSONObject();
            } else {
                consentJson = Consent.DEFAULT.toJSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Vendors added through setCustomVendor go in as an array literal outside any quotes, so
        // they need no extra escaping.
        JSONArray vendorsData = Vendor.getVendorsJSONArray(consentManager.customVendors.values());
        // The JSON and the app name go inside double-quoted JS strings, so every backslash and
        // quote is escaped. For example, {"a":1} becomes {\"a\":1}.
        String consentData = consentJson.toString().replace("\\", "\\\\").replace("\"", "\\\"");
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()
                .replace("\\", "\\\\").replace("\"", "\\\"");
        // The icon is drawn at its intrinsic size onto an ARGB bitmap, compressed to PNG and made
        // a data URI; NO_WRAP keeps line breaks out of the quoted JS string, where they would end
        // it.
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);
        byte[] iconBytes = bas.toByteArray();
        String iconData = "data:image/png;base64," + Base64.encodeToString(iconBytes, Base64.NO_WRAP);
        // The pieces are format arguments, so a percent sign inside the app name or data is copied
        // as it is rather than read as a format code.
        return String.format("showConsentDialog(\"%s\", \"%s\", \"%s\", %s)", consentData, appName, iconData, vendorsData.toString());
    }

    /**
     * Resets state to IDLE on any load or result error, which also keeps a failed page from later
     * counting as loaded, then wraps the reason in a ConsentManagerFormException.
     */
    final void handleError(@NonNull String reason, @Nullable Exception ex) {
        state = State.IDLE;
        if (listener != null) {
            listener.onConsentFormError(new ConsentManagerFormException(reason, ex));
        }
    }

    /**
     * Takes the WebView out of the container it sits in, if any, so it can be added to another.
     */
    private void detachWebView() {
        // Needs a non-null webView; both show methods call it only after reaching LOADED, and
        // ShutdownRunnable only after its own null check.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /**
     * Runs the script in the current page through a javascript: URL wrapped in an anonymous
     * function, so its variables stay out of the page's global scope; an empty script is skipped
     * and a destroyed WebView is left alone.
     */
    private void injectJavaScript(final String script) {
        if (!TextUtils.isEmpty(script)) {
            Log.d("Consent Manager [Form]", "injectJavaScript - " + script);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl("javascript:(function(){" + script + "})()");
                    }
                }
            });
        }
    }

    static void runOnMainThread(Runnable task) {
        // Runs the task at once when already on the main thread and posts it otherwise, so
        // main-thread callers see its effects before the call returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Load states: IDLE before load and after any error or result, LOADING while the page is
     * fetched, LOADED once the form page has finished.
     */
    static final class State {
        public static final int IDLE = 1;
        public static final int LOADING = 2;
        public static final int LOADED = 3;
        private static final int[] VALUES = new int[]{IDLE, LOADING, LOADED};
    }

    /**
     * Builder class creating ConsentForm instances.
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
         * A null listener is allowed; every callback and error is then dropped.
         */
        public final Builder withListener(@Nullable ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public final ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    // Asks the form page to close itself; the page then reports its result through the bridge.
    final class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            injectJavaScript("closeConsentDialog()");
        }
    }

    // Releases the form's WebView once the form is closed, or before a new load replaces it.
    final class ShutdownRunnable implements Runnable {
        @Override
        public void run() {
            // The null check makes a repeat run do nothing, so load can call it before any WebView
            // exists.
            if (webView != null) {
                detachWebView();
                webView.destroy();
                webView = null;
            }
        }
    }

    /**
     * The page calls these methods on a WebView background thread, so each one moves its work to
     * the main thread before touching form state.
     */
    final class JsBridge {
        @JavascriptInterface
        public final void send(final String data) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Consent Manager [Form]", "JavascriptInterface send - " + data);
                    // Back to IDLE, so the form has to be loaded again before it can be shown
                    // another time.
                    state = State.IDLE;
                    if (activity != null) {
                        activity.finish();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Already on the main thread here, so the WebView is detached and destroyed at
                    // once, before the result is processed.
                    runOnMainThread(new ShutdownRunnable());
                    ConsentManager consentManager = ConsentManager.getInstance(context);
                    // The previous consent is what the listener receives when the data is empty,
                    // cannot be parsed as JSON, or parses to an invalid consent.
                    Consent consent = consentManager.getConsent();
                    if (TextUtils.isEmpty(data)) {
                        handleError("consent result is not valid", null);
                    } else {
                        try {
                            consent = Consent.fromJson(new JSONObject(data));
                            if (Consent.isValid(consent)) {
                                // A valid result is saved and sets shouldShow to FALSE, which
                                // shouldShowConsentDialog returns until the next consent check
                                // changes it.
                                consentManager.saveConsent(consent);
                                consentManager.shouldShow = Consent.ShouldShow.FALSE;
                            } else {
                                consent = consentManager.getConsent();
                                handleError("consent result is not valid", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handleError("consent result from form processing", e);
                        }
                    }
                    // onConsentFormClosed fires on every path, after any onConsentFormError, so a
                    // failed result reaches the listener through both callbacks.
                    if (listener != null) {
                        listener.onConsentFormClosed(consent);
                    }
                }
            });
        }

        @JavascriptInterface
        public final void closeWebView() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Consent Manager [Form]", "JavascriptInterface closeWebView");
                }
            });
        }
    }

    /**
     * Keeps form pages inside the WebView, sends every other link to an external app, and marks
     * the form LOADED when its page finishes.
     */
    final class ConsentWebViewClient extends WebViewClient {

        @Override
        public final void onPageFinished(WebView webView, String urlString) {
            super.onPageFinished(webView, urlString);
            // Only pages under the form URL count as loaded, and none after an error reset the
            // form to IDLE. The consent data is injected before the listener is told.
            if (isConsentUrl(urlString) && state != State.IDLE) {
                injectJavaScript(buildScript());
                state = State.LOADED;
                if (listener != null) {
                    listener.onConsentFormLoaded();
                }
            }
        }

        /**
         * One overload serves newer WebView versions and the other older ones; both return true to
         * stop the WebView from loading a link that is not under the form URL.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            final String urlString = request.getUrl().toString();
            if (!isConsentUrl(urlString)) {
                openBrowser(urlString);
                return true;
            }
            return false;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
            if (!isConsentUrl(urlString)) {
                openBrowser(urlString);
                return true;
            }
            return false;
        }

        /**
         * The VIEW intent is started from the form's context; if no app handles it, the listener
         * gets an error while the WebView stays on the form.
         */
        private void openBrowser(@Nullable String urlString) {
            if (TextUtils.isEmpty(urlString)) {
                if (listener != null) {
                    listener.onConsentFormError(new ConsentManagerFormException("No valid URL for browser navigation."));
                }
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (listener != null) {
                    listener.onConsentFormError(new ConsentManagerFormException("No Activity found to handle browser intent.", e));
                }
            }
        }

        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This overload is only called from API 23 on; each failed request it reports resets
            // state through handleError and reports the error text.
            handleError(error.toString(), null);
        }

        /**
         * A plain prefix test: with a form URL of "/form", the URL "/form/step2" matches and
         * "/other" does not; an empty value on either side never matches.
         */
        private boolean isConsentUrl(String url) {
            boolean result = false;
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(consentUrl)) {
                if (url.startsWith(consentUrl)) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Sends page console output to the Android log; returning true marks each message as handled.
     */
    final class ConsentChromeClient extends WebChromeClient {
        @Override
        public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("Consent Manager [Form]", "WebView Log - " + consoleMessage.message() +
                    " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            return true;
        }
    }

}
