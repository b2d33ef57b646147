/*
 * Builds the JSON body of a consent request from app, device, advertising and consent data. create
 * fills a ConsentEntityBuilder: the app and device parts are built as separate entities, and each
 * nested part is stored as its JSON object under its own key. SDK version fields are then added on
 * top. Screen size decides the phone or tablet type, and a reflective lookup supplies one version
 * field. toJsonString then serializes the entity's top-level map.
 */
package com.ralrero.consent.task;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.ralrero.consent.Consent;
import com.ralrero.consent.ConsentSdkInfo;
import com.ralrero.consent.reflect.MethodInvoker;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Request body entity with app, device and consent data
 */
public final class ConsentEntity extends Entity {

    /**
     * Instances are made only through ConsentEntityBuilder.createEntity, so every ConsentEntity
     * starts out inside a builder.
     */
    private ConsentEntity() {
    }

    /**
     * The body has app, device and consent objects plus SDK version fields; advertisingInfo must
     * not be null, since its fields are read directly.
     */
    public static ConsentEntityBuilder create(@NonNull Context context, @NonNull String appKey,
                                              @NonNull Consent consent, AdvertisingIdTask.AdvertisingInfo advertisingInfo) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // widthPixels and heightPixels are raw pixels of the current display metrics, so they
        // follow the current orientation.
        Point point = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);

        ConsentEntity.ConsentEntityBuilder entityBuilder = new ConsentEntity.ConsentEntityBuilder();
        Entity appEntity = Entity.newBuilder()
                .setEntity("key", appKey)
                .setEntity("packageName", context.getPackageName())
                .build();
        entityBuilder.putEntity("app", appEntity);
        Entity deviceEntity = Entity.newBuilder()
                .setEntity("id", advertisingInfo.advertisingId)
                .setEntity("advertisingTracking", !advertisingInfo.limitAdTracking)
                .setEntity("type", isTablet(context) ? "tablet" : "phone")
                .setEntity("locale", Locale.getDefault().toString())
                .setEntity("width", point.x)
                .setEntity("height", point.y)
                .setEntity("hwv", Build.MODEL)
                .setEntity("make", Build.MANUFACTURER)
                .setEntity("os", "Android")
                .setEntity("osv", Build.VERSION.RELEASE)
                .build();
        entityBuilder.putEntity("device", deviceEntity);
        entityBuilder.putEntity("consent", consent);
        // The builder itself is returned, unbuilt, so a caller can add more fields before
        // building.
        return entityBuilder
                .setEntity("sdk_ver", getAppodealVersion())
                .setEntity("ver", "1.0.5")
                .setEntity(ConsentSdkInfo.toEntity());
    }

    /**
     * Get Consent Entity representation as JSON string
     *
     * @return valid JSON format string, with Consent body data
     */
    @NonNull
    public String toJsonString() {
        // Nested parts were already stored as JSONObjects, so one JSONObject over the map
        // serializes the whole tree.
        return new JSONObject(jsonMap).toString();
    }

    /**
     * Estimates the physical diagonal by Pythagoras on pixel counts divided by dpi. For example,
     * 1080 by 1920 pixels at 440 dpi gives about 2.45 and 4.36 inches, so a diagonal of about 5.0,
     * which counts as a phone.
     */
    private static boolean isTablet(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches >= 6.6;
    }

    @Nullable
    private static String getAppodealVersion() {
        try {
            Class<?> appodealClass = Class.forName("com.appodeal.ads.Appodeal");
            // The class is found by name, and getVersion is invoked through MethodInvoker; any
            // exception on the way, including a missing class, falls through to null.
            return (String) MethodInvoker.invoke(appodealClass, appodealClass, "getVersion");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final class ConsentEntityBuilder extends Builder<ConsentEntityBuilder, ConsentEntity> {
        @Override
        protected Entity createEntity() {
            // Gives the base Builder a fresh ConsentEntity to fill.
            return new ConsentEntity();
        }

        // Stores the nested entity as its JSON object under the given key
        private ConsentEntityBuilder putEntity(String key, Entity value) {
            prepareEntity();
            entity.jsonMap.put(key, value.toJSONObject());
            return this;
        }
    }
}
