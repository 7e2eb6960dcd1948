/*
 * Edits WebSocket connection settings in a dialog, saves them through PrefManager, and starts or
 * stops a MyWebSocketClient that is shared with MainActivity through its static webSocketClient
 * field. onCreate fills the form from saved preferences and adopts the shared client if it is
 * already open. Connect validates the form, saves it, then creates a client with this dialog as
 * its WebSocketListener. Listener callbacks and every status change are posted to the main looper,
 * where isConnected and isConnecting change under the dialog's monitor and the status text,
 * indicator and buttons are redrawn. Dismissing keeps the connection alive; only cleanupOnDestroy
 * shuts the dialog's client down.
 */
package com.mellatix.displaypolposhtml.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.text.TextUtils
import android.view.Window
import android.widget.Toast
import com.mellatix.displaypolposhtml.activity.MainActivity
import com.mellatix.displaypolposhtml.databinding.DialogServerSettingsBinding
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.socket.websocket.MyWebSocketClient
import com.mellatix.displaypolposhtml.socket.websocket.WebSocketListener
import com.mellatix.displaypolposhtml.utils.Apputils
import java.net.URI

/**
 * onConnectCallback receives the current form values each time onWebSocketConnected moves the
 * dialog from not connected to connected, which includes connections restored after a drop;
 * onDisconnectCallback runs only after the Disconnect button is used.
 */
class ServerSettingsDialog(
    context: Context,
    private val onConnectCallback: ((ServerConfig) -> Unit)? = null,
    private val onDisconnectCallback: (() -> Unit)? = null
) : Dialog(context), WebSocketListener {

    private lateinit var binding: DialogServerSettingsBinding
    /**
     * Either the shared client adopted in loadSavedSettings when it was open, or the one built in
     * createNewConnection, which also publishes it to MainActivity.
     */
    private var myWebSocketClient: MyWebSocketClient? = null
    /**
     * Set true only by onWebSocketConnected and cleared by onWebSocketDisconnected or a manual
     * disconnect; it keeps onConnectCallback from firing twice for one connection.
     */
    private var isConnected = false

    /**
     * Stays true from the start of an attempt, including the 500 ms pause before a replacement
     * client is built, until a connect, disconnect, error, timeout or creation failure clears it.
     */
    @Volatile
    private var isConnecting = false // Prevent multiple connection attempts
    /**
     * Status redraws, listener work, the delayed rebuild and the timeout all go through this
     * handler, so a single removeCallbacksAndMessages(null) cancels them together.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Default values constants
    private companion object {
        const val TAG = "ServerSettingsDialog"
        const val DEFAULT_SERVER_URL = "ws://socket.display-tms.example:11063"
        const val DEFAULT_MERCHANT_NAME = "DemoUser"
        const val DEFAULT_API_KEY = "DemoUser"
        const val DEFAULT_POS_NAME = "DemoUser"
        const val DEFAULT_ADS_INTERVAL = 30
        const val DEFAULT_SLIDING_INTERVAL = 5
        // Passed unchanged to every MyWebSocketClient this dialog creates.
        const val DEFAULT_PING_INTERVAL = 60000L

        // Connection status constants
        const val STATUS_CONNECTED = "Connected"
        const val STATUS_DISCONNECTED = "Disconnected"
        const val STATUS_CONNECTING = "Connecting..."
        const val STATUS_RECONNECTING = "Reconnecting..."
        const val STATUS_ERROR = "Error"
    }

    /**
     * Built only in onWebSocketConnected from the trimmed form fields; if an interval field will
     * not parse, safeInt substitutes the default.
     */
    data class ServerConfig(
        val serverUrl: String,
        val merchantName: String,
        val apiKey: String,
        val posName: String,
        val autoConnect: Boolean,
        val adsInterval: Int,
        val slidingInterval: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Must come before setContentView, because Android rejects window features that are
         * requested after content has been added.
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Set StrictMode to permit all thread operations (use carefully)
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        /**
         * The binding has to exist before loadSavedSettings, because every form field and the
         * status views are reached through it.
         */
        binding = DialogServerSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set transparent background
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        /**
         * The form and status are filled before the listeners are attached, so no click can act on
         * empty fields.
         */
        loadSavedSettings()
        setupListeners()
    }

    private fun loadSavedSettings() {
        // Load from SharedPreferences with default values
        val savedUrl = PrefManager.getString(context, "pref_server_url")
        // TextUtils.isEmpty treats both null and "" as missing, so a blank stored URL shows the
        // default instead of an empty field.
        binding.etServerUrl.setText(if (TextUtils.isEmpty(savedUrl)) DEFAULT_SERVER_URL else savedUrl)

        val savedMerchantName =
            PrefManager.getString(context, "pref_merchant_name")
        binding.etMerchantName.setText(if (TextUtils.isEmpty(savedMerchantName)) DEFAULT_MERCHANT_NAME else savedMerchantName)

        val savedApiKey = PrefManager.getString(context, "pref_api_key")
        binding.etApiKey.setText(if (TextUtils.isEmpty(savedApiKey)) DEFAULT_API_KEY else savedApiKey)

        val savedPosName = PrefManager.getString(context, "pref_pos_name")
        binding.etPosName.setText(if (TextUtils.isEmpty(savedPosName)) DEFAULT_POS_NAME else savedPosName)

        binding.cbAutoConnect.isChecked =
            PrefManager.getBoolean(context, "pref_auto_connect")

        val adsInterval =
            PrefManager.getInt(context, "pref_ads_interval", DEFAULT_ADS_INTERVAL)
        binding.etAdsInterval.setText(adsInterval.toString())

        val slidingInterval = PrefManager.getInt(
            context,
            "pref_sliding_interval",
            DEFAULT_SLIDING_INTERVAL
        )
        binding.etSlidingInterval.setText(slidingInterval.toString())

        // Check actual connection status from MainActivity
        val existingClient = MainActivity.webSocketClient
        // Only an open shared client counts. A null or closed one leaves myWebSocketClient null,
        // so the next Connect goes straight to createNewConnection.
        isConnected = existingClient != null && existingClient.isOpen
        Apputils.logDebug(TAG, "isConnected  $isConnected")

        // Set initial UI state
        if (isConnected) {
            updateConnectionStatus(STATUS_CONNECTED)
            // Adopting the shared client lets Disconnect and the already-connected check act on
            // the connection MainActivity holds.
            myWebSocketClient = existingClient
        } else {
            updateConnectionStatus(STATUS_DISCONNECTED)
        }

    }

    private fun setupListeners() {
        binding.btnConnect.setOnClickListener {
            // Settings are saved before connecting, so the stored preferences match the values the
            // new client is built from.
            if (!validateInput()) return@setOnClickListener

            // Save settings before connecting
            saveSettings()

            // Connect
            connectToWebSocketServer()
        }

        binding.btnDisconnect.setOnClickListener {
            disconnectFromWebSocketServer()
        }

        binding.btnCancel.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Checks run in form order and stop at the first failure, which gets a toast and focus. With
     * both a bad URL and an empty merchant name, only the URL is reported. An interval fails when
     * safeInt gives zero or less for its trimmed text.
     */
    private fun validateInput(): Boolean {
        val serverUrl = binding.etServerUrl.text.toString().trim()
        val merchantName = binding.etMerchantName.text.toString().trim()
        val apiKey = binding.etApiKey.text.toString().trim()
        val posName = binding.etPosName.text.toString().trim()
        val adsInterval = binding.etAdsInterval.text.toString().trim()
        val slidingInterval = binding.etSlidingInterval.text.toString().trim()

        when {
            serverUrl.isEmpty() -> {
                Toast.makeText(context, "Please enter server URL", Toast.LENGTH_SHORT).show()
                binding.etServerUrl.requestFocus()
                return false
            }

            !Apputils.isValidWebSocketUrl(serverUrl) -> {
                Toast.makeText(
                    context,
                    "Please enter a valid WebSocket URL (ws:// or wss://)",
                    Toast.LENGTH_SHORT
                ).show()
                binding.etServerUrl.requestFocus()
                return false
            }

            merchantName.isEmpty() -> {
                Toast.makeText(context, "Please enter merchant name", Toast.LENGTH_SHORT).show()
                binding.etMerchantName.requestFocus()
                return false
            }

            apiKey.isEmpty() -> {
                Toast.makeText(context, "Please enter API key", Toast.LENGTH_SHORT).show()
                binding.etApiKey.requestFocus()
                return false
            }

            posName.isEmpty() -> {
                Toast.makeText(context, "Please enter POS name", Toast.LENGTH_SHORT).show()
                binding.etPosName.requestFocus()
                return false
            }

            adsInterval.isEmpty() -> {
                Toast.makeText(context, "Please enter ads interval", Toast.LENGTH_SHORT).show()
                binding.etAdsInterval.requestFocus()
                return false
            }

            Apputils.safeInt(adsInterval) <= 0 -> {
                Toast.makeText(
                    context,
                    "Ads interval must be a positive number",
                    Toast.LENGTH_SHORT
                ).show()
                binding.etAdsInterval.requestFocus()
                return false
            }

            slidingInterval.isEmpty() -> {
                Toast.makeText(context, "Please enter sliding interval", Toast.LENGTH_SHORT).show()
                binding.etSlidingInterval.requestFocus()
                return false
            }

            Apputils.safeInt(
                slidingInterval
            ) <= 0 -> {
                Toast.makeText(
                    context,
                    "Sliding interval must be a positive number",
                    Toast.LENGTH_SHORT
                ).show()
                binding.etSlidingInterval.requestFocus()
                return false
            }
        }

        // Reached only when no branch returned, meaning every field passed.
        return true
    }

    /**
     * Interval fields go through safeInt with the defaults as fallback. This runs only after
     * validateInput has passed.
     */
    private fun saveSettings() {
        PrefManager.saveString(
            context,
            "pref_server_url",
            binding.etServerUrl.text.toString().trim()
        )

        PrefManager.saveString(
            context,
            "pref_merchant_name",
            binding.etMerchantName.text.toString().trim()
        )

        PrefManager.saveString(
            context,
            "pref_api_key",
            binding.etApiKey.text.toString().trim()
        )

        PrefManager.saveString(
            context,
            "pref_pos_name",
            binding.etPosName.text.toString().trim()
        )

        PrefManager.saveBoolean(
            context,
            "pref_auto_connect",
            binding.cbAutoConnect.isChecked
        )

        PrefManager.saveInt(
            context,
            "pref_ads_interval",
            Apputils.safeInt(binding.etAdsInterval.text.toString(), DEFAULT_ADS_INTERVAL)
        )

        PrefManager.saveInt(
            context,
            "pref_sliding_interval",
            Apputils.safeInt(binding.etSlidingInterval.text.toString(), DEFAULT_SLIDING_INTERVAL)
        )

        Apputils.logDebug(TAG, "Settings saved successfully")
    }

    /**
     * Handles three cases under the monitor: an attempt is already pending, so it only toasts; the
     * client is open, so it refreshes the status; or a stale client exists, so it is shut down and
     * a fresh one is built 500 ms later. Otherwise it builds a client immediately.
     */
    private fun connectToWebSocketServer() {
        Apputils.logDebug(TAG, "=======connectToWebSocketServer===============")
        synchronized(this) {
            // Check if already connecting
            if (isConnecting) {
                Apputils.logDebug(TAG, "Connection already in progress")
                Toast.makeText(context, "Connection in progress...", Toast.LENGTH_SHORT).show()
                return
            }

            try {
                // Check if there's already an active connection
                if (myWebSocketClient != null && myWebSocketClient!!.isOpen) {
                    Apputils.logDebug(TAG, "Already connected to server")
                    Toast.makeText(context, "Already connected!", Toast.LENGTH_SHORT).show()
                    updateConnectionStatus(STATUS_CONNECTED)
                    return
                }

                // If we have an existing client but it's not open, clean it up
                if (myWebSocketClient != null) {
                    Apputils.logDebug(TAG, "Shutting down existing WebSocket client before creating new one")
                    myWebSocketClient?.shutdown()
                    myWebSocketClient = null

                    // Small delay before creating new connection. The guard is set now, so a
                    // click during the delay does not create a second client.
                    isConnecting = true
                    // The delayed createNewConnection runs with the monitor released and takes it
                    // again itself. Its fields are read when it runs, so edits made during the
                    // delay are used.
                    mainHandler.postDelayed({
                        createNewConnection()
                    }, 500)
                    return
                }

                // Runs while the monitor is still held. The nested synchronized block in
                // createNewConnection re-enters it, which JVM monitors allow.
                createNewConnection()

            } catch (e: Exception) {
                // Clearing the guard here lets the user retry after an exception thrown before a
                // client was built.
                isConnecting = false
                updateConnectionStatus(STATUS_ERROR, "Connection failed: ${e.message}")
                Apputils.logError(TAG, "Connection error", e)
                Toast.makeText(context, "Connection failed: ${e.message}", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Builds the client from the current form fields and publishes it to MainActivity before
     * connect(), so the shared reference exists even if the attempt fails. A malformed URL makes
     * URI throw URISyntaxException, which the catch turns into an error status and a long toast.
     */
    private fun createNewConnection() {
        try {
            synchronized(this) {
                isConnecting = true
            }
            updateConnectionStatus(STATUS_CONNECTING)

            val serverUrl = binding.etServerUrl.text.toString().trim()

            // Validate URL format before creating URI
            val uri = URI(serverUrl)

            // Get Device Info
            val deviceInfo = Apputils.getDeviceInfo(context)

            Apputils.logDebug(TAG, "Creating new WebSocket connection to: $uri")

            // Create new WebSocket client
            myWebSocketClient = MyWebSocketClient(
                uri,
                binding.etMerchantName.text.toString().trim(),
                binding.etApiKey.text.toString().trim(),
                binding.etPosName.text.toString().trim(),
                context,
                DEFAULT_PING_INTERVAL,
                deviceInfo,
                this@ServerSettingsDialog
            )

            // Store reference in MainActivity
            MainActivity.webSocketClient = myWebSocketClient

            Apputils.logDebug(TAG, "Initiating WebSocket connection...")

            // Connect
            myWebSocketClient?.connect()

            // Set a timeout to reset isConnecting if callbacks don't fire for this client; a
            // later attempt's client is left alone.
            val attemptClient = myWebSocketClient
            // The identity check ties the timeout to this attempt. If a newer client replaced
            // attemptClient within the 15 s, this callback does nothing, so the later attempt's
            // guard and status are left alone.
            mainHandler.postDelayed({
                synchronized(this@ServerSettingsDialog) {
                    if (isConnecting && !isConnected && myWebSocketClient === attemptClient) {
                        Apputils.logDebug(TAG, "Connection attempt timed out")
                        isConnecting = false
                        updateConnectionStatus(STATUS_ERROR, "Connection timeout")
                    }
                }
            }, 15000) // 15 second timeout

        } catch (e: Exception) {
            synchronized(this) {
                isConnecting = false
            }
            updateConnectionStatus(STATUS_ERROR, "Connection failed: ${e.message}")
            Apputils.logError(TAG, "Error creating connection", e)
            Toast.makeText(context, "Failed to create connection: ${e.message}", Toast.LENGTH_LONG)
                .show()
        }
    }

    // WebSocketListener implementation callbacks

    override fun onWebSocketConnected() {
        // The state change runs on the main looper under the monitor; the callback thread only
        // logs.
        Apputils.logDebug(TAG, "WebSocket connected successfully")
        mainHandler.post {
            synchronized(this@ServerSettingsDialog) {
                // A second connected callback for a connection already marked open returns early,
                // so onConnectCallback and the toast fire once per connection.
                if (isConnected) {
                    Apputils.logDebug(TAG, "Already marked as connected")
                    return@post
                }

                isConnecting = false
                isConnected = true
                // Records the connected state in preferences as well as in the in-memory flag.
                PrefManager.saveBoolean(context, "pref_is_connected", true)
            }

            updateConnectionStatus(STATUS_CONNECTED)

            // Create server config and notify callback
            val config = ServerConfig(
                serverUrl = binding.etServerUrl.text.toString().trim(),
                merchantName = binding.etMerchantName.text.toString().trim(),
                apiKey = binding.etApiKey.text.toString().trim(),
                posName = binding.etPosName.text.toString().trim(),
                autoConnect = binding.cbAutoConnect.isChecked,
                adsInterval = Apputils.safeInt(
                    binding.etAdsInterval.text.toString(),
                    DEFAULT_ADS_INTERVAL
                ),
                slidingInterval = Apputils.safeInt(
                    binding.etSlidingInterval.text.toString(),
                    DEFAULT_SLIDING_INTERVAL
                )
            )

            // Invoked outside the monitor, after the status redraw has been posted.
            onConnectCallback?.invoke(config)

            Toast.makeText(context, "Connected successfully", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears both flags so the next connected callback counts as a new connection and fires
     * onConnectCallback again.
     */
    override fun onWebSocketDisconnected(reason: String?) {
        Apputils.logDebug(TAG, "WebSocket disconnected: $reason")
        mainHandler.post {
            synchronized(this@ServerSettingsDialog) {
                isConnecting = false
                isConnected = false
                PrefManager.saveBoolean(context, "pref_is_connected", false)
            }

            // A non-null reason is appended after "Disconnected: "; a null reason shows just the
            // plain status.
            updateConnectionStatus(STATUS_DISCONNECTED, reason)

            // Unless disconnected manually, reconnection is expected
            if (reason?.contains("manual", ignoreCase = true) != true) {
                // A null reason also reaches this branch, because the safe call yields null and
                // null != true. The dialog itself starts no reconnection here.
                Apputils.logDebug(TAG, "Will attempt automatic reconnection")
            }
        }
    }

    /**
     * Only the in-progress guard is cleared; isConnected is left unchanged, so an error on a live
     * connection does not re-arm onConnectCallback.
     */
    override fun onWebSocketError(error: String) {
        Apputils.logError(TAG, "WebSocket error: $error")
        mainHandler.post {
            synchronized(this@ServerSettingsDialog) {
                isConnecting = false
            }
            updateConnectionStatus(STATUS_ERROR, error)

            Apputils.logDebug(TAG, "Error occurred: $error")
        }
    }

    /**
     * The status text shows only the message, for example "Reconnecting... Attempt 4", because
     * updateConnectionStatus drops the prefix for this status.
     */
    override fun onWebSocketReconnecting(attempt: Int) {
        Apputils.logDebug(TAG, "Reconnecting: Attempt $attempt")
        mainHandler.post {
            updateConnectionStatus(STATUS_RECONNECTING, "Reconnecting... Attempt $attempt")

            // Show toast occasionally
            if (attempt % 3 == 1) {
                Toast.makeText(
                    context,
                    "Reconnecting to server... Attempt $attempt",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Resets both flags and the saved connected preference whether or not a client existed. The
     * callback runs after the monitor is released.
     */
    private fun disconnectFromWebSocketServer() {
        Apputils.logDebug(TAG, "Manual disconnect requested")

        synchronized(this) {
            // Shutdown WebSocket connection
            if (myWebSocketClient != null) {
                myWebSocketClient?.shutdown()
                // Clearing the shared reference means MainActivity and a later loadSavedSettings
                // no longer see this client.
                MainActivity.webSocketClient = null

                updateConnectionStatus(STATUS_DISCONNECTED, "Manually disconnected")
                Toast.makeText(context, "Disconnected", Toast.LENGTH_SHORT).show()
            } else {
                updateConnectionStatus(STATUS_DISCONNECTED)
                Toast.makeText(context, "No active connection", Toast.LENGTH_SHORT).show()
            }

            isConnecting = false
            isConnected = false
            PrefManager.saveBoolean(context, "pref_is_connected", false)
        }

        onDisconnectCallback?.invoke()
    }

    /**
     * Always posts, even from the main thread, so redraws follow any state change already queued.
     * A message is used only for the listed statuses. For example, STATUS_ERROR with "Connection
     * timeout" shows "Error: Connection timeout", while STATUS_CONNECTED ignores any message.
     */
    private fun updateConnectionStatus(status: String, message: String? = null) {
        mainHandler.post {
            try {
                val displayStatus = if (message != null && status in listOf(
                        STATUS_CONNECTING,
                        STATUS_RECONNECTING,
                        STATUS_ERROR,
                        STATUS_DISCONNECTED
                    )
                ) {
                    // Reconnecting messages already carry their own "Reconnecting..." text, so the
                    // status is not prefixed again.
                    if (status == STATUS_RECONNECTING) message else "$status: $message"
                } else {
                    status
                }

                binding.tvConnectionStatus.text = displayStatus

                // Connected and in-progress states disable Connect and enable Disconnect;
                // disconnected and error states do the reverse. Disabled buttons are drawn at half
                // opacity.
                when (status) {
                    STATUS_CONNECTED -> {
                        binding.tvConnectionStatus.setTextColor(Color.parseColor("#4CAF50"))
                        binding.statusIndicator.backgroundTintList =
                            ColorStateList.valueOf(Color.parseColor("#4CAF50"))
                        binding.btnConnect.isEnabled = false
                        binding.btnConnect.alpha = 0.5f
                        binding.btnDisconnect.isEnabled = true
                        binding.btnDisconnect.alpha = 1f
                    }

                    STATUS_DISCONNECTED -> {
                        binding.tvConnectionStatus.setTextColor(Color.parseColor("#FF5252"))
                        binding.statusIndicator.backgroundTintList =
                            ColorStateList.valueOf(Color.parseColor("#FF5252"))
                        binding.btnConnect.isEnabled = true
                        binding.btnConnect.alpha = 1f
                        binding.btnDisconnect.isEnabled = false
                        binding.btnDisconnect.alpha = 0.5f
                    }

                    STATUS_CONNECTING, STATUS_RECONNECTING -> {
                        binding.tvConnectionStatus.setTextColor(Color.parseColor("#FF9800"))
                        binding.statusIndicator.backgroundTintList =
                            ColorStateList.valueOf(Color.parseColor("#FF9800"))
                        binding.btnConnect.isEnabled = false
                        binding.btnConnect.alpha = 0.5f
                        binding.btnDisconnect.isEnabled = true
                        binding.btnDisconnect.alpha = 1f
                    }

                    STATUS_ERROR -> {
                        binding.tvConnectionStatus.setTextColor(Color.parseColor("#FF5252"))
                        binding.statusIndicator.backgroundTintList =
                            ColorStateList.valueOf(Color.parseColor("#FF5252"))
                        binding.btnConnect.isEnabled = true
                        binding.btnConnect.alpha = 1f
                        binding.btnDisconnect.isEnabled = false
                        binding.btnDisconnect.alpha = 0.5f
                    }
                }
            } catch (e: Exception) {
                // An exception raised by a view update is logged and discarded, so a redraw fails
                // without crashing the app.
                Apputils.logError(TAG, "Error updating connection status", e)
            }
        }
    }

    /**
     * Cancels every pending post, including a delayed rebuild, the connection timeout and queued
     * status redraws, but leaves the client and MainActivity's reference running.
     */
    override fun dismiss() {
        // Don't shutdown WebSocket when dialog is dismissed
        // The connection keeps running after the dialog closes
        Apputils.logDebug(TAG, "Dialog dismissing - keeping connection alive")

        // Only clear handler callbacks, not the WebSocket
        mainHandler.removeCallbacksAndMessages(null)

        // Called after the handler is cleared, so no queued redraw touches the views of a closed
        // dialog.
        super.dismiss()
    }

    /**
     * Unlike dismiss, this shuts down the dialog's own client and drops its reference;
     * MainActivity.webSocketClient is not changed here.
     */
    fun cleanupOnDestroy() {
        Apputils.logDebug(TAG, "Cleaning up on destroy")


        myWebSocketClient?.shutdown()
        myWebSocketClient = null

        mainHandler.removeCallbacksAndMessages(null)
    }
}
