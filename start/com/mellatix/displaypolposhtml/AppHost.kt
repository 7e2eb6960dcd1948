/*
 * Runs the app for the start command inside one endless test. run copies -Dpref_ properties into
 * the preferences, grants admin, then builds MainActivity from the intent the launcher activity
 * started. The loop steps the looper 100 ms at a time alongside a 100 ms sleep. Each turn it
 * compares the page, slideshow visibility, toast count and log size with the last values seen, so
 * it prints each change once.
 */
package com.mellatix.displaypolposhtml

import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.mellatix.displaypolposhtml.activity.DeviceAdminActivity
import com.mellatix.displaypolposhtml.activity.MainActivity
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The start command's host: Robolectric plays Android. Settings given as -Dpref_...=value are
 * written to the app's preferences, device admin is granted on Robolectric's device, and the
 * launcher activity starts and forwards to MainActivity. The main looper then runs until the
 * process is stopped, printing each page the display loads, each toast and the start of each
 * slideshow.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        for (key in System.getProperties().stringPropertyNames().filter { it.startsWith("pref_") }) {
            val value = System.getProperty(key)
            when {
                // "true" and "false" become booleans for any key; only pref_sliding_interval is
                // parsed as an int, and toInt throws if it is not a number.
                value == "true" || value == "false" -> PrefManager.saveBoolean(app, key, value.toBoolean())
                key == "pref_sliding_interval" -> PrefManager.saveInt(app, key, value.toInt())
                else -> PrefManager.saveString(app, key, value)
            }
        }
        grantAdmin()

        val launcher = Robolectric.buildActivity(DeviceAdminActivity::class.java).setup().get()
        // Uses the intent the launcher started; MainActivity is built from it rather than launched
        // directly.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity)
            .setup().get()
        println("App started, files in ${app.filesDir}")

        val webView = shadowOf(main.findViewById<WebView>(R.id.webView))
        var page = webView.lastLoadDataWithBaseURL
        val folders = main.findViewById<RecyclerView>(R.id.folderRecyclerView)
        var sliding = false
        // Baselines, so only toasts and log lines after launch are printed.
        var toasts = ShadowToast.shownToastCount()
        var logs = ShadowLog.getLogs().size
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val newLogs = ShadowLog.getLogs()
            // Prints only new log lines mentioning an HTML load or a missing file.
            newLogs.drop(logs).filter { it.msg.contains("Loading HTML") || it.msg.contains("not found at") }.forEach { println(it.msg) }
            logs = newLogs.size
            // A reference check, so any new load counts, even one with identical content.
            if (webView.lastLoadDataWithBaseURL !== page) {
                page = webView.lastLoadDataWithBaseURL
                // Drops style blocks and tags, then collapses whitespace; the first 300 characters
                // are printed.
                val text = page.data.replace(Regex("(?s)<style.*?</style>|<[^>]*>"), " ").replace(Regex("\\s+"), " ")
                println("page: ${page.baseUrl ?: "(error page)"} | ${text.trim().take(300)}")
            }
            // Prints only when the folders become visible; a return to the page just flips the
            // flag.
            if ((folders.visibility == View.VISIBLE) != sliding) {
                sliding = !sliding
                if (sliding) println("slideshow: ${folders.adapter?.itemCount ?: 0} media folders")
            }
            // Several toasts within one 100 ms turn print only the latest one's text.
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
        }
    }
}
