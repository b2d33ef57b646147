/*
 * Checks ConsentManager's update request, stored consent, getters, custom vendors and reset
 * against the stub server. The server picks its answer from the default locale that updateAs sets
 * and records the last request body, which tests inspect. Every test starts from a fresh singleton
 * via newManager, and calling newManager again mid-test stands for an app restart, so it shows
 * what was persisted. tearDown closes the server and restores the locale.
 */
package com.ralrero.consent;

import static com.ralrero.consent.ConsentTestSupport.context;
import static com.ralrero.consent.ConsentTestSupport.newManager;
import static com.ralrero.consent.ConsentTestSupport.update;
import static com.ralrero.consent.ConsentTestSupport.updateAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralrero.consent.exception.ConsentManagerErrorCode;
import com.ralrero.consent.stub.ConsentServer;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    private final Locale locale = Locale.getDefault();
    private ConsentServer server;
    private ConsentManager manager;

    @Before
    public void setUp() throws Exception {
        server = new ConsentServer();
        manager = newManager();
    }

    @After
    public void tearDown() {
        server.close();
        Locale.setDefault(locale);
    }

    @Test
    public void updateInGermanyAsksForTheForm() throws Exception {
        // Germany yields GDPR with no choice made, so the status is UNKNOWN and the form should
        // show. The form URL ends up in the manager's field and is taken out of the returned
        // consent.
        Consent consent = updateAs(manager, server, Locale.GERMANY);

        assertSame(consent, manager.getConsent());
        assertEquals(Consent.Zone.GDPR, manager.getConsentZone());
        assertEquals(Consent.Status.UNKNOWN, manager.getConsentStatus());
        assertEquals(Consent.ShouldShow.TRUE, manager.shouldShowConsentDialog());
        assertEquals(server.formUrl(), manager.formUrl);
        assertNull("the form URL is not saved", consent.getFormUrl());
        assertEquals("app-key", server.lastRequest().getJSONObject("app").getString("key"));
        assertEquals("de_DE", server.lastRequest().getJSONObject("device").getString("locale"));
    }

    @Test
    public void zoneFollowsTheDeviceCountry() throws Exception {
        // The US maps to CCPA and still needs the form; Japan maps to NONE and comes back already
        // PERSONALIZED, with no form and a null form URL.
        updateAs(manager, server, Locale.US);
        assertEquals(Consent.Zone.CCPA, manager.getConsentZone());
        assertEquals(Consent.ShouldShow.TRUE, manager.shouldShowConsentDialog());

        updateAs(manager, server, Locale.JAPAN);
        assertEquals(Consent.Zone.NONE, manager.getConsentZone());
        assertEquals(Consent.Status.PERSONALIZED, manager.getConsentStatus());
        assertEquals(Consent.ShouldShow.FALSE, manager.shouldShowConsentDialog());
        assertNull(manager.formUrl);
    }

    @Test
    public void savedConsentIsSentBackOnTheNextUpdate() throws Exception {
        updateAs(manager, server, Locale.GERMANY);
        // Saving a choice by hand stands for a finished form. After a restart the update sends the
        // stored status, and the answer keeps NON_PERSONALIZED, so the form is not needed.
        manager.saveConsent(Consent.fromJson(new JSONObject(
                "{\"zone\":\"GDPR\",\"status\":\"NON_PERSONALIZED\"}")));

        ConsentManager restarted = newManager();
        updateAs(restarted, server, Locale.GERMANY);

        assertEquals("NON_PERSONALIZED",
                server.lastRequest().getJSONObject("consent").getString("status"));
        assertEquals(Consent.Status.NON_PERSONALIZED, restarted.getConsentStatus());
        assertEquals(Consent.ShouldShow.FALSE, restarted.shouldShowConsentDialog());
    }

    @Test
    public void failuresReachTheListenerWithTheirCode() throws Exception {
        updateAs(manager, server, Locale.GERMANY);

        // An empty app key gets a 403 from the stub, reported as NETWORKING; the manager then
        // shows no form and holds no form URL.
        ConsentTestSupport.Update forbidden = update(manager, "", server.checkUrl());
        assertEquals(ConsentManagerErrorCode.NETWORKING.getErrorCode(), forbidden.error.getCode());
        assertTrue(forbidden.error.getReason(), forbidden.error.getReason().contains("Response Error 403"));
        assertEquals(Consent.ShouldShow.FALSE, manager.shouldShowConsentDialog());
        assertNull(manager.formUrl);

        // With the server closed the connection fails, which comes back as INTERNAL rather than
        // NETWORKING.
        String closed = server.checkUrl();
        server.close();
        ConsentTestSupport.Update refused = update(manager, "app-key", closed);
        assertEquals(ConsentManagerErrorCode.INTERNAL.getErrorCode(), refused.error.getCode());
        assertTrue(refused.error.getReason(), refused.error.getReason().contains("Connect"));

        server = new ConsentServer();
        // The form URL answers with something that is not consent JSON, so no consent arrives and
        // the parse failure is INTERNAL.
        ConsentTestSupport.Update notConsent = update(manager, "app-key", server.formUrl());
        assertNull(notConsent.consent);
        assertEquals(ConsentManagerErrorCode.INTERNAL.getErrorCode(), notConsent.error.getCode());
        assertTrue(notConsent.error.getReason(), notConsent.error.getReason().contains("JSON"));
    }

    @Test
    public void limitedAdTrackingSendsAStoredRandomId() throws Exception {
        updateAs(manager, server, Locale.GERMANY);
        JSONObject device = server.lastRequest().getJSONObject("device");
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context()).getId(), device.getString("id"));
        assertTrue(device.getBoolean("advertisingTracking"));

        // An Amazon device with limit_ad_tracking set makes the manager send a random ID instead
        // of the ad ID in Settings, with advertisingTracking false.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        Settings.Secure.putString(context().getContentResolver(), "advertising_id", "real-ad-id");
        Settings.Secure.putInt(context().getContentResolver(), "limit_ad_tracking", 1);
        updateAs(manager, server, Locale.GERMANY);
        String randomId = server.lastRequest().getJSONObject("device").getString("id");
        assertNotEquals("real-ad-id", randomId);
        assertFalse(server.lastRequest().getJSONObject("device").getBoolean("advertisingTracking"));

        // The random ID survives a restart because it is stored, and reset discards it so the next
        // update sends a different one.
        updateAs(newManager(), server, Locale.GERMANY);
        assertEquals(randomId, server.lastRequest().getJSONObject("device").getString("id"));

        manager.reset();
        updateAs(newManager(), server, Locale.GERMANY);
        assertNotEquals(randomId, server.lastRequest().getJSONObject("device").getString("id"));
    }

    @Test
    public void extraDataReachesTheRequestBody() throws Exception {
        // Extra data lands at the top level of the request body, next to ver, which carries
        // getVersion().
        manager.setExtraData("partner", "value");
        updateAs(manager, server, Locale.GERMANY);

        assertEquals("value", server.lastRequest().getString("partner"));
        assertEquals(ConsentManager.getVersion(), server.lastRequest().getString("ver"));
    }

    @Test
    public void gettersReadTheChosenConsent() throws Exception {
        // The consent is saved before storage becomes SHARED_PREFERENCE, and the test expects the
        // update to keep its IAB strings and vendors and write the IAB keys, with "1" for GDPR.
        manager.saveConsent(Consent.fromJson(new JSONObject("{\"zone\":\"GDPR\",\"status\":\"PARTLY_PERSONALIZED\","
                + "\"iabConsentString\":\"BOiab\",\"usPrivacyString\":\"1YNN\",\"acceptedVendors\":[\"com.a\"]}")));
        manager.setStorage(ConsentManager.Storage.SHARED_PREFERENCE);
        updateAs(manager, server, Locale.GERMANY);

        assertEquals(Consent.Status.PARTLY_PERSONALIZED, manager.getConsentStatus());
        assertEquals("BOiab", manager.getIabConsentString());
        assertEquals("1YNN", manager.getUSPrivacyString());
        assertEquals(Consent.HasConsent.TRUE, manager.hasConsentForVendor("com.a"));
        assertEquals(Consent.HasConsent.FALSE, manager.hasConsentForVendor("com.b"));
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(context());
        assertEquals("1", iab.getString("IABConsent_SubjectToGDPR", null));
        assertEquals("BOiab", iab.getString("IABConsent_ConsentString", null));
        assertEquals("1YNN", iab.getString("IABUSPrivacy_String", null));
    }

    @Test
    public void unknownStatusAndNoStorageLeaveVendorsAndIabKeysUnknown() throws Exception {
        // The vendor check is UNKNOWN before any update and also after a CCPA update with no
        // choice, since the status is still UNKNOWN; with the default storage no IAB key is
        // written.
        assertEquals(Consent.HasConsent.UNKNOWN, manager.hasConsentForVendor("com.a"));
        updateAs(manager, server, Locale.US);

        assertEquals(Consent.HasConsent.UNKNOWN, manager.hasConsentForVendor("com.a"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).contains("IABConsent_SubjectToGDPR"));
    }

    @Test
    public void customVendorsAreKeptByBundle() {
        Vendor vendor = new Vendor("Partner", "com.partner", "https://partner.example/privacy");
        manager.setCustomVendor(vendor);

        assertSame(vendor, manager.getCustomVendor("com.partner"));
        // Vendors are looked up by bundle, and a bundle never registered gives null.
        assertNull(manager.getCustomVendor(""));
    }

    @Test
    public void resetClearsTheStoredConsent() throws Exception {
        updateAs(manager, server, Locale.GERMANY);
        // The update stores the server's consent, so a restarted manager loads a valid one; after
        // reset a restart falls back to Consent.DEFAULT and the next request sends a consent
        // without a zone.
        assertTrue(Consent.isValid(newManager().loadConsent()));

        manager.reset();

        assertSame(Consent.DEFAULT, newManager().loadConsent());
        assertEquals(Consent.Zone.UNKNOWN, manager.getConsentZone());
        updateAs(manager, server, Locale.GERMANY);
        assertFalse(server.lastRequest().getJSONObject("consent").has("zone"));
    }
}
