/*
 * Checks how ConsentUtil decides whether GDPR applies and whether a vendor has consent. It reads
 * the IAB TCF values in the default shared preferences and a forced GDPR flag. TC strings are
 * built with the IAB encoder, so each test controls exactly which vendor has consent.
 */
package com.cymevia.sdk.consent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.iabtcf.encoder.TCStringEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentUtilTest {

    /**
     * The vendor whose consent is checked; VENDOR + 1 gives a string that consents only to a
     * different vendor.
     */
    private static final int VENDOR = 755;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConsentUtil consent = ConsentUtil.INSTANCE;

    private void setIab(int gdprApplies, String tcString) {
        // commit writes synchronously, so the next ConsentUtil call reads the new values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(ConsentUtil.IABTCF_gdprApplies, gdprApplies)
                .putString("IABTCF_TCString", tcString).commit();
    }

    private static String tcString(int vendor) {
        // A version 2 string giving consent to the one vendor and to purpose 1 only.
        return TCStringEncoder.newBuilder().version(2).addVendorConsent(vendor).addPurposesConsent(1).encode();
    }

    @Test
    public void gdprAppliesFromTheIabValueOrTheForcedOne() {
        // With nothing stored, GDPR does not apply and consent is granted.
        assertFalse(consent.gdprApplies(context));
        assertTrue(consent.hasConsent(context, VENDOR));

        ConsentUtil.setForceGdprApplies(context, 1);
        assertTrue(consent.gdprApplies(context));
        // A forced 0 does not override an IAB gdprApplies of 1.
        ConsentUtil.setForceGdprApplies(context, 0);
        setIab(1, "");
        assertTrue(consent.gdprApplies(context));
    }

    @Test
    public void consentUnderGdprComesFromTheTcString() {
        setIab(1, tcString(VENDOR));
        assertTrue(consent.hasConsent(context, VENDOR));

        setIab(1, tcString(VENDOR + 1));
        assertFalse(consent.hasConsent(context, VENDOR));

        // A string the decoder cannot read denies consent.
        setIab(1, "not*a*tc*string");
        assertFalse(consent.hasConsent(context, VENDOR));
    }
}
