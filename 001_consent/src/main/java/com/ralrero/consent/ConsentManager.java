/*
 * Keeps one process-wide consent state and refreshes it from a server. requestConsentInfoUpdate
 * first gets advertising info, and swaps in a stored random id when ad tracking is limited. It
 * then sends the locally known consent with that info to the check endpoint and stores the consent
 * that the response validates. Stored consent is JSON, Base64-encoded into a private preferences
 * file and read back by loadConsent. The in-memory copy is set only by saveConsent, so the consent
 * getters report UNKNOWN or null until a save happens in this process.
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
import com.ralrero.consent.task.ConsentInfoEntity;
import com.ralrero.consent.task.ConsentRequestTask;
import com.ralrero.consent.task.RequestEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Obtained only through getInstance; the private constructor keeps one instance per process.
 */
public final class ConsentManager {

    private static ConsentManager instance;

    /**
     * The application context, not an Activity, so the long-lived singleton does not keep a screen
     * alive.
     */
    @NonNull
    final Context appContext;
    /**
     * Defaults to NONE, under which saveConsent skips writing IAB data.
     */
    @NonNull
    private Storage storage = Storage.NONE;
    /**
     * Null until the first saveConsent; loadConsent reads the file without filling this field.
     */
    @Nullable
    private Consent consent;
    /**
     * Set only from a successfully parsed server response, and stays UNKNOWN when the response
     * omits the flag.
     */
    @NonNull
    Consent.ShouldShow shouldShow = Consent.ShouldShow.UNKNOWN;
    /**
     * Form address from the last parsed response; it may be null.
     */
    @Nullable
    String consentFormUrl;

    /**
     * Keyed by vendor bundle, so a vendor with an existing bundle replaces the earlier entry; held
     * in memory only.
     */
    @NonNull
    Map<String, Vendor> customVendors = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls create only one instance; the context argument
     * matters only on that first call.
     */
    public static synchronized ConsentManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }

        return instance;
    }

    private ConsentManager(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Same as the three-argument form, using the built-in endpoint.
     */
    public final void requestConsentInfoUpdate(
            @NonNull String appKey,
            @NonNull ConsentInfoUpdateListener listener) {
        requestConsentInfoUpdate(
                appKey,
                "https://consent-api.example/consent/check",
                listener);
    }

    /**
     * Runs two asynchronous steps in order: the advertising info lookup, then the consent request,
     * which needs that info. Parsing and task-setup errors reach the listener wrapped in
     * ConsentManagerException with a short label.
     */
    public final void requestConsentInfoUpdate(
            @NonNull final String appKey,
            @NonNull final String url,
            @NonNull final ConsentInfoUpdateListener listener) {
        new AdvertisingIdTask(appContext, new Callback<AdvertisingIdTask.AdvertisingInfo>() {
            @Override
            public void onSuccess(@NonNull AdvertisingIdTask.AdvertisingInfo advInfo) {
                // Read before the request, so the local consent is both sent and kept as the
                // fallback when the server's consent is invalid.
                final Consent consent = loadConsent();

                if (advInfo.limitAdTracking) {
                    // Ad tracking is limited: use a locally stored random id instead
                    SharedPreferences preferences = appContext.getSharedPreferences("stack_consent_file", Context.MODE_PRIVATE);
                    // Reuses the id from earlier runs; a new one is generated and stored only when
                    // none is saved, so it stays stable until reset clears the file.
                    String savedUUID = preferences.contains("stack_consent_uuid") ? preferences.getString("stack_consent_uuid", null) : null;

                    if (TextUtils.isEmpty(savedUUID)) {
                        savedUUID = UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("stack_consent_uuid", savedUUID);
                        editor.apply();
                    }

                    // Overwrites the id in the info object that goes into the request.
                    advInfo.advertisingId = savedUUID;
                }

                final RequestEntity requestEntity = RequestEntity
                        .create(appContext, appKey, consent, advInfo)
                        .build();

                try {
                    new ConsentRequestTask(
                            url,
                            requestEntity.toJson(),
                            new Callback<String>() {
                                @Override
                                public void onSuccess(@NonNull String responseBody) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(responseBody);
                                        ConsentInfoEntity entity = ConsentInfoEntity.fromJson(jsonObject);
                                        // A valid server consent replaces the stored one;
                                        // otherwise the local consent is saved again, which also
                                        // sets the in-memory field.
                                        if (Consent.isValid(entity.consent)) {
                                            saveConsent(entity.consent);
                                        } else {
                                            saveConsent(consent);
                                        }
                                        // Maps the nullable flag to three states: null gives
                                        // UNKNOWN, true gives TRUE, false gives FALSE.
                                        shouldShow = entity.showForm == null
                                                ? Consent.ShouldShow.UNKNOWN
                                                : (entity.showForm ? Consent.ShouldShow.TRUE : Consent.ShouldShow.FALSE);
                                        consentFormUrl = entity.formUrl;
                                        // The listener receives the response's consent object even
                                        // when the local one was kept.
                                        listener.onConsentInfoUpdated(entity.consent);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                        listener.onFailedToUpdateConsentInfo(
                                                new ConsentManagerException("response processing", exception)
                                        );
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull ConsentManagerException exception) {
                                    // Request failures are passed on unchanged.
                                    listener.onFailedToUpdateConsentInfo(exception);
                                }
                            })
                            .execute();
                } catch (Exception e) {
                    // Covers errors from building the JSON body or starting the task.
                    e.printStackTrace();
                    listener.onFailedToUpdateConsentInfo(
                            new ConsentManagerException(
                                    "consent info update task processing",
                                    e)
                    );
                }
            }
        }).execute();
    }

    @Nullable
    public final Consent getConsent() {
        return consent;
    }

    @NonNull
    public final Consent.Zone getConsentZone() {
        // This getter and the ones below fall back to UNKNOWN or null while no consent has been
        // saved in this process.
        return consent == null ? Consent.Zone.UNKNOWN : consent.getZone();
    }

    @NonNull
    public final Consent.Status getConsentStatus() {
        return consent == null ? Consent.Status.UNKNOWN : consent.getStatus();
    }

    @NonNull
    public final Consent.ShouldShow shouldShowConsentDialog() {
        return shouldShow;
    }

    @Nullable
    public final String getIabConsentString() {
        return consent == null ? null : consent.getIabConsentString();
    }

    @Nullable
    public final String getUSPrivacyString() {
        return consent == null ? null : consent.getUSPrivacyString();
    }

    @NonNull
    public final Consent.HasConsent hasConsentForVendor(@NonNull String bundle) {
        return consent == null ? Consent.HasConsent.UNKNOWN : consent.hasConsentForVendor(bundle);
    }

    @Nullable
    public final Vendor getCustomVendor(@NonNull String bundle) {
        // A null or empty bundle yields null without a map lookup.
        if (!TextUtils.isEmpty(bundle)) {
            return customVendors.get(bundle);
        }

        return null;
    }

    public final void setCustomVendor(@NonNull Vendor vendor) {
        customVendors.put(vendor.getBundle(), vendor);
    }

    @NonNull
    public final Storage getStorage() {
        return storage;
    }

    /**
     * Affects only later saves; IAB data already written stays in place.
     */
    public final void setStorage(@NonNull Storage storage) {
        this.storage = storage;
    }

    @NonNull
    final Consent loadConsent() {
        if (consent != null) {
            return consent;
        }

        String data;
        String result = null;
        final SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                "stack_consent_file",
                Context.MODE_PRIVATE);

        if (!TextUtils.isEmpty(
                data = sharedPreferences.getString(
                        "stack_consent_data",
                        "")
        )) {
            byte[] fromBase64 = Base64.decode(
                    data.getBytes(),
                    Base64.DEFAULT);
            // Decoded with the platform default charset, the same one writePreferences uses to
            // encode.
            result = new String(fromBase64);
        }

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                Consent consent = Consent.fromJson(jsonObject);
                if (Consent.isValid(consent)) {
                    return consent;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return Consent.DEFAULT;
    }

    /**
     * Memory is updated first, then IAB data, then the file. The file is written even for an
     * invalid consent, which loadConsent later rejects in favour of DEFAULT.
     */
    final void saveConsent(@NonNull Consent consent) {
        this.consent = consent;
        persistIabData(consent);
        writePreferences(consent.toJSONObject().toString());
    }

    private void persistIabData(@NonNull Consent consent) {
        if (storage == Storage.SHARED_PREFERENCE
                && Consent.isValid(consent)) {
            consent.saveIabData(appContext);
        }
    }

    private void writePreferences(@NonNull String data) {
        // Base64.DEFAULT inserts line breaks, which decode accepts on read. apply() writes in the
        // background, so the file can briefly lag behind memory.
        String finalResultData = Base64.encodeToString(
                data.getBytes(),
                Base64.DEFAULT);
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                "stack_consent_file",
                Context.MODE_PRIVATE
        );
        sharedPreferences
                .edit()
                .putString(
                        "stack_consent_data",
                        finalResultData)
                .apply();
    }

    /**
     * NONE keeps IAB data out of storage; SHARED_PREFERENCE lets saveConsent write it for valid
     * consents.
     */
    public enum Storage {
        NONE, SHARED_PREFERENCE
    }

    /**
     * Clears the whole file, including the saved random id. The in-memory consent, shouldShow and
     * consentFormUrl are left unchanged.
     */
    public final synchronized void reset() {
        appContext.getSharedPreferences(
                "stack_consent_file",
                Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
