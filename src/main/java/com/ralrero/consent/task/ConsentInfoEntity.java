/*
 * Turns the server's consent-info JSON into a result holding the form flag, the form URL and the
 * parsed consent. fromJson reads the optional "form" and "consent" objects and passes to the
 * private builder only the keys that are present, so absent keys leave the matching field unset.
 */
package com.ralrero.consent.task;

import android.support.annotation.NonNull;

import com.ralrero.consent.Consent;

import org.json.JSONObject;

public final class ConsentInfoEntity extends Entity {
    /**
     * Boxed, so a missing "show" key can stay distinct from false.
     */
    public Boolean showForm;
    public String formUrl;
    public Consent consent;

    private ConsentInfoEntity() {
    }

    @NonNull
    public static ConsentInfoEntity fromJson(@NonNull JSONObject json) {
        ConsentInfoEntityBuilder builder = new ConsentInfoEntityBuilder();
        JSONObject form;
        if ((form = json.optJSONObject("form")) != null) {
            // has() is checked first because optBoolean turns a missing key into false, and
            // optString turns it into an empty string.
            if (form.has("show")) {
                builder.setShowForm(form.optBoolean("show"));
            }

            if (form.has("url")) {
                builder.setFormUrl(form.optString("url"));
            }
        }

        JSONObject consent;
        // optJSONObject returns null when the key is missing or its value is not an object, so a
        // non-object consent value is ignored.
        if ((consent = json.optJSONObject("consent")) != null) {
            builder.setConsent(Consent.fromJson(consent));
        }

        return builder.build();
    }

    static final class ConsentInfoEntityBuilder extends Builder<ConsentInfoEntityBuilder, ConsentInfoEntity> {

        private ConsentInfoEntityBuilder() {
        }

        @Override
        protected final Entity createEntity() {
            return new ConsentInfoEntity();
        }

        private ConsentInfoEntityBuilder setShowForm(boolean showForm) {
            prepareEntity();
            entity.showForm = showForm;
            return this;
        }

        private ConsentInfoEntityBuilder setFormUrl(String formUrl) {
            prepareEntity();
            entity.formUrl = formUrl;
            return this;
        }

        private ConsentInfoEntityBuilder setConsent(Consent consent) {
            prepareEntity();
            entity.consent = consent;
            return this;
        }
    }

}
