/*
 * Reads the device advertising id and limit-ad-tracking flag off the main thread, then hands the
 * result to a callback on the main thread. The loader is chosen by manufacturer: Amazon devices
 * read secure settings, and all others call the Play services client by reflection. The context is
 * held weakly so the task does not keep it alive; if it has been collected, the callback receives
 * null. Loader failures are only printed, so the callback can receive an object whose fields are
 * partly or wholly at their defaults.
 */
package com.ralrero.consent.task;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ralrero.consent.reflect.MethodInvoker;

import java.lang.ref.WeakReference;

public final class AdvertisingIdTask
        extends AsyncTask<Void, Void, AdvertisingIdTask.AdvertisingInfo> {
    @NonNull
    private final WeakReference<Context> contextRef;
    @NonNull
    private final Callback<AdvertisingInfo> callback;

    public AdvertisingIdTask(@NonNull Context context, @NonNull Callback<AdvertisingInfo> callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Nullable
    private AdvertisingInfo loadAdvertisingInfo() {
        AdvertisingInfo info = null;
        if (contextRef.get() != null) {
            Context context = contextRef.get();
            // Amazon devices expose the advertising id through system settings
            if ("Amazon".equals(Build.MANUFACTURER)) {
                info = new SettingsAdvertisingInfo();
            } else {
                info = new GoogleAdvertisingInfo();
            }
            // Any Throwable is swallowed, such as a missing class or setting. Fields keep whatever
            // was set before the failure; for example, the settings loader may have set the id and
            // then thrown on the flag, leaving it false.
            try {
                info.loadInfo(context);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return info;
    }

    @Override
    protected final void onPostExecute(AdvertisingInfo advertisingInfo) {
        // Runs on the main thread. advertisingInfo is null only when the context was no longer
        // reachable.
        callback.onSuccess(advertisingInfo);
    }

    @Override
    @Nullable
    protected final AdvertisingInfo doInBackground(Void[] params) {
        return loadAdvertisingInfo();
    }

    static final class SettingsAdvertisingInfo extends AdvertisingInfo {

        private SettingsAdvertisingInfo() {
        }

        @Override
        final void loadInfo(Context context) throws Throwable {
            ContentResolver contentResolver = context.getContentResolver();
            this.advertisingId = Settings.Secure.getString(contentResolver, "advertising_id");
            // getInt without a default throws if the setting is absent. Any non-zero value means
            // tracking is limited.
            this.limitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking") != 0;
        }
    }

    static final class GoogleAdvertisingInfo extends AdvertisingInfo {

        private GoogleAdvertisingInfo() {
        }

        @Override
        final void loadInfo(Context context) throws Throwable {
            // Loaded by name, so there is no compile-time dependency on Play services. A missing
            // class throws here and is caught in loadAdvertisingInfo.
            Class clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object idInfo;
            // If getAdvertisingIdInfo yields null, both fields keep their defaults.
            if ((idInfo = MethodInvoker.invoke(clientClass, clientClass, "getAdvertisingIdInfo",
                    new Pair<Class, Object>(Context.class, context)))
                    != null) {
                this.advertisingId = (String) MethodInvoker.invoke(idInfo, "getId");
                // The cast unboxes the result, so a null return throws here, and
                // loadAdvertisingInfo catches it.
                this.limitAdTracking = (Boolean) MethodInvoker
                        .invoke(idInfo, "isLimitAdTrackingEnabled");
            }
        }
    }

    /**
     * Mutable result holder: fields start as null and false and are filled in by a subclass's
     * loadInfo.
     */
    public abstract static class AdvertisingInfo {
        @Nullable
        public String advertisingId;
        public boolean limitAdTracking;

        abstract void loadInfo(Context context) throws Throwable;
    }
}
