package com.ralrero.consent;

import android.text.TextUtils;

import com.ralrero.consent.task.Entity;

import java.util.HashMap;
import java.util.Map;

public final class ConsentSdkInfo {
    private final static Map<String, Object> extras = new HashMap<String, Object>();

    static void put(String key, Object data) {
        // Entries with an empty key or a null value are ignored.
        if (!TextUtils.isEmpty(key) && data != null) {
            extras.put(key, data);
        }
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public static Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * The extras as an entity, so that they go into the consent request body.
     */
    public static Entity toEntity() {
        return new Entity() {
            {
                jsonMap.putAll(extras);
            }
        };
    }
}
