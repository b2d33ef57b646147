/*
 * Keeps the app-wide consent state in one lazily created instance per process: the current
 * Consent, whether the form should be shown, the form URL and custom vendors.
 * requestConsentInfoUpdate first fetches advertising info, then posts the known consent and that
 * info to a check URL; the response sets shouldShow and formUrl and is saved as the new consent,
 * which ConsentForm reads afterwards. Consents persist as Base64-encoded JSON in a private
 * preferences file, with IAB data written as well only under SHARED_PREFERENCE storage. The
 * getters read only the in-memory consent, so they give UNKNOWN or null until a check or a form
 * result is saved in this process.
 */
package com.ralrero.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.ralrero.consent.exception.ConsentManagerException;
import com.ralrero.consent.task.AdvertisingIdTask;
import com.ralrero.consent.task.Callback;
import com.ralrero.consent.task.ConsentEntity;
import com.ralrero.consent.task.PostDataTask;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class ConsentManager {

    /**
     * Created under the class lock by getInstance and never replaced; reset clears its data but
     * keeps the instance.
     */
    private static ConsentManager instance;
    /**
     * Holding the application context keeps the singleton from retaining the first caller's
     * activity.
     */
    @NonNull
    final Context appContext;
    @NonNull
    Map<String, Vendor> customVendors = new HashMap<String, Vendor>();
    /**
     * Set by a successful consent check and cleared by a failed one; ConsentForm.load cannot
     * proceed without it.
     */
    @Nullable
    String formUrl;

    /**
     * Defaults to NONE, under which IAB data is not written to shared preferences.
     */
    @NonNull
    private Storage storage = Storage.NONE;
    /**
     * Set only through saveConsent and cleared by reset; it starts null even when a consent was
     * saved in an earlier run.
     */
    @Nullable
    private Consent consent;
    /**
     * UNKNOWN until a consent check finishes; a success takes the response's value, a failure sets
     * FALSE.
     */
    @NonNull
    Consent.ShouldShow shouldShow = Consent.ShouldShow.UNKNOWN;

    private ConsentManager(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized ConsentManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    /**
     * Returns the version of the SDK.
     */
    public static String getVersion() {
        return "1.0.5";
    }

    /**
     * Request consent information update.
     *
     * @param appKey   application key to check
     * @param callback callback
     */
    public final void requestConsentInfoUpdate(
            @NonNull String appKey,
            @NonNull ConsentInfoUpdateListener callback) {
        // Forwards to the three-argument overload with the default check endpoint.
        requestConsentInfoUpdate(appKey, "https://api.example/consent/check", callback);
    }


    /**
     * Request consent information update.
     * @param appKey     application key to check
     * @param consentUrl consent url
     * @param callback   callback
     */

    public final void requestConsentInfoUpdate(
            @NonNull final String appKey,
            @NonNull final String consentUrl,
            @NonNull final ConsentInfoUpdateListener callback) {

        // The consent check starts from this task's onSuccess callback, once advertising info is
        // available.
        new AdvertisingIdTask(appContext, new Callback<AdvertisingIdTask.AdvertisingInfo>() {
            @Override
            public void onSuccess(@NonNull AdvertisingIdTask.AdvertisingInfo result) {
                requestConsentInfo(appKey, consentUrl, callback, result);
            }
        }).execute();
    }

    // Sends the consent check request, using a stored generated id when tracking is limited.
    private void requestConsentInfo(
            String appKey,
            String consentUrl,
            final ConsentInfoUpdateListener callback,
            AdvertisingIdTask.AdvertisingInfo result) {
        // loadConsent returns the in-memory consent, else the saved one, else Consent.DEFAULT, so
        // the request carries a consent in each case.
        Consent consent = loadConsent();
        // With limited ad tracking, a random UUID kept in the consent preferences file replaces
        // the advertising id; it is made once and reused, and reset deletes it along with the rest
        // of the file.
        if (result.limitAdTracking) {
            SharedPreferences prefs = appContext.getSharedPreferences("stack_consent_file", Context.MODE_PRIVATE);
            String uuid = null;
            if (prefs.contains("stack_consent_uuid")) {
                uuid = prefs.getString("stack_consent_uuid", null);
            }
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("stack_consent_uuid", uuid);
                editor.apply();
            }
            result.advertisingId = uuid;
        }
        ConsentEntity request = ConsentEntity.create(appContext, appKey, consent, result).build();
        try {
            new PostDataTask(consentUrl, request.toJsonString(), new Callback<String>() {
                @Override
                public void onSuccess(@NonNull String response) {
                    Consent consent;
                    try {
                        // A response that is not JSON or does not parse as a consent goes to
                        // onFailure, which clears formUrl and sets shouldShow to FALSE.
                        consent = Consent.fromJson(new JSONObject(response));
                    } catch (Exception e) {
                        onFailure(new ConsentManagerException("consent info update response processing", e));
                        return;
                    }
                    shouldShow = consent.shouldShow();
                    formUrl = consent.getFormUrl();
                    // The form URL stays in memory only and is removed before saving, so each
                    // process has to run a check before it can load a form.
                    consent.removeFormUrl();
                    saveConsent(consent);
                    callback.onConsentInfoUpdated(consent);
                }

                @Override
                public void onFailure(@NonNull ConsentManagerException exception) {
                    shouldShow = Consent.ShouldShow.FALSE;
                    formUrl = null;
                    callback.onFailedToUpdateConsentInfo(exception);
                }
            }).execute();
        } catch (Exception e) {
            // Failures while building or starting the task reach the callback directly and leave
            // shouldShow and formUrl unchanged.
            e.printStackTrace();
            callback.onFailedToUpdateConsentInfo(new ConsentManagerException("consent info update task processing", e));
        }
    }

    /**
     * Set custom extra data.
     */
    public final void setExtraData(@NonNull String key, @NonNull Object value) {
        // Extras go into one static map; an empty key or a null value is dropped there.
        ConsentSdkInfo.put(key, value);
    }

    @Nullable
    public final Consent getConsent() {
        return consent;
    }

    /**
     * Return consent Zone.
     */
    @NonNull
    public final Consent.Zone getConsentZone() {
        return consent == null ? Consent.Zone.UNKNOWN : consent.getZone();
    }

    /**
     * Return consent Status.
     */
    @NonNull
    public final Consent.Status getConsentStatus() {
        return consent == null ? Consent.Status.UNKNOWN : consent.getStatus();
    }

    /**
     * Return whether the consent dialog should be shown.
     */
    @NonNull
    public final Consent.ShouldShow shouldShowConsentDialog() {
        return shouldShow;
    }

    /**
     * Return the IAB consent string.
     *
     * @return IAB consent string.
     */
    @Nullable
    public final String getIabConsentString() {
        return consent == null ? null : consent.getIabConsentString();
    }

    /**
     * Return the US privacy string.
     *
     * @return US privacy string.
     */
    @Nullable
    public final String getUSPrivacyString() {
        return consent == null ? null : consent.getUSPrivacyString();
    }

    /**
     * Return if user has given consent for a certain vendor.
     *
     * @param vendorKey The vendor key.
     * @return HasConsent for the vendor, HasConsent.UNKNOWN if there is no consent.
     */
    @NonNull
    public final Consent.HasConsent hasConsentForVendor(@NonNull String vendorKey) {
        return consent == null ? Consent.HasConsent.UNKNOWN : consent.hasConsentForVendor(vendorKey);
    }

    @Nullable
    public final Vendor getCustomVendor(@NonNull String vendorId) {
        // An empty id returns null without a map lookup.
        return !TextUtils.isEmpty(vendorId) ? customVendors.get(vendorId) : null;
    }

    /**
     * Store vendor.
     */
    public final void setCustomVendor(@NonNull Vendor vendor) {
        customVendors.put(vendor.getBundle(), vendor);
    }

    /**
     * Return consent storage policy
     **/
    @NonNull
    public final Storage getStorage() {
        return storage;
    }

    /**
     * Set consent storage policy
     */
    public final void setStorage(@NonNull Storage storage) {
        this.storage = storage;
    }

    @NonNull
    final Consent loadConsent() {
        // The in-memory consent wins; storage is read only when none is held, and the result is
        // not cached in the field.
        if (consent != null) {
            return consent;
        }
        String consentString = null;
        SharedPreferences prefs = appContext.getSharedPreferences("stack_consent_file", Context.MODE_PRIVATE);
        String data = prefs.getString("stack_consent_data", "");
        if (!TextUtils.isEmpty(data)) {
            // Decodes the Base64 text written by saveConsentJson; a saved consent that fails to
            // parse or validate yields Consent.DEFAULT.
            byte[] bytes = Base64.decode(data.getBytes(), Base64.DEFAULT);
            consentString = new String(bytes);
        }
        if (!TextUtils.isEmpty(consentString)) {
            try {
                Consent savedConsent = Consent.fromJson(new JSONObject(consentString));
                if (Consent.isValid(savedConsent)) {
                    return savedConsent;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Consent.DEFAULT;
    }

    /**
     * Updates memory first, then the IAB data and the Base64 JSON copy; the JSON copy is written
     * with apply, so its disk write happens in the background.
     */
    final void saveConsent(@NonNull Consent consent) {
        this.consent = consent;
        saveIabDataIfValid(consent);
        saveConsentJson(consent.toJSONObject().toString());
    }

    // Save IAB data when shared preference storage is enabled.
    private void saveIabDataIfValid(@NonNull Consent consent) {
        if (storage == Storage.SHARED_PREFERENCE && Consent.isValid(consent)) {
            consent.saveIabData(appContext);
        }
    }

    private void saveConsentJson(@NonNull String consent) {
        // Base64.DEFAULT may insert line breaks into long output; loadConsent decodes with the
        // same flag, which accepts them.
        String data = Base64.encodeToString(consent.getBytes(), Base64.DEFAULT);
        SharedPreferences prefs = appContext.getSharedPreferences("stack_consent_file", Context.MODE_PRIVATE);
        prefs.edit().putString("stack_consent_data", data).apply();
    }

    /**
     * Clear all stored consent infos, and the consent held in memory.
     */
    public final synchronized void reset() {
        // Clearing the whole file also drops the generated UUID, so the next limited-tracking
        // check creates a new one; shouldShow, formUrl and custom vendors keep their values.
        consent = null;
        SharedPreferences prefs = appContext.getSharedPreferences("stack_consent_file", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Chooses whether IAB data is also written to shared preferences when a consent is saved.
     */
    public enum Storage {
        NONE,
        SHARED_PREFERENCE;
    }
}
