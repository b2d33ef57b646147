/*
 * Stand-in for the ad-id client of Google Play services, which can't be had here. It is on the
 * test and example class path only; AdvertisingIdTask reaches it by reflection, as it would the
 * real one. It answers one random ad id per process, with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public final class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return ID;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
