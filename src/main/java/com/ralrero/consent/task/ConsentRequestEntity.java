/*
 * Builds the JSON body of a consent request from the app key, package name, advertising info,
 * display metrics, build fields and a given consent. create fills a RequestBuilder with nested app
 * and device objects made by plain Entity builders, then adds the consent and two version strings.
 * It returns the builder itself, not a finished entity. toJsonString serialises the entity's map.
 */
package com.ralrero.consent.task;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.ralrero.consent.Consent;
import com.ralrero.consent.reflect.MethodInvoker;

import java.util.Locale;

import org.json.JSONObject;

public final class ConsentRequestEntity extends Entity {

    /**
     * Overrides createEntity so the base builder fills a ConsentRequestEntity rather than a plain
     * Entity.
     */
    public static final class RequestBuilder extends Entity.Builder<RequestBuilder, ConsentRequestEntity> {
        @Override
        protected final Entity createEntity() {
            return new ConsentRequestEntity();
        }

        // Stores a nested entity as its JSON object under the given key
        private RequestBuilder setChildEntity(String key, Entity child) {
            // Called before touching entity so that there is an instance to write into.
            prepareEntity();
            entity.jsonMap.put(key, child.toJSONObject());
            return this;
        }
    }

    /**
     * Private, so instances come only from RequestBuilder.createEntity.
     */
    private ConsentRequestEntity() {

    }

    @NonNull
    public final String toJsonString() {
        // Children were stored as JSONObject values, so they serialise as nested objects rather
        // than quoted strings.
        return new JSONObject(jsonMap).toString();
    }

    public static RequestBuilder create(Context context, String appKey, Consent consent, AdvertisingIdTask.AdvertisingInfo advertisingInfo) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Point screenSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Inverted so the field is true when the user has not limited ad tracking.
        boolean advertisingTracking = !advertisingInfo.limitAdTracking;

        return new RequestBuilder()
                .setChildEntity("app", Entity.newBuilder()
                        .setEntity("key", appKey)
                        .setEntity("packageName", context.getPackageName())
                        .build())
                .setChildEntity("device", Entity.newBuilder()
                        .setEntity("id", advertisingInfo.advertisingId)
                        .setEntity("advertisingTracking", advertisingTracking)
                        .setEntity("type", isTablet(context) ? "tablet" : "phone")
                        .setEntity("locale", Locale.getDefault().toString())
                        .setEntity("width", screenSize.x)
                        .setEntity("height", screenSize.y)
                        .setEntity("hwv", Build.MODEL)
                        .setEntity("make", Build.MANUFACTURER)
                        .setEntity("os", "Android")
                        .setEntity("osv", Build.VERSION.RELEASE)
                        .build())
                .setChildEntity("consent", consent)
                .setEntity("sdk_ver", getSdkVersion())
                .setEntity("ver", "1.0.2");
    }

    // Screen diagonal in inches; 6.6 or more counts as a tablet
    private static boolean isTablet(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels divided by float dpi gives inches. For example, 1080x1920 at 420 dpi gives 2.57
        // by 4.57 inches, a diagonal of about 5.24, so the device counts as a phone.
        double widthInches = metrics.widthPixels / metrics.xdpi;
        double heightInches = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches) >= 6.6;
    }

    @Nullable
    private static String getSdkVersion() {
        try {
            // Looked up by reflection. If the class or method is missing or the call throws, the
            // stack trace is printed and null is returned, so sdk_ver receives null.
            Class appodealClass = Class.forName("com.appodeal.ads.Appodeal");
            return (String) MethodInvoker.invoke(appodealClass, appodealClass, "getVersion");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
