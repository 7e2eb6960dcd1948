/*
 * Tests MainActivity's websocket session against a local ManagementServer that listens on wsPort,
 * checks key "secret" and serves files from a temp content directory. Each test saves the
 * connection settings through launch, builds the activity with auto-connect on, then drives the
 * main looper while awaitFrame parses what the server received. awaitFrame keeps parsed but
 * unmatched frames in the shared frames list and consumes each frame it matches, so a second wait
 * needs a newer frame. close runs in a fixed order: it shuts and clears the static client,
 * destroys the activity, then ends the server.
 */
package com.mellatix.displaypolposhtml

import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mellatix.displaypolposhtml.activity.MainActivity
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.socket.websocket.MyWebSocketClient
import com.mellatix.displaypolposhtml.socket.websocket.WebSocketListener
import com.mellatix.displaypolposhtml.utils.Apputils
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.ManagementServer

@RunWith(RobolectricTestRunner::class)
class ManagementSessionTest {
    /**
     * Files written here through content(path, text) are what the catalog and htmldoc downloads
     * fetch from the server.
     */
    private val content = Files.createTempDirectory("content").toFile()
    /**
     * Fixed for the instance, so the replacement server in the dropped-link test binds the same
     * port the client reconnects to.
     */
    private val wsPort = freePort()
    /**
     * A var because aDroppedLinkReconnectsAndDestroyClosesTheSession swaps in a new server.
     */
    private var server = ManagementServer(wsPort, 0, "secret", content)
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Holds frames already polled from server.received that no awaitFrame call has matched yet;
     * logins counts these as well.
     */
    private val frames = mutableListOf<JsonObject>()

    @After
    fun close() {
        // webSocketClient is static and outlives the activity; shutting it down and clearing it
        // keeps one test's client from reconnecting during the next test.
        MainActivity.webSocketClient?.shutdown()
        MainActivity.webSocketClient = null
        // controller is null when a test destroyed the activity itself or never launched one.
        controller?.pause()?.stop()?.destroy()
        server.end()
    }

    /**
     * Creates parent folders first, so nested paths such as "promo/1.png" can be written.
     */
    private fun content(path: String, text: String) =
        File(content, path).apply { parentFile.mkdirs() }.writeText(text)

    /** Starts the stand-in and launches MainActivity with the settings saved and auto-connect on. */
    private fun launch(key: String = "secret"): MainActivity {
        // The server must already be listening before setup(), because auto-connect starts while
        // the activity launches.
        server.begin()
        PrefManager.saveString(app, "pref_server_url", "ws://localhost:$wsPort")
        PrefManager.saveString(app, "pref_merchant_name", "Shop")
        PrefManager.saveString(app, "pref_api_key", key)
        PrefManager.saveString(app, "pref_pos_name", "Till 1")
        PrefManager.saveBoolean(app, "pref_auto_connect", true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get()
    }

    /** Waits for the next frame the stand-in receives whose key has the given value. */
    private fun awaitFrame(key: String, value: String): JsonObject {
        // Each loop turn polls at most one frame and keeps it whether or not it matches, so frames
        // of other kinds stay available to later waits.
        idleUntil("a frame with $key $value") {
            server.received.poll()?.let { frames.add(JsonParser.parseString(it).asJsonObject) }
            frames.any { it.get(key)?.asString == value }
        }
        // Removing the matched frame means two awaits for "Login" need two separate Login frames.
        return frames.first { it.get(key)?.asString == value }.also { frames.remove(it) }
    }

    /**
     * Counts Login frames that are still queued and those already polled; map only reads the queue
     * and does not drain it.
     */
    private fun logins() = (server.received.map { JsonParser.parseString(it).asJsonObject } + frames)
        .count { it.get("Action")?.asString == "Login" }

    @Test
    fun autoConnectLogsInAndReports() {
        launch()
        val login = awaitFrame("Action", "Login")
        assertEquals("Shop", login.get("MerchantName").asString)
        assertEquals("secret", login.get("Key").asString)
        assertEquals("Till 1", login.get("PosName").asString)
        assertEquals("", login.get("Msg").asString)
        // SerialNo must equal the device's ANDROID_ID, or "" when there is none.
        assertEquals(
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            login.get("SerialNo").asString
        )
        assertTrue(login.getAsJsonObject("deviceInfo").has("model"))
        assertEquals("Till 1", awaitFrame("Action", "deviceinfoinsertupdate").get("PosName").asString)
        idleUntil("the connected toast") { ShadowToast.showedToast("Connected to server") }
        assertTrue(MainActivity.webSocketClient!!.isOpen)
    }

    @Test
    fun aWrongKeyStopsWithAnAuthenticationErrorAndNoReconnect() {
        launch(key = "wrong")
        awaitFrame("Action", "Login")
        idleUntil("the authentication error") { ShadowToast.showedToast("Error: Authentication failed: invalid key") }
        // Launch may try once more from onResume; after that the client's own reconnects would
        // come 0, 5, 10, 15 and 20 s after a drop.
        for (i in 1..20) {
            idle(100)
            Thread.sleep(100)
        }
        // Snapshot taken after about 2 s of settling; the loop below then advances 30 s of looper
        // time, past the last 20 s reconnect, so an unchanged count shows no reconnect ran.
        val attempts = logins()
        for (i in 1..30) {
            idle(1000)
            Thread.sleep(50)
        }
        assertEquals(attempts, logins())
        assertFalse(MainActivity.webSocketClient!!.isOpen)
    }

    @Test
    fun aFailedConnectSchedulesOneReconnectWhichShutdownDrops() {
        val errors = CopyOnWriteArrayList<String>()
        val attempts = CopyOnWriteArrayList<Int>()
        // Points at a fresh free port that nothing listens on, so the connect must fail.
        val client = MyWebSocketClient(
            URI("ws://localhost:${freePort()}"), "Shop", "secret", "Till 1", app, 60000L,
            Apputils.getDeviceInfo(app),
            object : WebSocketListener {
                override fun onWebSocketConnected() {}
                override fun onWebSocketDisconnected(reason: String?) {}
                override fun onWebSocketError(error: String) { errors.add(error) }
                override fun onWebSocketReconnecting(attempt: Int) { attempts.add(attempt) }
            }
        )
        // connectBlocking returns false because the connect fails.
        assertFalse(client.connectBlocking())
        Thread.sleep(200)
        // onError and onClose both report the one failure; only one reconnect is scheduled.
        assertEquals(listOf(1), attempts)
        assertEquals(1, errors.size)

        // If the scheduled reconnect ran after shutdown, it would fail again and add a second
        // error.
        client.shutdown()
        idle(100)
        Thread.sleep(500)
        assertEquals(1, errors.size)
    }

    @Test
    fun aDroppedLinkReconnectsAndDestroyClosesTheSession() {
        launch()
        awaitFrame("Action", "Login")
        idleUntil("the open session") { MainActivity.webSocketClient?.isOpen == true }
        // Ending the server drops the link; a new server on the same port lets the client
        // reconnect, which shows up as a second Login frame.
        server.end()
        server = ManagementServer(wsPort, 0, "secret", content)
        server.begin()
        awaitFrame("Action", "Login")
        idleUntil("the new session") { MainActivity.webSocketClient?.isOpen == true }

        // Destroying the activity must close the session; the server's connection set emptying
        // proves it.
        controller!!.pause().stop().destroy()
        controller = null
        idleUntil("the closed session") { server.connections.isEmpty() }
    }

    @Test
    fun aCatalogMessageDownloadsTheFilesAndIsAcknowledged() {
        content("promo/1.png", "image one")
        content("promo/clip.mp4", "video")
        content("specials/2.jpg", "")
        val activity = launch()

        // The catalog ack is matched on "type", not on "Action" as the login frames are.
        val ack = awaitFrame("type", "catalog_ack")
        assertEquals("image one", File(app.filesDir, "promo/1.png").readText())
        assertEquals("video", File(app.filesDir, "promo/clip.mp4").readText())
        // The stand-in serves the empty file with no body, which counts as a failed download.
        assertFalse(File(app.filesDir, "specials/2.jpg").exists())
        assertEquals("catalog", ack.get("action").asString)
        assertEquals("req-1", ack.get("reqId").asString)
        // Two downloads and one failure give partial_success, matching the "Downloaded: 2, Failed:
        // 1" message.
        assertEquals("partial_success", ack.get("status").asString)
        assertEquals("Downloaded: 2, Failed: 1", ack.get("message").asString)
        assertEquals("Till 1", ack.get("posName").asString)

        // filesDir held no media at launch; the welcome event's slideshow shows the synced catalog.
        activity.onEventReceived("DisplayWelcomeMessage", "")
        // 10100 ms runs past the 10 s welcome page, so the slideshow has started.
        idle(10100)
        val folders = activity.findViewById<RecyclerView>(R.id.folderRecyclerView)
        assertEquals(View.VISIBLE, folders.visibility)
        // Only promo counts as a folder, because the one file in specials failed to download.
        assertEquals(1, folders.adapter!!.itemCount)
        assertTrue(folders.layoutManager is LinearLayoutManager)
    }

    @Test
    fun anHtmldocMessageDownloadsTheTemplatesWhichThenShowForPosEvents() {
        content("htmldoc/BillTotal.html", "<p>Total: <jsonvalue></p>")
        val activity = launch()

        val ack = awaitFrame("ack", "htmldoc_ack")
        assertEquals("success", ack.get("status").asString)
        assertEquals("Downloaded: 1, Failed: 0", ack.get("message").asString)
        assertEquals("req-1", ack.get("req_id").asString)
        // The template is stored under a lower-cased name, billtotal.html.
        assertEquals("<p>Total: <jsonvalue></p>", File(app.filesDir, "htmldoc/billtotal.html").readText())

        activity.onEventReceived("DisplayTotal", "{\"grandtotal\":\"7\"}")
        idle(100)
        val page = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        // The <jsonvalue> placeholder is replaced by the event's JSON text as given.
        assertEquals("<p>Total: {\"grandtotal\":\"7\"}</p>", page.data)
    }
}
