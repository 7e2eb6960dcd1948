/*
 * Keeps a Java-WebSocket connection alive for a display device and routes each incoming JSON
 * message by its "Action" field. On open it sends a login and a device-info message, then hands
 * catalog and HTML messages to the parsers and logs PONG replies. A successful login starts a
 * one-thread ping scheduler. Close and error events stop that scheduler and, unless the disconnect
 * was manual or authentication failed, schedule a reconnect on the main looper with a growing
 * delay, for up to five attempts. Socket threads, the ping thread and main-thread runnables all
 * share the flags and the attempt counter.
 */
package com.mellatix.displaypolposhtml.socket.websocket

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.mellatix.displaypolposhtml.model.DeviceInfoModel
import com.mellatix.displaypolposhtml.model.LoginData
import com.mellatix.displaypolposhtml.parser.HtmlActionParser
import com.mellatix.displaypolposhtml.parser.ImageCatalogParser
import com.mellatix.displaypolposhtml.utils.Apputils
import com.google.gson.Gson
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject

class MyWebSocketClient(
    serverUri: URI,
    private val merchantName: String,
    private val apiKey: String,
    private val posName: String,
    private val context: Context,
    pingIntervalMillis: Long,
    private val deviceInfo: DeviceInfoModel,
    private val listener: WebSocketListener? = null
) : WebSocketClient(serverUri) {

    /**
     * Assigned only in onOpen. The parser callbacks and the ping task read it, and they run only
     * after a connection has opened.
     */
    private lateinit var serialNumber: String
    private var isManualDisconnect = false
    private var reconnectAttempts = 0
    /**
     * Written by the main-looper runnable and read from socket threads, so it is volatile to keep
     * both sides seeing the same value.
     */
    @Volatile
    private var isReconnectPending = false
    /**
     * Set only by an "invalid" login reply and cleared only in onOpen. While it is true, onClose,
     * onError and isReconnectNeeded all refuse to reconnect.
     */
    private var isAuthenticationFailed = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A zero or negative interval falls back to the default: for example, 0 becomes 60000 ms.
     */
    private val pingIntervalMillis: Long = if (pingIntervalMillis > 0) pingIntervalMillis else DEFAULT_PING_INTERVAL
    private var pingScheduler: ScheduledExecutorService? = null

    companion object {
        const val DEFAULT_PING_INTERVAL = 60 * 1000L
        private const val MAX_RECONNECT_ATTEMPTS = 5
        /**
         * Close code 1000 is the normal-closure status of the WebSocket protocol. onClose compares
         * against it to tell a deliberate close from a failure.
         */
        private const val NORMAL_CLOSURE_STATUS = 1000
    }

    init {
        // The library takes this timeout in whole seconds, so the division truncates: 60000 ms
        // gives 60, 1500 ms gives 1, and anything under 1000 ms gives 0.
        setConnectionLostTimeout((this.pingIntervalMillis / 1000).toInt())
    }

    /**
     * Resetting the counter gives each fresh connection the full five reconnect attempts. Clearing
     * both flags lets a later drop reconnect again.
     */
    override fun onOpen(handshakedata: ServerHandshake?) {
        reconnectAttempts = 0
        isAuthenticationFailed = false // Reset on successful open
        isManualDisconnect = false
        serialNumber = Apputils.getDeviceIdentifier(context)
        Log.e("WebSocket", "merchantName= $merchantName")
        Log.e("WebSocket", "apiKey= ***")
        Log.e("WebSocket", "posName= $posName")
        Log.e("WebSocket", "serialNumber= $serialNumber")
        Log.e("WebSocket", "deviceInfo= $deviceInfo")

        // Login goes first, then deviceinfoinsertupdate. Both carry the same payload apart from
        // the action, with an empty pcName.
        send(
            Gson().toJson(
                LoginData(
                    action = "Login",
                    merchantName = merchantName,
                    apiKey = apiKey,
                    posName = posName,
                    pcName = "",
                    serialNumber = serialNumber,
                    deviceInfo = deviceInfo
                )
            )
        )

        send(
            Gson().toJson(
                LoginData(
                    action = "deviceinfoinsertupdate",
                    merchantName = merchantName,
                    apiKey = apiKey,
                    posName = posName,
                    pcName = "",
                    serialNumber = serialNumber,
                    deviceInfo = deviceInfo
                )
            )
        )
    }

    override fun onMessage(message: String?) {
        Log.e("WebSocket", "Message from server: $message")
        // A null or non-JSON frame is only logged, and the listener is not told.
        if (message != null && Apputils.isJson(message)) {
            try {
                val obj = JSONObject(message)
                // A message without "Action" becomes "Unknown" and falls through to the unhandled
                // branch.
                val action = obj.optString("Action", "Unknown")

                when (action) {
                    "Login" -> {
                        val isResponse = obj.optBoolean("IsResponse", false)
                        val msg = obj.optString("Msg", "")

                        Log.e("WebSocket", "Login Response - IsResponse: $isResponse, Msg: $msg")

                        // Any Msg containing "invalid" in any case, such as "Invalid key", counts
                        // as a failure. Every other Msg, including an empty one, counts as success
                        // whatever IsResponse holds.
                        if (msg.equals("invalid key", ignoreCase = true) ||
                            msg.contains("invalid", ignoreCase = true)
                        ) {
                            isAuthenticationFailed = true
                            Log.e("WebSocket", "❌ Authentication FAILED: $msg")
                            showToast("Authentication failed: $msg")
                            listener?.onWebSocketError("Authentication failed: $msg")

                            // Stop all reconnection attempts immediately
                            reconnectAttempts = MAX_RECONNECT_ATTEMPTS
                            // Maxing the counter and setting the flag make isReconnectNeeded
                            // false. This close is local with code 1000, so onClose also skips
                            // reconnection.
                            close(NORMAL_CLOSURE_STATUS, "Authentication failed")
                        } else {
                            Log.e("WebSocket", "✅ Authentication SUCCESSFUL")
                            showToast("Connected successfully")
                            // Pinging starts only after the server accepts the login, not when the
                            // socket opens.
                            startPingScheduler()
                            listener?.onWebSocketConnected()
                        }
                    }

                    "catalog" -> {
                        if (obj.has("CatalogInfo")) {
                            // The parser receives the raw message and a callback, and it sends its
                            // acknowledgement back over this same socket.
                            ImageCatalogParser.handleImageCatalog(
                                context,
                                message,
                                merchantName,
                                posName,
                                serialNumber
                            ) { ackJson -> send(ackJson) }
                        } else {
                            Log.w("WebSocket", "Catalog action received without CatalogInfo.")
                        }
                    }

                    "htmldoc" -> {
                        // The success toast is shown each time the parser invokes the callback,
                        // before the acknowledgement is sent.
                        HtmlActionParser.handleHtmlDocument(
                            context,
                            message,
                            merchantName,
                            posName,
                            serialNumber
                        ) { ackJson ->
                            showToast("New theme successfully applied")
                            Log.d("WebSocket", "Sending ACK: $ackJson")
                            send(ackJson)
                        }
                    }

                    "PONG" -> {
                        Log.d("WebSocket", "PONG received")
                    }

                    else -> {
                        Log.w("WebSocket", "Unhandled action: $action")
                    }
                }

            } catch (e: JSONException) {
                // Only JSON parse errors are caught here. The listener gets the parser's message
                // text.
                listener?.onWebSocketError("Failed to parse message: ${e.message}")
                Log.e("WebSocket", "Failed to parse message: ${e.message}", e)
            }
        } else {
            Log.w("WebSocket", "Non-JSON message received: $message")
        }
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Log.d(
            "WebSocket",
            "WebSocket closed. Code: $code, Reason: $reason, Remote: $remote"
        )
        Log.d("WebSocket", "Auth Failed: $isAuthenticationFailed, Manual: $isManualDisconnect")

        // Stopped first so that no ping task tries to send on the closed socket.
        stopPingScheduler()

        // A null reason becomes an empty string, so the listener gets a non-null value unless a
        // later branch replaces it.
        var closeReason = reason ?: ""

        // Handle specific close codes
        when (code) {
            // 1006 is the abnormal-closure code, raised when a connection drops without a close
            // frame. Its reason is replaced with readable text.
            1006 -> {
                Log.e("WebSocket", "Abnormal closure (1006). Likely due to timeout or network issues.")
                closeReason = "Connection lost - timeout or network issues"
                showToast("Connection lost. Attempting to reconnect...")
            }
        }

        // An authentication failure overrides any other reason text, including the 1006 message.
        if (isAuthenticationFailed) {
            closeReason = "Authentication failed - Please check your credentials"
            showToast("Authentication failed. Please check credentials.")
        }

        listener?.onWebSocketDisconnected(closeReason)

        // Check if reconnection is needed
        if (!isManualDisconnect && !isAuthenticationFailed && (remote || code != NORMAL_CLOSURE_STATUS)) {
            // Reconnects when the close was neither manual nor an auth failure, and either the
            // server closed it or the code is not 1000. For example, a remote close with 1000
            // reconnects, but a local close(1000) does not.
            reconnectWebSocket()
        } else {
            // Zeroing the counter lets a later manual connect start again from a zero delay.
            reconnectAttempts = 0
            if (isAuthenticationFailed) {
                Log.e("WebSocket", "❌ Not reconnecting due to authentication failure")
            }
        }

        // After a 1006 close, the user sees this toast as well as the reconnect toast.
        if (!isAuthenticationFailed) {
            showToast("Disconnected")
        }
    }


    /**
     * Maps the exception text to a short error for the listener. The substring checks are
     * case-sensitive, and a null message keeps "Unknown error".
     */
    override fun onError(ex: Exception?) {
        val errorMessage = ex?.message
        var userFriendlyError = "Unknown error"
        Log.e("WebSocket", "Error: $errorMessage", ex)

        // Check specific timeout cases
        errorMessage?.let {
            when {
                it.contains("timeout") -> {
                    Log.e("WebSocket", "Connection timeout detected. Reconnecting...")
                    showToast("WebSocket timeout. Reconnecting...")
                    userFriendlyError = "Connection timeout"
                }
                it.contains("connection refused") -> {
                    Log.e("WebSocket", "Connection refused by server.")
                    showToast("WebSocket connection refused.")
                    userFriendlyError = "Connection refused"
                }
                else -> {
                    Log.e("WebSocket", "Unexpected WebSocket error: $it")
                    showToast("Unexpected WebSocket error occurred.")
                    userFriendlyError = it
                }
            }
        } ?: Log.e("WebSocket", "Error occurred with no message.")

        // Stop ping scheduler on error
        stopPingScheduler()

        // Notify user or handle error appropriately
        listener?.onWebSocketError(userFriendlyError)

        // Attempt reconnection if WebSocket is not open. When onClose follows, as it does after a
        // failed connect, it finds this attempt pending and schedules no second one.
        if (!isAuthenticationFailed && !isWebSocketOpen()) {
            reconnectWebSocket()
        }
    }

    /**
     * Synchronized on this client and reads the library's isOpen flag.
     */
    @Synchronized
    private fun isWebSocketOpen(): Boolean {
        return isOpen
    }

    /**
     * All four conditions must hold. With a maximum of 5, reconnection stops once five attempts
     * have been scheduled.
     */
    private fun isReconnectNeeded(): Boolean {
        return !isAuthenticationFailed &&
                !isManualDisconnect &&
                !isWebSocketOpen() &&
                reconnectAttempts < MAX_RECONNECT_ATTEMPTS
    }

    /**
     * Both onError and onClose call this for one failure. The pending flag lets only the first
     * call schedule an attempt.
     */
    private fun reconnectWebSocket() {
        if (isReconnectPending) {
            Log.d("WebSocket", "Reconnection already scheduled.")
            return
        }
        if (!isReconnectNeeded()) {
            Log.e("WebSocket", "Reconnect not needed or max attempts reached.")
            if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                showToast("Failed to reconnect after $MAX_RECONNECT_ATTEMPTS attempts.")
            }
            if (isAuthenticationFailed) {
                Log.e("WebSocket", "❌ Cannot reconnect: Authentication failed")
            }
            return
        }

        // The delay uses the count before incrementing, so attempts 1 to 5 wait 0, 5000, 10000,
        // 15000 and 20000 ms.
        val delay = min(5000L * reconnectAttempts, 60000L)
        reconnectAttempts++
        listener?.onWebSocketReconnecting(reconnectAttempts)

        Log.d("WebSocket", "Scheduling reconnection attempt #$reconnectAttempts in $delay ms.")
        // reconnect() is run on the main looper because the library rejects a reconnect started
        // from its own socket threads. After a shutdown() while it waits, it does nothing.
        isReconnectPending = true
        mainHandler.postDelayed({
            isReconnectPending = false
            if (isManualDisconnect) return@postDelayed
            try {
                Log.d("WebSocket", "Attempting reconnection.")
                reconnect()
            } catch (e: Exception) {
                // An exception from reconnect() is reported here, and no further attempt is
                // scheduled from this runnable.
                listener?.onWebSocketError("Reconnection failed: ${e.message}")
                Log.e("WebSocket", "Reconnection failed: ${e.message}", e)
            }
        }, delay)
    }

    private fun startPingScheduler() {
        // Starting again is a no-op while a live scheduler exists, so repeated login replies do
        // not create extra ping threads.
        if (pingScheduler != null && !pingScheduler!!.isShutdown) {
            Log.d("WebSocket", "Ping scheduler already running.")
            return
        }

        Log.d("WebSocket", "Starting ping scheduler.")
        pingScheduler = Executors.newScheduledThreadPool(1)
        // The first ping goes out one interval after login, and each later ping follows the
        // previous one by a fixed delay.
        pingScheduler?.scheduleWithFixedDelay({
            // Once the socket has closed, the task shuts down its own scheduler rather than keep
            // firing.
            if (!isWebSocketOpen()) {
                Log.d("WebSocket", "WebSocket is closed. Stopping ping scheduler.")
                stopPingScheduler()
                return@scheduleWithFixedDelay
            }

            // Catching here matters because an exception escaping a scheduled task would cancel
            // all of its later runs.
            try {
                send(
                    Gson().toJson(
                        LoginData(
                            action = "PING",
                            merchantName = merchantName,
                            apiKey = apiKey,
                            posName = posName,
                            pcName = "",
                            serialNumber = serialNumber,
                            deviceInfo = deviceInfo
                        )
                    )
                )
                Log.d("WebSocket", "Ping sent to server.")
            } catch (e: Exception) {
                Log.e("WebSocket", "Ping failed: ${e.message}", e)
            }
        }, pingIntervalMillis, pingIntervalMillis, TimeUnit.MILLISECONDS)
    }

    private fun stopPingScheduler() {
        pingScheduler?.let {
            Log.d("WebSocket", "Stopping ping scheduler.")
            // shutdownNow interrupts a running ping. Nulling the field lets startPingScheduler
            // create a fresh scheduler after the next login.
            it.shutdownNow()
            pingScheduler = null
        }
    }

    private fun showToast(message: String) {
        // Posting to the main looper lets callers on any thread, including socket and ping
        // threads, request a toast.
        mainHandler.post {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("WebSocket", "Failed to show toast: ${e.message}")
            }
        }
    }

    /**
     * Sets the manual flag before closing, so the resulting onClose does not reconnect and any
     * pending reconnect runnable returns without acting.
     */
    fun shutdown() {
        Log.d("WebSocket", "Shutting down WebSocket client.")
        isManualDisconnect = true
        stopPingScheduler()
        try {
            if (isOpen) {
                close(NORMAL_CLOSURE_STATUS, "Client shutdown")
            }
        } catch (e: Exception) {
            Log.e("WebSocket", "Error during shutdown: ${e.message}", e)
        }
    }
}
