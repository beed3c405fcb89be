/*
 * Reads and writes integers in one private SharedPreferences file, looked up from the given
 * context on every call.
 */
package com.cymevia.sdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * A class for supplying access to the SharedPreferences objects
 */
object PreferenceUtils {

    private const val PREFS = "PreferenceUtils"

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun getInt(context: Context, key: String, defaultValue: Int): Int {
        return getSharedPreferences(context).getInt(key, defaultValue)
    }

    fun setInt(context: Context, key: String, value: Int) {
        // commit() writes to disk synchronously and blocks the calling thread; its success result
        // is ignored.
        getSharedPreferences(context).edit().putInt(key, value).commit()
    }

}
