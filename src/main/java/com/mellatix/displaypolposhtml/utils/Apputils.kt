/*
 * Stateless helpers over Android and org.json: log wrappers, checks that text is JSON or a
 * WebSocket URL, lenient integer parsing, and device identity read from Settings.Secure and Build.
 */
package com.mellatix.displaypolposhtml.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.mellatix.displaypolposhtml.model.DeviceInfoModel
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object Apputils {

    fun logDebug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun logError(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag, msg, throwable)
    }

    /**
     * True for text that parses as a JSON object or array.
     */
    fun isJson(text: String): Boolean {
        // An object is tried first, then an array: "[1,2]" fails JSONObject and passes JSONArray,
        // while "42" fails both.
        return try {
            JSONObject(text)
            true
        } catch (e: Exception) {
            try {
                JSONArray(text)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Only ws:// and wss:// URLs that name a host are accepted.
     */
    fun isValidWebSocketUrl(url: String): Boolean {
        return try {
            val uri = URI(url)
            (uri.scheme.equals("ws", true) || uri.scheme.equals("wss", true)) && !uri.host.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }

    fun safeInt(text: String, default: Int = 0): Int {
        // Whitespace is trimmed before parsing: " 42 " gives 42, while "4.2" and a value beyond
        // the Int range give the default.
        return text.trim().toIntOrNull() ?: default
    }

    /**
     * The serial number sent at login: the device's own ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceIdentifier(context: Context): String {
        // Settings.Secure.getString can return null, which becomes an empty string.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    fun getDeviceInfo(context: Context): DeviceInfoModel {
        return DeviceInfoModel(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT
        )
    }
}
