package com.ralrero.consent;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrero.consent.task.Entity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's consent as the server, the storage and the form page hand it on: the JSON keys are
 * kept as they came, and a missing or unknown key reads as UNKNOWN or null.
 */
public final class Consent extends Entity {

    /**
     * Used while there is no stored consent: zone and status are UNKNOWN.
     */
    public static final Consent DEFAULT = new Consent();

    private Consent() {
    }

    @NonNull
    public static Consent fromJson(@NonNull JSONObject json) {
        Consent consent = new Consent();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            consent.jsonMap.put(key, json.opt(key));
        }
        return consent;
    }

    /**
     * A consent counts only once the server has placed it in a known zone.
     */
    public static boolean isValid(@Nullable Consent consent) {
        return consent != null && consent.getZone() != Zone.UNKNOWN;
    }

    @NonNull
    public Zone getZone() {
        return getEnum(Zone.class, "zone", Zone.UNKNOWN);
    }

    @NonNull
    public Status getStatus() {
        return getEnum(Status.class, "status", Status.UNKNOWN);
    }

    @Nullable
    public String getIabConsentString() {
        return getString("iabConsentString");
    }

    @Nullable
    public String getUSPrivacyString() {
        return getString("usPrivacyString");
    }

    @Nullable
    public String getFormUrl() {
        return getString("formUrl");
    }

    public void removeFormUrl() {
        jsonMap.remove("formUrl");
    }

    @NonNull
    public ShouldShow shouldShow() {
        Object value = jsonMap.get("shouldShow");
        if (value instanceof Boolean) {
            return (Boolean) value ? ShouldShow.TRUE : ShouldShow.FALSE;
        }
        return ShouldShow.UNKNOWN;
    }

    /**
     * UNKNOWN while the user has not chosen, otherwise whether the vendor's bundle was accepted.
     */
    @NonNull
    public HasConsent hasConsentForVendor(@NonNull String bundle) {
        if (getStatus() == Status.UNKNOWN) {
            return HasConsent.UNKNOWN;
        }
        Object accepted = jsonMap.get("acceptedVendors");
        if (accepted instanceof JSONArray) {
            JSONArray vendors = (JSONArray) accepted;
            for (int i = 0; i < vendors.length(); i++) {
                if (bundle.equals(vendors.opt(i))) {
                    return HasConsent.TRUE;
                }
            }
        }
        return HasConsent.FALSE;
    }

    /**
     * Writes the IAB keys that ad SDKs read into the app's default SharedPreferences.
     */
    public void saveIabData(@NonNull Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABConsent_SubjectToGDPR", getZone() == Zone.GDPR ? "1" : "0")
                .putString("IABConsent_ConsentString", getIabConsentString())
                .putString("IABUSPrivacy_String", getUSPrivacyString())
                .apply();
    }

    @Nullable
    private String getString(String key) {
        Object value = jsonMap.get(key);
        return value instanceof String ? (String) value : null;
    }

    private <T extends Enum<T>> T getEnum(Class<T> type, String key, T fallback) {
        String value = getString(key);
        try {
            return value == null ? fallback : Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public enum Zone {
        GDPR,
        CCPA,
        NONE,
        UNKNOWN
    }

    public enum Status {
        PERSONALIZED,
        PARTLY_PERSONALIZED,
        NON_PERSONALIZED,
        UNKNOWN
    }

    public enum ShouldShow {
        TRUE,
        FALSE,
        UNKNOWN
    }

    public enum HasConsent {
        TRUE,
        FALSE,
        UNKNOWN
    }
}
