/*
 * Tests the HTTP server that MainActivity runs on pref_server_port: a request's path names a POS
 * event, and the activity shows the matching template from filesDir/htmldoc in its WebView with
 * <jsonvalue> replaced by the event's data as JSON. startTheServer writes two templates before
 * launch and waits for the first page load, so later waits only match pages caused by the test's
 * requests. Both GET query parameters and POST JSON bodies are covered.
 */
package com.mellatix.displaypolposhtml

import android.webkit.WebView
import com.mellatix.displaypolposhtml.activity.MainActivity
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class PosEventsTest {
    private val port = freePort()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: ShadowWebView
    /**
     * A getter, so each test resolves filesDir of its own application.
     */
    private val htmldoc get() = File(app.filesDir, "htmldoc")

    @Before
    fun startTheServer() {
        htmldoc.mkdirs()
        File(htmldoc, "billtotal.html").writeText("<script>var total = <jsonvalue>;</script>")
        File(htmldoc, "bill.html").writeText("<script>var bill = <jsonvalue>;</script>")
        // A saved port with auto-connect on makes setup() start the server.
        PrefManager.saveString(app, "pref_server_port", port.toString())
        PrefManager.saveBoolean(app, "pref_auto_connect", true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        webView = shadowOf(controller.get().findViewById<WebView>(R.id.webView))
        // Starting the server shows the welcome page, here the not-found page.
        idleUntil("the server to start") { webView.lastLoadDataWithBaseURL != null }
    }

    @After
    fun stopTheServer() {
        controller.pause().stop().destroy()
    }

    private fun awaitPage(marker: String): ShadowWebView.LoadDataWithBaseURL {
        // Checks only the latest load, so the page must still be the newest one when the marker is
        // seen.
        idleUntil("a page with $marker") { webView.lastLoadDataWithBaseURL.data.contains(marker) }
        return webView.lastLoadDataWithBaseURL
    }

    @Test
    fun getAndPostEventsAnswerOkAndShowTheirTemplateWithTheJson() {
        // Query parameters become string fields of the JSON, and %20 decodes to a space.
        assertEquals("200 ok", request(port, "/DisplayTotal?grandtotal=10&note=a%20b"))
        val total = awaitPage("var total")
        // The base URL is the htmldoc folder with a trailing slash, so relative references in the
        // template resolve there.
        assertEquals("file://${htmldoc.absolutePath}/", total.baseUrl)
        assertEquals("<script>var total = {\"grandtotal\":\"10\",\"note\":\"a b\"};</script>", total.data)

        assertEquals("200 ok", request(port, "/SubmitBill", """{"item":"<b>Thé & 'milk'</b>"}"""))
        assertEquals(
            "<script>var bill = {\"item\":\"\\u003cb\\u003eThé \\u0026 \\u0027milk\\u0027\\u003c/b\\u003e\"};</script>",
            awaitPage("var bill").data
        )
    }

    @Test
    fun aMissingTemplateShowsNotFoundWhileBadDataAndUnknownPathsShowNothingNew() {
        // Displayqrcode maps to qrcode.html, which was never written, so the not-found page is
        // shown.
        assertEquals("200 ok", request(port, "/Displayqrcode?amount=5"))
        val notFound = awaitPage("File: qrcode.html")
        assertNull(notFound.baseUrl)
        assertTrue(notFound.data.contains("HTML Not Found"))

        assertEquals("200 ok", request(port, "/SubmitBill", "not json"))
        assertEquals("200 ok", request(port, "/NoSuchEvent?grandtotal=1"))
        idle(500)
        // Same object: bad JSON and an unknown path both answer 200 ok but load no new page.
        assertSame(notFound, webView.lastLoadDataWithBaseURL)
    }
}
