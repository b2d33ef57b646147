/*
 * Collects key-value pairs in a map and turns them into a JSONObject; a generic builder creates
 * the entity lazily on its first setter call, fills the map, and hands the entity over from build
 * before resetting.
 */
package com.ralrero.consent.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Entity {

    @NonNull
    protected Map<String, Object> jsonMap = new HashMap<>();

    protected Entity() {
    }

    @NonNull
    public JSONObject toJSONObject() {
        return new JSONObject(jsonMap);
    }

    static Builder newBuilder() {
        return new Builder<Builder, Entity>() {
            @Override
            protected final Entity createEntity() {
                return new Entity();
            }
        };
    }

    public static abstract class Builder<SelfType extends Builder, ReturnType extends Entity> {

        public ReturnType entity;

        protected Builder() {
        }

        protected SelfType setEntity(@NonNull String key, @Nullable Object value) {
            prepareEntity();
            entity.jsonMap.put(key, value);
            // The unchecked cast returns the concrete builder type so setter calls can chain.
            return (SelfType) this;
        }

        public final void prepareEntity() {
            // Creates the entity only once per build cycle, so later setters add to the same map.
            if (entity == null) {
                entity = (ReturnType) createEntity();
            }
        }

        protected abstract Entity createEntity();

        /**
         * Copies every key of the given entity into the one being built.
         */
        protected SelfType setEntity(@NonNull Entity value) {
            prepareEntity();
            // Keys already present are overwritten by the given entity's values.
            entity.jsonMap.putAll(value.jsonMap);
            return (SelfType) this;
        }

        // Returns the entity and clears it so the next build starts with a fresh one.
        public ReturnType build() {
            try {
                prepareEntity();
                return entity;
            } finally {
                // Runs after the return value is taken, so the caller still gets the entity; build
                // with no setters yields an empty one.
                entity = null;
            }
        }
    }
}
