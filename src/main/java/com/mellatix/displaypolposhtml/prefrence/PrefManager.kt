/*
 * Every accessor reopens the same private SharedPreferences file by name from the given context,
 * so any Context works and nothing is cached here. Writes use apply, which updates memory at once
 * and saves to disk in the background.
 */
package com.mellatix.displaypolposhtml.prefrence

import android.content.Context
import android.content.SharedPreferences

/**
 * One SharedPreferences file holds every setting of the app.
 */
object PrefManager {
    private const val PREF_NAME = "display_pol_pos_html_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty string; the elvis also maps a stored null to it.
     */
    fun getString(context: Context, key: String): String = prefs(context).getString(key, "") ?: ""

    fun getBoolean(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)

    /**
     * Unlike the other getters, this one takes its fallback from the caller.
     */
    fun getInt(context: Context, key: String, default: Int): Int = prefs(context).getInt(key, default)

    fun saveString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun saveBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun saveInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    /**
     * The flag that starting and stopping kiosk mode write.
     */
    fun getKioskMode(context: Context): Boolean = getBoolean(context, "pref_is_kiosk_mode")
}
