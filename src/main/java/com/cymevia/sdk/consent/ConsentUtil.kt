/*
 * Decides whether an ad vendor may be used under GDPR, reading the IAB TCF keys that a consent
 * tool stores in the default shared preferences, plus a forced flag kept through PreferenceUtils.
 * hasConsent first asks gdprApplies, which is true when either the IAB flag or the forced flag
 * equals 1. Only then is the TC string decoded and checked for the vendor; otherwise consent is
 * granted without reading the string. getIABGdprForServerRequest turns the IAB flag into the text
 * sent to the server.
 */
package com.cymevia.sdk.consent

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager

import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.consent.iabtcf.decoder.TCStringDecoder
import com.cymevia.sdk.utils.PreferenceUtils

internal object ConsentUtil {
    val TAG: String = ConsentUtil::class.java.simpleName

    const val IABTCF_gdprApplies = "IABTCF_gdprApplies"
    private const val KP_GDPR_APPLIES = "kpGdprApplies"

    /**
     * Returns true only when the decoded string lists vendorId among vendor consents and either
     * purpose 1 is consented or purposeOneTreatment is set. A null string, an Android version
     * below O, or any Throwable from decoding leaves it false. Example: vendor 5 listed, purposes
     * {2, 3}, no purpose-one treatment gives false.
     */
    private fun hasGdprConsentForVendor(consentString: String?, vendorId: Int): Boolean {
        var hasConsent = false
        try {
            if (consentString != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Try parsing IAB CMP consent string
                    val decodedConsentString = TCStringDecoder.decode(consentString)
                    KPLogger.d(TAG, "TCString version:: ${decodedConsentString.version}")

                    if (decodedConsentString.vendorConsent.contains(vendorId)) { // Vendor ID
                        hasConsent =
                            decodedConsentString.purposesConsent.contains(1) ||
                                    decodedConsentString.purposeOneTreatment
                    }
                }
            }
        } catch (ex: Throwable) {
            KPLogger.e(TAG, ex.message ?: "Failed to parse consent string")
        }
        return hasConsent
    }

    @JvmStatic
    fun setForceGdprApplies(context: Context, forceGdprApplies: Int) {
        PreferenceUtils.setInt(context, KP_GDPR_APPLIES, forceGdprApplies)
    }

    private fun sharedPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun gdprApplies(context: Context): Boolean {
        // Either flag at 1 is enough: an IAB flag of 0 with a forced flag of 1 gives true.
        return getIABGdprApplies(context) == 1 || getForceGdprApplies(context) == 1
    }

    fun getForceGdprApplies(context: Context): Int {
        return PreferenceUtils.getInt(context, KP_GDPR_APPLIES, 0)
    }

    fun getIABConsentString(context: Context): String? {
        // A missing key yields an empty string rather than null, so the decoder still runs; any
        // failure there counts as no consent.
        return sharedPreferences(context).getString("IABTCF_TCString", "")
    }

    fun getIABGdprApplies(context: Context): Int {
        return sharedPreferences(context).getInt(IABTCF_gdprApplies, 0)
    }

    fun getIABGdprForServerRequest(context: Context): String {
        // If the gdpr is not in the preferences, pass an empty string
        return if (sharedPreferences(context).contains(IABTCF_gdprApplies)) {
            getIABGdprApplies(context).toString()
        } else {
            ""
        }
    }

    fun hasConsent(context: Context, vendorId: Int): Boolean {
        val consentString = getIABConsentString(context)
        return if (gdprApplies(context)) {
            hasGdprConsentForVendor(consentString, vendorId)
        } else {
            true
        }
    }
}
