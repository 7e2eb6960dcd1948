/*
 * Helpers shared by the tests: the application, a device-admin grant on the shadow
 * DevicePolicyManager, stepping the main looper in looper time or alongside real time, picking an
 * unused port, and one HTTP request to the POS server.
 */
package com.mellatix.displaypolposhtml

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import com.mellatix.displaypolposhtml.utils.KioskDeviceAdminReceiver
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

fun grantAdmin() {
    shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setActiveAdmin(ComponentName(app, KioskDeviceAdminReceiver::class.java))
}

/**
 * Advances the looper clock by millis and runs the tasks that come due, with no real wait.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper, in step with real time, until the condition holds. */
fun idleUntil(what: String, timeoutMillis: Long = 15000, condition: () -> Boolean) {
    // The timeout is real time, 15 s by default; each turn moves the looper 50 ms and sleeps 20
    // ms, so looper time runs ahead of real time.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        idle(50)
        Thread.sleep(20)
    }
}

/**
 * Binds port 0 so the system picks an unused port, then closes the socket before returning the
 * number.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Sends one request to the POS socket server and returns the status line and body. */
fun request(port: Int, path: String, body: String? = null): String {
    val connection = URL("http://localhost:$port$path").openConnection() as HttpURLConnection
    connection.connectTimeout = 2000
    connection.readTimeout = 5000
    if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    // Joins the status code and body with one space, for example "200 ok"; for an error status,
    // inputStream throws instead.
    return "${connection.responseCode} " + connection.inputStream.bufferedReader().readText()
}
