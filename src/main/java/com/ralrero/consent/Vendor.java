package com.ralrero.consent;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom vendor that the app registers with ConsentManager; the consent form lists it.
 */
public final class Vendor {
    @NonNull
    private final String name;
    @NonNull
    private final String bundle;
    @NonNull
    private final String policyUrl;

    public Vendor(@NonNull String name, @NonNull String bundle, @NonNull String policyUrl) {
        this.name = name;
        this.bundle = bundle;
        this.policyUrl = policyUrl;
    }

    @NonNull
    public String getBundle() {
        return bundle;
    }

    /**
     * The vendors as the form page takes them: name, bundle and policyUrl of each.
     */
    @NonNull
    static JSONArray getVendorsJSONArray(@NonNull Collection<Vendor> vendors) {
        JSONArray array = new JSONArray();
        for (Vendor vendor : vendors) {
            Map<String, Object> json = new HashMap<>();
            json.put("name", vendor.name);
            json.put("bundle", vendor.bundle);
            json.put("policyUrl", vendor.policyUrl);
            array.put(new JSONObject(json));
        }
        return array;
    }
}
