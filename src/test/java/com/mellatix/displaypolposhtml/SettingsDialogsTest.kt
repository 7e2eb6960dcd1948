/*
 * Drives the two settings dialogs that MainActivity's buttons open. open clicks a button, runs the
 * looper 100 ms and returns the newest dialog; the Dialog extensions read, type into and click
 * that dialog's views. The socket dialog saves a port and starts or stops the local HTTP server.
 * The server dialog checks its fields, saves the websocket settings and connects or disconnects
 * MainActivity.webSocketClient. close shuts and clears the static client before destroying the
 * activity, so nothing carries into the next test.
 */
package com.mellatix.displaypolposhtml

import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.mellatix.displaypolposhtml.activity.MainActivity
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ManagementServer

@RunWith(RobolectricTestRunner::class)
class SettingsDialogsTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it reads the controller that launch assigns before each test.
     */
    private val activity get() = controller.get()

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        MainActivity.webSocketClient?.shutdown()
        MainActivity.webSocketClient = null
        controller.pause().stop().destroy()
    }

    private fun open(button: Int): Dialog {
        activity.findViewById<View>(button).performClick()
        idle(100)
        // After the 100 ms idle, the latest dialog is the one this click opened.
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun aPortSavedInTheSocketDialogStartsTheServerAndDisconnectStopsIt() {
        val port = freePort()
        var dialog = open(R.id.btnSocketSetting)
        dialog.type(R.id.etServerPort, "$port")
        dialog.findViewById<CheckBox>(R.id.checkAutoConnect).isChecked = true
        dialog.click(R.id.btnConnect)
        // A valid port closes the dialog at once and saves both settings.
        assertFalse(dialog.isShowing)
        assertEquals("$port", PrefManager.getString(app, "pref_server_port"))
        assertTrue(PrefManager.getBoolean(app, "pref_auto_connect"))
        // request throws until the server has bound the port; runCatching turns that into another
        // try.
        idleUntil("the socket server") { runCatching { request(port, "/test") }.getOrNull() == "200 ok" }
        idle(100)

        dialog = open(R.id.btnSocketSetting)
        assertEquals("$port", dialog.text(R.id.etServerPort))
        // Connect stays disabled while the server runs.
        assertFalse(dialog.findViewById<View>(R.id.btnConnect).isEnabled)
        dialog.click(R.id.btnDisconnect)
        // The port closes once the server thread has left its blocked accept, a moment later
        idleUntil("the port to close") { runCatching { Socket("localhost", port).close() }.isFailure }
    }

    @Test
    fun theSocketDialogRefusesAnEmptyOrNonNumericPort() {
        val dialog = open(R.id.btnSocketSetting)
        // The same dialog is reused; an empty port and a non-numeric one each keep it open and
        // save nothing, and the unsaved port reads back as "".
        for (port in listOf("", "abc")) {
            dialog.type(R.id.etServerPort, port)
            dialog.click(R.id.btnConnect)
            assertEquals("Please enter a valid port", ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
            assertEquals("", PrefManager.getString(app, "pref_server_port"))
        }
    }

    @Test
    fun theServerDialogLoadsDefaultsThenSavedValues() {
        var dialog = open(R.id.btnServerSetting)
        // With nothing saved, the dialog shows its built-in defaults.
        assertEquals("ws://socket.display-tms.example:11063", dialog.text(R.id.etServerUrl))
        assertEquals("DemoUser", dialog.text(R.id.etApiKey))
        assertEquals("30", dialog.text(R.id.etAdsInterval))
        assertEquals("5", dialog.text(R.id.etSlidingInterval))
        assertEquals("Disconnected", dialog.text(R.id.tvConnectionStatus))
        dialog.dismiss()

        // Values saved directly show up on reopening, so the dialog reads the preferences each
        // time it opens.
        PrefManager.saveString(app, "pref_server_url", "wss://pos.example/ws")
        PrefManager.saveString(app, "pref_pos_name", "Till 2")
        PrefManager.saveInt(app, "pref_sliding_interval", 9)
        PrefManager.saveBoolean(app, "pref_auto_connect", true)
        dialog = open(R.id.btnServerSetting)
        assertEquals("wss://pos.example/ws", dialog.text(R.id.etServerUrl))
        assertEquals("Till 2", dialog.text(R.id.etPosName))
        assertEquals("9", dialog.text(R.id.etSlidingInterval))
        assertTrue(dialog.findViewById<CheckBox>(R.id.cbAutoConnect).isChecked)
    }

    @Test
    fun theServerDialogRefusesEachInvalidFieldWithItsMessage() {
        val dialog = open(R.id.btnServerSetting)
        for ((field, text, message) in listOf(
            Triple(R.id.etServerUrl, "", "Please enter server URL"),
            Triple(R.id.etServerUrl, "http://pos.example", "Please enter a valid WebSocket URL (ws:// or wss://)"),
            Triple(R.id.etServerUrl, "ws://", "Please enter a valid WebSocket URL (ws:// or wss://)"),
            Triple(R.id.etMerchantName, " ", "Please enter merchant name"),
            Triple(R.id.etApiKey, "", "Please enter API key"),
            Triple(R.id.etPosName, "", "Please enter POS name"),
            Triple(R.id.etAdsInterval, "", "Please enter ads interval"),
            Triple(R.id.etAdsInterval, "0", "Ads interval must be a positive number"),
            Triple(R.id.etAdsInterval, "ten", "Ads interval must be a positive number"),
            Triple(R.id.etSlidingInterval, "", "Please enter sliding interval"),
            Triple(R.id.etSlidingInterval, "-2", "Sliding interval must be a positive number")
        )) {
            // Each case keeps the field's current valid text, enters the bad text, clicks Connect,
            // checks the toast, then restores the text so the next case fails only on its own
            // field.
            val valid = dialog.text(field)
            dialog.type(field, text)
            dialog.click(R.id.btnConnect)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            dialog.type(field, valid)
        }
        // No case saved the URL or created a client.
        assertEquals("", PrefManager.getString(app, "pref_server_url"))
        assertNull(MainActivity.webSocketClient)
    }

    @Test
    fun serverDialogConnectSavesTheSettingsConnectsAndDisconnects() {
        // Port 0 lets the server pick a port, which server.port then reports.
        val server = ManagementServer(0, 0, "secret", Files.createTempDirectory("content").toFile())
        server.begin()
        try {
            val dialog = open(R.id.btnServerSetting)
            dialog.type(R.id.etServerUrl, "ws://localhost:${server.port}")
            dialog.type(R.id.etMerchantName, "Shop")
            dialog.type(R.id.etApiKey, "secret")
            dialog.type(R.id.etPosName, "Till 1")
            dialog.type(R.id.etSlidingInterval, "7")
            dialog.findViewById<CheckBox>(R.id.cbAutoConnect).isChecked = true
            dialog.click(R.id.btnConnect)

            assertEquals("ws://localhost:${server.port}", PrefManager.getString(app, "pref_server_url"))
            assertEquals("Shop", PrefManager.getString(app, "pref_merchant_name"))
            assertEquals("secret", PrefManager.getString(app, "pref_api_key"))
            assertEquals("Till 1", PrefManager.getString(app, "pref_pos_name"))
            // The ads interval field was left alone, so its default of 30 is saved.
            assertEquals(30, PrefManager.getInt(app, "pref_ads_interval", 0))
            assertEquals(7, PrefManager.getInt(app, "pref_sliding_interval", 0))
            assertTrue(PrefManager.getBoolean(app, "pref_auto_connect"))
            // The click creates the client at once, but the login finishes later.
            val client = MainActivity.webSocketClient!!
            idleUntil("the login") { dialog.text(R.id.tvConnectionStatus) == "Connected" }
            assertTrue(client.isOpen)

            dialog.click(R.id.btnDisconnect)
            // Disconnect clears the static field at once, while the socket closes a little later.
            assertNull(MainActivity.webSocketClient)
            idleUntil("the close") { dialog.text(R.id.tvConnectionStatus).startsWith("Disconnected") }
            assertTrue(client.isClosed)

            // Connect replaces the closed client after half a second; a click in between is refused.
            dialog.click(R.id.btnConnect)
            dialog.click(R.id.btnConnect)
            // The second click comes within the half second and is refused with this toast.
            assertEquals("Connection in progress...", ShadowToast.getTextOfLatestToast())
            idleUntil("the new login") { dialog.text(R.id.tvConnectionStatus) == "Connected" }
        } finally {
            server.end()
        }
    }
}
