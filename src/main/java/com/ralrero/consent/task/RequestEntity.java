/*
 * Builds the JSON request body describing the app, the device, the user's consent and version
 * strings. create gathers the advertising id, tracking flag, screen size, device type and system
 * info into nested entities and returns a builder. After that builder is built, toJson serialises
 * the entity's map.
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

public final class RequestEntity extends Entity {

    private RequestEntity() {
    }

    @NonNull
    public final String toJson() {
        // Nested entities were stored as JSONObject values by putEntity, so they serialise as
        // nested objects.
        return (new JSONObject(this.jsonMap)).toString();
    }

    /**
     * advertisingInfo must be non-null because its fields are read directly. AdvertisingIdTask
     * delivers null when its context is gone.
     */
    public static RequestEntityBuilder create(Context context, String appKey, Consent consent, AdvertisingIdTask.AdvertisingInfo advertisingInfo) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Point screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        // The request reports tracking as allowed, the inverse of the limit flag.
        boolean advertisingTracking = !advertisingInfo.limitAdTracking;
        // Physical size is pixels divided by dots per inch on each axis, in float arithmetic; for
        // example, 1080 px at 420 dpi is about 2.57 in.
        double widthInches = metrics.widthPixels / metrics.xdpi;
        double heightInches = metrics.heightPixels / metrics.ydpi;
        // screen diagonal in inches, used to tell tablets from phones
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        // A diagonal of 6.6 inches or more counts as a tablet. For example, 1080 by 2340 px at 420
        // dpi gives about 2.57 by 5.57 in, a diagonal near 6.14, so "phone".
        return new RequestEntityBuilder()
                .putEntity("app", Entity.newBuilder().setEntity("key", appKey).setEntity("packageName", context.getPackageName()).build())
                .putEntity("device", Entity.newBuilder()
                        .setEntity("id", advertisingInfo.advertisingId).setEntity("advertisingTracking", advertisingTracking)
                        .setEntity("type", diagonalInches >= 6.6D ? "tablet" : "phone").setEntity("locale", Locale.getDefault().toString())
                        .setEntity("width", screenSize.x).setEntity("height", screenSize.y).setEntity("hwv", Build.MODEL).setEntity("make", Build.MANUFACTURER)
                        .setEntity("os", "Android").setEntity("osv", Build.VERSION.RELEASE).build())
                .putEntity("consent", consent)
                .setEntity("sdk_ver", getSdkVersion())
                .setEntity("ver", "1.0.1");
    }

    @Nullable
    private static String getSdkVersion() {
        try {
            Class appodealClass = Class.forName("com.appodeal.ads.Appodeal");
            return (String) MethodInvoker.invoke(appodealClass, appodealClass, "getVersion");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final class RequestEntityBuilder extends Builder<RequestEntityBuilder, RequestEntity> {

        @Override
        protected final Entity createEntity() {
            return new RequestEntity();
        }

        private RequestEntityBuilder putEntity(String key, Entity value) {
            prepareEntity();
            entity.jsonMap.put(key, value.toJSONObject());
            return this;
        }
    }

}
