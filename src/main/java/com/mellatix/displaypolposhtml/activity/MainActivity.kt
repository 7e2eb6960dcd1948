/*
 * Turns the screen into a full-screen display: on each event it shows an HTML template from
 * internal storage in a WebView, and between events it shows a slideshow of media folders. Socket
 * events reach onEventReceived, which switches to the UI thread and sends each event type to a
 * handler. Most handlers stop the slideshow, show a toast built from the JSON and call
 * loadHtmlFromStorage with the raw payload. Start-up and onResume use pref_auto_connect to start
 * the socket server and the shared WebSocket client. A touch shows a menu that hides itself again,
 * with controls for lock task mode and the settings dialogs.
 */
package com.mellatix.displaypolposhtml.activity

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellatix.displaypolposhtml.R
import com.mellatix.displaypolposhtml.adapter.FolderAdapter
import com.mellatix.displaypolposhtml.databinding.ActivityMainBinding
import com.mellatix.displaypolposhtml.dialog.ExitKioskDialog
import com.mellatix.displaypolposhtml.dialog.ServerSettingsDialog
import com.mellatix.displaypolposhtml.dialog.SocketSettingDialog
import com.mellatix.displaypolposhtml.model.ImageFolder
import com.mellatix.displaypolposhtml.parser.HtmlActionParser
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.socket.socket.SocketServer
import com.mellatix.displaypolposhtml.socket.websocket.MyWebSocketClient
import com.mellatix.displaypolposhtml.socket.websocket.WebSocketListener
import com.mellatix.displaypolposhtml.utils.Apputils
import com.mellatix.displaypolposhtml.utils.KioskDeviceAdminReceiver
import com.mellatix.displaypolposhtml.utils.MediaUtils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import org.json.JSONObject

/**
 * The class uses the systemUiVisibility flags and onBackPressed, which newer Android versions mark
 * deprecated; this suppresses those warnings for the whole class.
 */
@Suppress("DEPRECATION")
class MainActivity : Activity(), WebSocketListener,
    SocketServer.SocketStatusCallback,
    FolderAdapter.AutoScrollListener {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Delay in milliseconds before the first socket server start that onCreate schedules;
         * onResume schedules its own start after 1000 ms.
         */
        private const val SOCKET_AUTO_CONNECT_DELAY = 2000L

        // HTML Folder Names
        private const val HTML_FOLDER_NAME = "htmldoc"
        /**
         * Although these are named as folders, the event handlers pass them to loadHtmlFromStorage
         * as the file name inside HTML_FOLDER_NAME, so HTML_FOLDER_WELCOME resolves to
         * filesDir/htmldoc/welcome.html. clearAllHtmlFolders uses the same strings as top-level
         * directory names, and the slideshow uses them to decide which directories to leave out.
         */
        private const val HTML_FOLDER_WELCOME = "welcome"
        private const val HTML_FOLDER_TOTAL = "billtotal"
        private const val HTML_FOLDER_QR = "qrcode"
        private const val HTML_FOLDER_SUCCESS = "success"
        private const val HTML_FOLDER_FAILED = "fail"
        private const val HTML_FOLDER_PENDING = "pending"
        private const val HTML_FOLDER_CANCEL = "cancel"
        private const val HTML_FOLDER_ITEM = "itemdetails"
        private const val HTML_FOLDER_BILL = "bill"

        // Default HTML file name
        private const val HTML_FILE_DEFAULT = "index"

        /**
         * Lives in the companion object, so it is shared by every instance of the activity in the
         * process. startKioskMode and stopKioskMode set it together with isKioskModeActive, and
         * onBackPressed checks both.
         */
        var KIOSK_MODE_ACTIVE = false
        /**
         * Shared in the same way, so a client opened by one activity instance is still visible to
         * the next one; onResume and checkAndAutoConnect test isOpen on it before they reconnect.
         */
        var webSocketClient: MyWebSocketClient? = null
    }

    /**
     * Assigned first in onCreate; every other method that reaches a view goes through it, so none
     * of them may run before setContentView.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * The admin receiver that isAdminActive checks before startKioskMode is allowed to call
     * startLockTask.
     */
    private lateinit var adminComponent: ComponentName
    private lateinit var devicePolicyManager: DevicePolicyManager

    /**
     * Per-instance flag, false on every new instance. The menu buttons ask
     * PrefManager.getKioskMode instead, while onBackPressed uses this flag and the companion flag.
     */
    private var isKioskModeActive = false
    /**
     * Set true only by onServerStarted and cleared on stop, error or disconnect;
     * SocketSettingDialog receives it as the state to show.
     */
    private var isSocketConnected = false
    private var socketServer: SocketServer? = null

    /**
     * Posts to the main looper, so hideMenu runs on the UI thread no matter where
     * resetMenuHideTimer was called.
     */
    private val hideMenuHandler = Handler(Looper.getMainLooper())
    private val hideMenuRunnable = Runnable { hideMenu() }
    /**
     * Milliseconds the menu stays visible after the last touch.
     */
    private val MENU_HIDE_DELAY = 3000L
    /**
     * Kept apart from hideMenuHandler so that removeCallbacksAndMessages(null) in
     * loadHtmlFromStorage cancels only pending slideshow starts and never the menu-hide timer.
     */
    private val welcomeSlideshowHandler = Handler(Looper.getMainLooper())

    // Auto-scrolling variables
    private var folderList = emptyList<ImageFolder>()
    /**
     * Index into folderList of the folder on screen; the arrow buttons keep it between 0 and
     * folderList.size - 1.
     */
    private var currentFolderPosition = 0
    /**
     * True from startAutoScrollMode to stopAutoScrollMode; while it is true the WebView is hidden
     * and the folder list and arrows are shown. onPause leaves it set so that onResume can restart
     * the inner scroll.
     */
    private var isAutoScrollMode = false
    /**
     * Stays null until a scan finds at least one media folder; each call uses ?. so an empty
     * device does nothing.
     */
    private var folderAdapter: FolderAdapter? = null


    /**
     * The order matters: binding must exist before any view call, devicePolicyManager and
     * adminComponent before isAdminActive, and socketServer before the auto-connect checks call
     * isServerRunning on it. The WebSocket connect is scheduled at 500 ms and the server start at
     * 2000 ms, and onResume, which runs right after, schedules both again at 1000 ms; the guards
     * in the connect methods drop the duplicates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize Device Admin
        devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, KioskDeviceAdminReceiver::class.java)

        // Permit all operations on the main thread
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        // setThreadPolicy affects only the thread that calls it, which here is the main thread
        // that runs onCreate.
        StrictMode.setThreadPolicy(policy)

        // Initialize Socket Server
        socketServer = SocketServer(this, this)

        setupWebView()
        setupAutoScrollingView()
        hideSystemUI()

        // Initialize menu as hidden
        binding.menuContainer.visibility = View.GONE
        binding.menuContainer.bringToFront()

        setupMenuListeners()

        // Only writes to the log; nothing here changes what is displayed.
        debugListAllFolders()


        if (isAdminActive()) {
        }

        // Both calls depend on the same pref_auto_connect switch, so turning it off stops both the
        // WebSocket and the socket server from starting on their own.
        checkAndAutoConnect()
        checkAndAutoConnectSocketServer()

    }

    /**
     * Goes only one level deep: each top-level directory in filesDir and its direct children. A
     * null result from listFiles, such as an unreadable directory, is logged as empty instead of
     * throwing.
     */
    private fun debugListAllFolders() {
        try {
            val allFolders =
                filesDir.listFiles()?.filter { it.isDirectory } ?: emptyList<File>()

            Apputils.logDebug("MainActivity", "========== FOLDER STRUCTURE ==========")
            if (allFolders.isNotEmpty()) {
                allFolders.forEach { folder ->
                    Apputils.logDebug("MainActivity", "\uD83D\uDCC1 Folder: ${folder.name}")

                    val filesInFolder = folder.listFiles()
                    if (filesInFolder != null && filesInFolder.isNotEmpty()) {
                        filesInFolder.forEach { file ->
                            val type = if (file.isDirectory) "\uD83D\uDCC1" else "\uD83D\uDCC4"
                            Apputils.logDebug("MainActivity", "  $type ${file.name}")
                        }
                    } else {
                        Apputils.logDebug("MainActivity", "  (empty)")
                    }
                }
            } else {
                Apputils.logDebug("MainActivity", "No folders found in internal storage")
            }
            Apputils.logDebug("MainActivity", "====================================")
        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error listing folders", e)
        }
    }

    /**
     * Builds the slideshow once at launch, kept hidden until startAutoScrollMode. The folders come
     * from MediaUtils.loadMediaFolders, minus any directory whose name matches a template name.
     */
    private fun setupAutoScrollingView() {
        // Hide RecyclerView and arrow buttons initially
        binding.folderRecyclerView.visibility = View.GONE
        binding.imgUp.visibility = View.GONE
        binding.imgDown.visibility = View.GONE

        setupArrowButtonListeners()

        // Check for media folders
        val rootFolderPath = filesDir.absolutePath
        val allFolders = MediaUtils.loadMediaFolders(rootFolderPath)

        // Exclude HTML folders
        val htmlFolderNames = setOf(
            HTML_FOLDER_NAME.lowercase(),
            "welcome".lowercase(),
            "billtotal".lowercase(),
            "qrcode".lowercase(),
            "success".lowercase(),
            "fail".lowercase(),
            "pending".lowercase(),
            "cancel".lowercase(),
            "itemdetails".lowercase(),
            "bill".lowercase()
        )

        // Replaces folderList as a whole; if the slideshow is running, currentFolderPosition is
        // not adjusted to the new size.
        folderList = allFolders.filter { folder ->
            folder.folderName.lowercase() !in htmlFolderNames
        }

        // Example: 12 directories found and 10 kept logs "Loaded 10 media folders (excluded 2 HTML
        // folders)".
        Apputils.logDebug("MainActivity", "Loaded ${folderList.size} media folders (excluded ${allFolders.size - folderList.size} HTML folders)")

        // The layout manager is set even with no folders, for folders that a later sync adds.
        binding.folderRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // With no media folders, folderAdapter stays null, so startAutoScrollMode later only shows
        // its toast.
        if (folderList.isNotEmpty()) {
            folderAdapter = FolderAdapter(this, folderList, this)
            binding.folderRecyclerView.adapter = folderAdapter
            Apputils.logDebug("MainActivity", "Auto-scrolling view setup completed")
        } else {
            Apputils.logDebug("MainActivity", "No media folders found for auto-scrolling")
        }
    }

    /**
     * Rescans storage after a welcome event and after each WebSocket connection, using the same
     * exclusion rule as setupAutoScrollingView. Any exception from the scan is logged, and
     * folderList keeps its old value if the failure happens before the assignment.
     */
    private fun refreshMediaFolders() {
        try {
            val rootFolderPath = filesDir.absolutePath
            val allFolders = MediaUtils.loadMediaFolders(rootFolderPath)

            // Exclude HTML folders
            val htmlFolderNames = setOf(
                HTML_FOLDER_NAME.lowercase(),
                "welcome".lowercase(),
                "billtotal".lowercase(),
                "qrcode".lowercase(),
                "success".lowercase(),
                "fail".lowercase(),
                "pending".lowercase(),
                "cancel".lowercase(),
                "itemdetails".lowercase(),
                "bill".lowercase()
            )

            // folderList is assigned on the calling thread, before the UI-thread block below runs,
            // so later reads of folderList see the new list even though the adapter has not been
            // swapped yet.
            folderList = allFolders.filter { folder ->
                folder.folderName.lowercase() !in htmlFolderNames
            }

            // A non-empty list replaces the adapter, also when there were no folders at launch.
            // An empty list only changes folderList, and the RecyclerView keeps what it had.
            if (folderList.isNotEmpty()) {
                // runOnUiThread runs the block immediately when called on the UI thread and posts
                // it otherwise, so the RecyclerView is only touched from the UI thread.
                runOnUiThread {
                    folderAdapter = FolderAdapter(this, folderList, this)
                    binding.folderRecyclerView.adapter = folderAdapter
                }
            }
            Apputils.logDebug("MainActivity", "Media folders refreshed: ${folderList.size} folders")
        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error refreshing media folders", e)
        }
    }


    /**
     * Deletes the top-level directories filesDir/<name> for all ten names, not the template files
     * inside htmldoc. deletedCount counts every directory that existed, whatever
     * deleteDirectoryRecursive returned, so a directory that was only partly removed still counts.
     */
    private fun clearAllHtmlFolders() {
        try {
            val htmlFolderNames = listOf(
                HTML_FOLDER_NAME,
                HTML_FOLDER_WELCOME,
                HTML_FOLDER_TOTAL,
                HTML_FOLDER_QR,
                HTML_FOLDER_SUCCESS,
                HTML_FOLDER_FAILED,
                HTML_FOLDER_PENDING,
                HTML_FOLDER_CANCEL,
                HTML_FOLDER_ITEM,
                HTML_FOLDER_BILL
            )

            var deletedCount = 0
            htmlFolderNames.forEach { folderName ->
                val folder = File(filesDir, folderName)
                if (folder.exists()) {
                    deleteDirectoryRecursive(folder)
                    deletedCount++
                    Apputils.logDebug("MainActivity", "Deleted HTML folder: $folderName")
                }
            }
            Apputils.logDebug("MainActivity", "Cleared $deletedCount HTML folders")
        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error clearing HTML folders", e)
        }
    }

    /**
     * The complement of clearAllHtmlFolders: it deletes every top-level directory whose lowercased
     * name is not in the set and leaves plain files in filesDir untouched. If listFiles returns
     * null, nothing is deleted and the log reports 0.
     */
    private fun clearAllCatalogFolders() {
        try {
            // Delete all folders except HTML folders
            val htmlFolderNames = setOf(
                HTML_FOLDER_NAME.lowercase(),
                "welcome".lowercase(),
                "billtotal".lowercase(),
                "qrcode".lowercase(),
                "success".lowercase(),
                "fail".lowercase(),
                "pending".lowercase(),
                "cancel".lowercase(),
                "itemdetails".lowercase(),
                "bill".lowercase()
            )

            val allFolders = filesDir.listFiles()?.filter { it.isDirectory }
            var deletedCount = 0

            allFolders?.forEach { folder ->
                if (folder.name.lowercase() !in htmlFolderNames) {
                    deleteDirectoryRecursive(folder)
                    deletedCount++
                    Apputils.logDebug("MainActivity", "Deleted catalog folder: ${folder.name}")
                }
            }
            Apputils.logDebug("MainActivity", "Cleared $deletedCount catalog folders")
        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error clearing catalog folders", e)
        }
    }
    /**
     * Depth-first: children are deleted before the directory because File.delete fails on a
     * directory that is not empty. A null or missing path returns false without logging. A child
     * that cannot be deleted is logged and leaves its parent non-empty, so the parent's delete and
     * this method's result are then false.
     */
    private fun deleteDirectoryRecursive(directory: File?): Boolean {
        if (directory == null || !directory.exists()) {
            return false
        }

        if (directory.isDirectory) {
            val files = directory.listFiles()
            files?.forEach { child ->
                val success = deleteDirectoryRecursive(child)
                if (!success) {
                    Apputils.logDebug("MainActivity", "Failed to delete: ${child.absolutePath}")
                }
            }
        }

        val deleted = directory.delete()
        if (!deleted) {
            Apputils.logDebug("MainActivity", "Failed to delete: ${directory.absolutePath}")
        }
        return deleted
    }

    /**
     * The arrows only act while the slideshow is on. A long press on the up arrow leaves the
     * slideshow; taps move one folder and stop at the ends, so up at 0 and down at size - 1 do
     * nothing, unlike the wrap-around in onFolderAutoScrolledToNext.
     */
    private fun setupArrowButtonListeners() {
        binding.imgUp.setOnLongClickListener {
            if (isAutoScrollMode) {
                stopAutoScrollMode()
            }
            // Returning true consumes the long press, so the click listener below does not also
            // move a folder when the finger lifts.
            true
        }

        binding.imgUp.setOnClickListener {
            if (isAutoScrollMode && folderList.isNotEmpty()) {
                if (currentFolderPosition > 0) {
                    currentFolderPosition--
                    scrollToFolder(currentFolderPosition)
                }
            }
        }

        binding.imgDown.setOnClickListener {
            if (isAutoScrollMode && folderList.isNotEmpty()) {
                if (currentFolderPosition < folderList.size - 1) {
                    currentFolderPosition++
                    scrollToFolder(currentFolderPosition)
                }
            }
        }
    }

    /**
     * An empty folderList gives only a toast: the mode stays off and the WebView stays visible.
     * Otherwise the slideshow always starts again from the first folder, not from where it last
     * stopped.
     */
    private fun startAutoScrollMode() {
        if (folderList.isEmpty()) {
            Toast.makeText(this, "No media folders available", Toast.LENGTH_SHORT).show()
            return
        }

        isAutoScrollMode = true
        binding.webView.visibility = View.GONE

        binding.folderRecyclerView.visibility = View.VISIBLE
        binding.imgUp.visibility = View.VISIBLE
        binding.imgDown.visibility = View.VISIBLE

        currentFolderPosition = 0
        scrollToFolder(currentFolderPosition)

        Apputils.logDebug("MainActivity", "Auto-scroll mode started")
        Toast.makeText(this, "Auto-scroll mode activated", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows its toast on every call, so callers check isAutoScrollMode first to avoid a toast when
     * the slideshow was not running. The WebView becomes visible again with whatever page it last
     * loaded.
     */
    private fun stopAutoScrollMode() {
        isAutoScrollMode = false
        folderAdapter?.stopAutoScroll()

        binding.webView.visibility = View.VISIBLE
        binding.folderRecyclerView.visibility = View.GONE
        binding.imgUp.visibility = View.GONE
        binding.imgDown.visibility = View.GONE

        Apputils.logDebug("MainActivity", "Auto-scroll mode stopped")
        Toast.makeText(this, "Auto-scroll mode deactivated", Toast.LENGTH_SHORT).show()
    }

    /**
     * Starts a smooth scroll of the outer list, then waits one slide interval before looking up
     * the folder's item view. findViewByPosition returns null for an item that is not laid out,
     * and then the inner scroll is not started. With pref_sliding_interval 5, the inner scroll
     * starts 5000 ms after the outer scroll begins.
     */
    private fun scrollToFolder(folderPosition: Int) {
        binding.folderRecyclerView.smoothScrollToPosition(folderPosition)

        binding.folderRecyclerView.postDelayed({
            val folderViewHolder = (binding.folderRecyclerView.layoutManager as? LinearLayoutManager)
                ?.findViewByPosition(folderPosition)

            folderViewHolder?.let { view ->
                val imageRecyclerView = view.findViewById<RecyclerView>(R.id.imageRecyclerView)
                imageRecyclerView?.let { recyclerView ->
                    if (recyclerView.layoutManager != null) {
                        // The folder's images go back to the first one before the adapter takes
                        // over, so each visit to a folder starts from its first image.
                        recyclerView.layoutManager?.scrollToPosition(0)
                        // getOrNull yields 0 images instead of throwing when the position is past
                        // the end, for example after a refresh returned fewer folders.
                        val totalImages = folderList.getOrNull(folderPosition)?.images?.size ?: 0
                        folderAdapter?.startAutoScroll(recyclerView, totalImages, folderPosition)
                    }
                }
            }
        }, getScrollDelay())
    }

    private fun getScrollDelay(): Long {
        // The preference holds seconds, so 5 gives 5000 ms. A missing value gives 4000 ms.
        return PrefManager.getInt(this, "pref_sliding_interval", 4) * 1000L
    }

    /**
     * The adapter reports the next index once a folder's images are done. An index at or beyond
     * the end wraps to 0: with 3 folders, a next of 3 goes back to folder 0.
     */
    override fun onFolderAutoScrolledToNext(nextFolderPosition: Int) {
        if (nextFolderPosition < folderList.size) {
            currentFolderPosition = nextFolderPosition
            scrollToFolder(currentFolderPosition)
        } else {
            currentFolderPosition = 0
            scrollToFolder(currentFolderPosition)
        }
    }


    /**
     * Needs both pref_auto_connect and a non-empty pref_server_port. connectToSocketServer reads
     * the port and the running state again when the delay ends, so a change made in the meantime
     * is what counts.
     */
    private fun checkAndAutoConnectSocketServer() {
        val isAutoConnectEnabled = PrefManager.getBoolean(this, "pref_auto_connect")
        val isAlreadyRunning = socketServer?.isServerRunning() == true

        Apputils.logDebug("MainActivity", "Socket auto-connect enabled: $isAutoConnectEnabled, Already running: $isAlreadyRunning")

        if (isAutoConnectEnabled && !isAlreadyRunning) {
            val port = PrefManager.getString(this, "pref_server_port")
            if (!port.isNullOrEmpty()) {
                Apputils.logDebug("MainActivity", "Auto-connecting socket server on port: $port")

                Handler(Looper.getMainLooper()).postDelayed({
                    connectToSocketServer()
                }, SOCKET_AUTO_CONNECT_DELAY)
            } else {
                Apputils.logDebug("MainActivity", "Cannot auto-connect socket: Port not configured")
            }
        }
    }

    /**
     * The port is handed on as the stored string; whether the start worked is reported later
     * through onServerStarted or onServerError. The running check stops the starts scheduled from
     * onCreate, onResume and the dialog from starting a second server once one is running.
     */
    private fun connectToSocketServer() {
        val port = PrefManager.getString(this, "pref_server_port")

        if (port.isNullOrEmpty()) {
            Apputils.logError("MainActivity", "Cannot connect socket: Port is empty")
            return
        }

        if (socketServer?.isServerRunning() == true) {
            Apputils.logDebug("MainActivity", "Socket server is already running")
            return
        }

        Apputils.logDebug("MainActivity", "Starting socket server on port: $port")
        socketServer?.startServer(port)
    }

    /**
     * isSocketConnected is cleared right away instead of waiting for onServerStopped, so a dialog
     * opened straight after shows the server as off.
     */
    private fun disconnectSocketServer() {
        Apputils.logDebug("MainActivity", "Stopping socket server")
        socketServer?.stopServer()
        isSocketConnected = false
    }

    /**
     * All four settings must be non-empty; if any is missing, it only logs, with no toast, unlike
     * connectToWebSocketServer. A client that is still connecting is not open, so it passes this
     * check, and the guard in connectToWebSocketServer keeps it instead.
     */
    private fun checkAndAutoConnect() {
        val isAutoConnectEnabled = PrefManager.getBoolean(this, "pref_auto_connect")
        val isAlreadyConnected = webSocketClient?.isOpen == true
        Apputils.logDebug("MainActivity", "Auto-connect enabled: $isAutoConnectEnabled, Already connected: $isAlreadyConnected")

        if (isAutoConnectEnabled && !isAlreadyConnected) {
            val serverUrl = PrefManager.getString(this, "pref_server_url")
            val merchantName = PrefManager.getString(this, "pref_merchant_name")
            val apiKey = PrefManager.getString(this, "pref_api_key")
            val posName = PrefManager.getString(this, "pref_pos_name")

            if (!serverUrl.isNullOrEmpty() &&
                !merchantName.isNullOrEmpty() &&
                !apiKey.isNullOrEmpty() &&
                !posName.isNullOrEmpty()
            ) {
                Apputils.logDebug("MainActivity", "Auto-connecting to server: $serverUrl")
                Toast.makeText(this, "Auto-connecting to server...", Toast.LENGTH_SHORT).show()

                Handler(Looper.getMainLooper()).postDelayed({
                    connectToWebSocketServer()
                }, 500)
            } else {
                Apputils.logDebug("MainActivity", "Cannot auto-connect: Missing server settings")
            }
        }
    }

    private fun connectToWebSocketServer() {
        // onCreate and onResume can both schedule this call at startup. As with the socket
        // server, a client that is still connecting or open is kept instead of opening a second.
        if (webSocketClient?.isClosed == false) {
            Apputils.logDebug("MainActivity", "WebSocket client is already connecting or open")
            return
        }
        // Missing settings here give a toast. URI throws on a malformed URL, and that, like any
        // other failure while building the client, ends in the catch below with a toast instead of
        // a crash.
        try {
            val serverUrl = PrefManager.getString(this, "pref_server_url")
            val merchantName = PrefManager.getString(this, "pref_merchant_name")
            val apiKey = PrefManager.getString(this, "pref_api_key")
            val posName = PrefManager.getString(this, "pref_pos_name")


            if (!serverUrl.isNullOrEmpty() &&
                !merchantName.isNullOrEmpty() &&
                !apiKey.isNullOrEmpty() &&
                !posName.isNullOrEmpty()
            ) {

                val uri = URI(serverUrl)
                val deviceInfo = Apputils.getDeviceInfo(this)

                Apputils.logDebug("MainActivity", "Creating WebSocket client for auto-connect")

                // The client is kept in the companion object, where checkAndAutoConnect and onResume
                // test isOpen on it. A closed client it replaces is shut down, so its pending
                // reconnect does not open a second session; onDestroy shuts the current one down.
                webSocketClient?.shutdown()
                webSocketClient = MyWebSocketClient(
                    uri, merchantName, apiKey, posName,
                    this, MyWebSocketClient.DEFAULT_PING_INTERVAL, deviceInfo, this
                )
                // connect() only begins the connection; the result arrives later through
                // onWebSocketConnected, onWebSocketDisconnected or onWebSocketError.
                webSocketClient?.connect()

                Apputils.logDebug("MainActivity", "WebSocket connection initiated")
            } else {
                Toast.makeText(this, "Server settings not configured", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Auto-connect failed", e)
            Toast.makeText(this, "Auto-connect failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupWebView() {
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.setBuiltInZoomControls(false)
            settings.setDisplayZoomControls(false)
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // Returns false so the WebView still handles the touch for scrolling and links. Only
            // ACTION_DOWN shows the menu, so a swipe opens it once, not on every move.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    showMenu()
                }
                false
            }

            // With a WebViewClient set, a link tapped in a template opens inside this WebView
            // instead of being handed to another app.
            webViewClient = object : WebViewClient() {}
        }
    }

    // Load HTML from internal storage
    private fun loadHtmlFromStorage(folderName: String, fileName: String = "index", jsonData: String = "") {
        // Stop auto-scrolling when HTML is displayed, and drop a slideshow start still pending
        // from an earlier welcome page
        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }
        welcomeSlideshowHandler.removeCallbacksAndMessages(null)

        try {
            Apputils.logDebug("MainActivity", "\uD83D\uDCC2 Loading HTML - Folder: $folderName, File: $fileName")

            // Build the full path to the HTML file
            val folder = File(filesDir, folderName)

            // Handle file name with or without .html extension
            val htmlFileName = if (fileName.endsWith(".html", ignoreCase = true)) {
                // Examples: "Bill Total" becomes "bill_total.html", and "Welcome.HTML" becomes
                // "welcome.html", since the extension test ignores case.
                fileName.replace(" ", "_").lowercase()
            } else {
                "${fileName.replace(" ", "_").lowercase()}.html"
            }

            val htmlFile = File(folder, htmlFileName)

            Apputils.logDebug("MainActivity", "\uD83D\uDCCD Looking for file at: ${htmlFile.absolutePath}")
            Apputils.logDebug("MainActivity", "\uD83D\uDCC1 Folder exists: ${folder.exists()}, File exists: ${htmlFile.exists()}")

            if (htmlFile.exists() && htmlFile.isFile) {
                // Read the HTML content
                val htmlContent = htmlFile.readText()
                Apputils.logDebug("MainActivity", "\u2705 HTML file found, content length: ${htmlContent.length} characters")

                // Modify HTML with JSON data if provided
                val modifiedHtml = if (jsonData.isNotEmpty()) {
                    Apputils.logDebug("MainActivity", "\uD83D\uDD04 Injecting JSON data (${jsonData.length} chars)")
                    // String.replace changes every occurrence of the placeholder, so one payload
                    // can fill several places in a template. With an empty payload the placeholder
                    // stays in the page as literal text.
                    htmlContent.replace("<jsonvalue>", escapeForScriptEmbedding(jsonData))
                } else {
                    Apputils.logDebug("MainActivity", "\uD83D\uDCDD Loading HTML without data injection")
                    htmlContent
                }

                // The trailing slash makes relative paths such as "style.css" resolve inside this
                // folder.
                val baseUrl = "file://${folder.absolutePath}/"
                Apputils.logDebug("MainActivity", "\uD83C\uDF10 Base URL: $baseUrl")

                binding.webView.loadDataWithBaseURL(
                    baseUrl,
                    modifiedHtml,
                    "text/html",
                    "UTF-8",
                    null
                )

                Apputils.logDebug("MainActivity", "\u2705 HTML loaded successfully from storage")

            } else {
                Apputils.logError("MainActivity", "\u274C HTML file not found at: ${htmlFile.absolutePath}")

                // List available files in the folder
                if (folder.exists() && folder.isDirectory) {
                    val filesInFolder = folder.listFiles()
                    if (filesInFolder != null && filesInFolder.isNotEmpty()) {
                        Apputils.logDebug("MainActivity", "\uD83D\uDCCB Files available in '$folderName' folder:")
                        filesInFolder.forEach { file ->
                            Apputils.logDebug("MainActivity", "  - ${file.name}")
                        }
                    } else {
                        Apputils.logDebug("MainActivity", "\uD83D\uDCC2 Folder '$folderName' exists but is empty")
                    }
                } else {
                    Apputils.logDebug("MainActivity", "\uD83D\uDCC2 Folder '$folderName' does not exist at: ${folder.absolutePath}")

                    // List available folders
                    val availableFolders = filesDir.listFiles()?.filter { it.isDirectory }
                    if (availableFolders != null && availableFolders.isNotEmpty()) {
                        Apputils.logDebug("MainActivity", "\uD83D\uDCCB Available folders:")
                        availableFolders.forEach { folderItem ->
                            Apputils.logDebug("MainActivity", "  - ${folderItem.name}")
                        }
                    }
                }

                // The name is passed as received, so the error page and the toast show it before
                // normalisation.
                showHtmlNotFoundError(folderName, fileName)
            }

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "\u274C Error loading HTML from storage: ${e.message}", e)
            showHtmlLoadError(folderName, e.message ?: "Unknown error")
        }
    }
    // Encode markup-significant characters as JSON/JS unicode escapes so the data
    // stays a data literal inside the template and cannot open new tags or scripts
    private fun escapeForScriptEmbedding(value: String): String {
        val sb = StringBuilder(value.length + 16)
        for (c in value) {
            when (c) {
                '<' -> sb.append("\\u003c")
                '>' -> sb.append("\\u003e")
                '&' -> sb.append("\\u0026")
                '\'' -> sb.append("\\u0027")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * An empty result counts as not found, which covers both a missing asset and an empty file,
     * because readHTMLFromAssets returns "" for both. Relative links resolve against the app's
     * asset root.
     */
    private fun loadHtmlFromAssets(fileName: String, jsonData: String = "") {
        try {
            Apputils.logDebug("MainActivity", "Loading HTML from assets: $fileName")
            val htmlContent = readHTMLFromAssets(fileName)

            if (htmlContent.isEmpty()) {
                Apputils.logError("MainActivity", "HTML file is empty or not found in assets: $fileName")
                showHtmlNotFoundError("assets", fileName)
                return
            }

            val modifiedHtml = if (jsonData.isNotEmpty()) {
                // Injection here goes through HtmlActionParser.modifyHTMLContent rather than the
                // <jsonvalue> escaping used for storage templates.
                HtmlActionParser.modifyHTMLContent(htmlContent, jsonData)
            } else {
                htmlContent
            }

            binding.webView.loadDataWithBaseURL(
                "file:///android_asset/",
                modifiedHtml,
                "text/html",
                "UTF-8",
                null
            )

            Apputils.logDebug("MainActivity", "\u2705 HTML loaded from assets: $fileName")
        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error loading HTML from assets", e)
            showHtmlLoadError(fileName, e.message ?: "Unknown error")
        }
    }

    /**
     * Reads line by line and adds "\n" after each line, so "a\r\nb" becomes "a\nb\n": line endings
     * become plain newlines, and a final newline is added even when the file has none. Any
     * exception gives "" instead of propagating.
     */
    private fun readHTMLFromAssets(fileName: String): String {
        return try {
            val inputStream = assets.open(fileName)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val stringBuilder = StringBuilder()
            var line: String?

            while (bufferedReader.readLine().also { line = it } != null) {
                stringBuilder.append(line).append("\n")
            }

            bufferedReader.close()
            inputStream.close()
            stringBuilder.toString()
        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error reading HTML from assets: ${e.message}")
            ""
        }
    }

    // Show error page when HTML file is missing
    private fun showHtmlNotFoundError(folderName: String, fileName: String) {
        val errorHtml = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body {
                        font-family: Arial, sans-serif;
                        display: flex;
                        justify-content: center;
                        align-items: center;
                        height: 100vh;
                        margin: 0;
                        background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
                        color: white;
                        text-align: center;
                        padding: 20px;
                    }
                    .error-container {
                        max-width: 600px;
                    }
                    h1 { font-size: 48px; margin: 0 0 20px 0; }
                    p { font-size: 18px; line-height: 1.6; }
                    .code { 
                        background: rgba(255,255,255,0.2); 
                        padding: 10px; 
                        border-radius: 5px; 
                        margin: 20px 0;
                        font-family: monospace;
                    }
                </style>
            </head>
            <body>
                <div class="error-container">
                    <h1>${"\u26A0\uFE0F"} HTML Not Found</h1>
                    <p>The requested HTML page could not be found.</p>
                    <div class="code">
                        Folder: $folderName<br>
                        File: $fileName.html
                    </div>
                    <p>Please sync HTML templates from the server.</p>
                </div>
            </body>
            </html>
        """.trimIndent()

        // Replaces whatever template was on screen; the page stays until the next event loads
        // another one.
        binding.webView.loadDataWithBaseURL(
            null,
            errorHtml,
            "text/html",
            "UTF-8",
            null
        )

        Toast.makeText(this, "HTML not found: $folderName/$fileName", Toast.LENGTH_LONG).show()
    }

    // Show error when HTML loading fails
    private fun showHtmlLoadError(source: String, errorMessage: String) {
        // Same layout as the not-found page, with the source name and the exception message placed
        // into the body as given.
        val errorHtml = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body {
                        font-family: Arial, sans-serif;
                        display: flex;
                        justify-content: center;
                        align-items: center;
                        height: 100vh;
                        margin: 0;
                        background: linear-gradient(135deg, #f093fb 0%, #f5576c 100%);
                        color: white;
                        text-align: center;
                        padding: 20px;
                    }
                    .error-container {
                        max-width: 600px;
                    }
                    h1 { font-size: 48px; margin: 0 0 20px 0; }
                    p { font-size: 18px; line-height: 1.6; }
                    .error-msg { 
                        background: rgba(255,255,255,0.2); 
                        padding: 10px; 
                        border-radius: 5px; 
                        margin: 20px 0;
                        font-size: 14px;
                    }
                </style>
            </head>
            <body>
                <div class="error-container">
                    <h1>${"\u274C"} Load Error</h1>
                    <p>Failed to load HTML from: $source</p>
                    <div class="error-msg">$errorMessage</div>
                </div>
            </body>
            </html>
        """.trimIndent()

        binding.webView.loadDataWithBaseURL(
            null,
            errorHtml,
            "text/html",
            "UTF-8",
            null
        )

        Toast.makeText(this, "Error loading HTML: $errorMessage", Toast.LENGTH_LONG).show()
    }

    /**
     * The lock and unlock buttons decide from PrefManager.getKioskMode, not from
     * isKioskModeActive, so a lock saved to preferences in an earlier session still blocks a
     * second start. The lambda passed to ExitKioskDialog calls stopKioskMode.
     */
    private fun setupMenuListeners() {
        binding.btnLockScreen.setOnClickListener {
            if (PrefManager.getKioskMode(this)) {
                Toast.makeText(this, "Screen is already locked", Toast.LENGTH_SHORT).show()
            } else {
                startKioskMode()
            }
        }

        binding.btnExitLockScreen.setOnClickListener {
            if (!PrefManager.getKioskMode(this)) {
                Toast.makeText(
                    this,
                    "Screen is already unlocked",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val dialog = ExitKioskDialog(this) {
                    stopKioskMode()
                }
                dialog.show()
            }
        }

        binding.btnSocketSetting.setOnClickListener {
            showSocketSettingDialog()
        }

        binding.btnServerSetting.setOnClickListener {
            showServerSettingDialog()
        }
    }

    /**
     * The connect callback ignores the IP and port it receives and calls connectToSocketServer,
     * which reads pref_server_port itself, so the dialog's values take effect only through what it
     * stores in preferences.
     */
    private fun showSocketSettingDialog() {
        val dialog = SocketSettingDialog(
            this,
            { serverIp, serverPort ->
                Apputils.logDebug("MainActivity", "Socket connect callback - IP: $serverIp, Port: $serverPort")
                connectToSocketServer()
            },
            {
                Apputils.logDebug("MainActivity", "Socket disconnect callback")
                disconnectSocketServer()
            },
            isSocketConnected
        )
        dialog.show()
    }

    private fun showServerSettingDialog() {
        val dialog = ServerSettingsDialog(
            this,
            { _ -> },
            { }
        )
        dialog.show()
    }

    /**
     * Refuses to start without an active device admin. Both flags and pref_is_kiosk_mode change
     * only after startLockTask returns without throwing; if it throws, only the error toast is
     * shown and nothing is saved.
     */
    private fun startKioskMode() {
        if (!isAdminActive()) {
            Toast.makeText(
                this,
                "Device Admin not active",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        try {
            startLockTask()
            isKioskModeActive = true
            KIOSK_MODE_ACTIVE = true

            PrefManager.saveBoolean(this, "pref_is_kiosk_mode", true)

            Toast.makeText(
                this,
                "Screen Lock Mode Started",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Error starting kiosk: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Clears both flags and the saved preference only when stopLockTask does not throw.
     */
    private fun stopKioskMode() {
        try {
            stopLockTask()

            isKioskModeActive = false
            KIOSK_MODE_ACTIVE = false

            PrefManager.saveBoolean(this, "pref_is_kiosk_mode", false)

            Toast.makeText(
                this,
                "Screen Lock Mode Stopped",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Error stopping kiosk: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Activity.onTouchEvent receives only touches that no view consumed, such as those on the
     * folder list's empty space; touches on the WebView go through its own listener in
     * setupWebView.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            showMenu()
        }
        return super.onTouchEvent(event)
    }

    /**
     * The alpha goes back to 1 because hideMenu fades it to 0; without this, a second showMenu
     * would make an invisible menu visible. Every touch restarts the hide timer.
     */
    private fun showMenu() {
        binding.menuContainer.bringToFront()
        binding.menuContainer.visibility = View.VISIBLE
        binding.menuContainer.animate()
            .alpha(1f)
            .setDuration(200)
            .start()
        resetMenuHideTimer()
    }

    /**
     * Setting GONE after the fade stops the invisible menu from catching touches meant for the
     * views beneath it.
     */
    private fun hideMenu() {
        binding.menuContainer.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                binding.menuContainer.visibility = View.GONE
            }
            .start()
    }

    /**
     * Removing first keeps only one hide pending, so touches extend the time instead of adding
     * timers: touches at 0 s and 2 s hide the menu at 5 s.
     */
    private fun resetMenuHideTimer() {
        hideMenuHandler.removeCallbacks(hideMenuRunnable)
        hideMenuHandler.postDelayed(hideMenuRunnable, MENU_HIDE_DELAY)
    }

    private fun isAdminActive(): Boolean {
        return devicePolicyManager.isAdminActive(adminComponent)
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, where a swipe shows them for
     * a moment, and keeps the screen on. It is applied again in onResume and whenever the window
     * regains focus.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Moves back in WebView history first. With no history left it closes the activity only when
     * neither kiosk flag is set; otherwise it shows the exit dialog, so Back alone cannot leave
     * lock mode.
     */
    override fun onBackPressed() {
        if (!binding.webView.canGoBack()) {
            if (!isKioskModeActive && !KIOSK_MODE_ACTIVE) {
                super.onBackPressed()
            } else {
                val dialog = ExitKioskDialog(this) {
                    stopKioskMode()
                }
                dialog.show()
            }
        } else {
            binding.webView.goBack()
        }
    }

    /**
     * At first launch this runs right after onCreate, so both connections may be scheduled twice.
     * The WebSocket attempt from onCreate fires at 500 ms and the one from here at 1000 ms, which
     * then finds that client not closed and returns. The socket server start from here fires
     * before the one from onCreate at 2000 ms, and that later one returns if the server reports it
     * is running by then.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI()

        binding.webView.onResume()

        if (PrefManager.getKioskMode(this)) {
        }

        // A client that is still connecting is not open, so it also schedules a reconnect here;
        // the isClosed guard in connectToWebSocketServer then keeps that client.
        if (webSocketClient == null || webSocketClient?.isOpen != true) {
            val isAutoConnectEnabled =
                PrefManager.getBoolean(this, "pref_auto_connect")
            if (isAutoConnectEnabled) {
                Apputils.logDebug("MainActivity", "Connection lost on resume, attempting auto-reconnect")
                Handler(Looper.getMainLooper()).postDelayed({
                    connectToWebSocketServer()
                }, 1000)
            }
        }

        if (socketServer?.isServerRunning() != true) {
            val isAutoConnectEnabled =
                PrefManager.getBoolean(this, "pref_auto_connect")
            if (isAutoConnectEnabled) {
                Apputils.logDebug("MainActivity", "Socket server stopped on resume, attempting auto-reconnect")
                Handler(Looper.getMainLooper()).postDelayed({
                    connectToSocketServer()
                }, 1000)
            }
        }

        // Restarts the inner image scroll for the current folder immediately, without the outer
        // scroll or the delay used in scrollToFolder, and without moving the images back to the
        // first one.
        if (isAutoScrollMode && folderList.isNotEmpty()) {
            val folderViewHolder = (binding.folderRecyclerView.layoutManager as? LinearLayoutManager)
                ?.findViewByPosition(currentFolderPosition)

            folderViewHolder?.let { view ->
                val imageRecyclerView = view.findViewById<RecyclerView>(R.id.imageRecyclerView)
                imageRecyclerView?.let { recyclerView ->
                    val totalImages = folderList.getOrNull(currentFolderPosition)?.images?.size ?: 0
                    folderAdapter?.startAutoScroll(recyclerView, totalImages, currentFolderPosition)
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun onPause() {
        super.onPause()
        // Matches binding.webView.onResume() in onResume. The slideshow's adapter scrolling stops
        // too, while isAutoScrollMode stays set so onResume can restart it.
        binding.webView.onPause()
        folderAdapter?.stopAutoScroll()

    }

    /**
     * Cancels the menu timer, shuts down both connections and sets the companion client to null,
     * so a later instance builds a new client instead of finding this one.
     */
    override fun onDestroy() {
        super.onDestroy()

        hideMenuHandler.removeCallbacks(hideMenuRunnable)

        // The socket server and the WebSocket client are stopped before the WebView is torn down.
        // Loading about:blank before destroy() ends the current page first.
        socketServer?.stopServer()
        socketServer = null
        webSocketClient?.shutdown()
        webSocketClient = null

        folderAdapter?.stopAutoScroll()

        binding.webView.apply {
            loadUrl("about:blank")
            clearCache(true)
            clearHistory()
            destroy()
        }
    }

    // SocketStatusCallback implementations
    override fun onServerStarted(ip: String, port: String) {
        isSocketConnected = true
        Apputils.logDebug("MainActivity", "Socket server started - IP: $ip, Port: $port")

        runOnUiThread {
            Toast.makeText(this, "Socket server started at $ip:$port", Toast.LENGTH_LONG).show()
        }
        handleWelcomeEvent("")
    }

    override fun onServerStopped() {
        isSocketConnected = false
        Apputils.logDebug("MainActivity", "Socket server stopped")

        runOnUiThread {
            Toast.makeText(this, "Socket server stopped", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onServerError(error: String) {
        isSocketConnected = false
        Apputils.logError("MainActivity", "Socket server error: $error")

        runOnUiThread {
            Toast.makeText(this, "Socket error: $error", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only logged; typed events arrive separately through onEventReceived.
     */
    override fun onMessageReceived(message: String) {
        Apputils.logDebug("MainActivity", "Socket message received: $message")
    }

    /**
     * Event names must match exactly, including case. ImageTotalDisplay and DisplayTotal both load
     * the billtotal template, and SingleItemInfo and SingleItemWithImageInfo both load
     * itemdetails. Any other name is only logged and the screen does not change.
     */
    override fun onEventReceived(eventType: String, data: String) {
        Apputils.logDebug("MainActivity", "Socket event received - Type: $eventType, Data length: ${data.length}")

        runOnUiThread {
            when (eventType) {
                "ImageTotalDisplay" -> handleImageTotalEvent(data)
                "DisplayQRCodeSucessStatus" -> handleSuccessEvent(data)
                "DisplayQRCodePendingStatus" -> handlePendingEvent(data)
                "DisplayQRCodeCancelStatus" -> handleCancelEvent(data)
                "Displayqrcode" -> handleDisplayQREvent(data)
                "SubmitBill" -> handleSubmitBillEvent(data)
                "test" -> handleTestEvent(data)
                "DisplayWelcomeMessage" -> handleWelcomeEvent(data)
                "SingleItemInfo" -> handleSingleItemEvent(data)
                "DisplayQRCodeFailStatus" -> handleFailedEvent(data)
                "SingleItemWithImageInfo" -> handleSingleItemWithImageEvent(data)
                "DisplayTotal" -> handleDisplayTotalEvent(data)
                else -> Apputils.logDebug("MainActivity", "Unknown event type: $eventType")
            }
        }
    }

    // Event handlers - load HTML templates from the htmldoc folder

    private fun handleTestEvent(data: String) {
        // Shows a toast only; the payload is ignored and the page does not change.
        Apputils.logDebug("MainActivity", "Handling TEST event")
        Toast.makeText(this, "Test event received", Toast.LENGTH_SHORT).show()
    }

    private fun handleWelcomeEventFirst(data: String) {
        Apputils.logDebug("MainActivity", "Handling WELCOME event - Loading HTML first")
        Toast.makeText(this, "Welcome message", Toast.LENGTH_SHORT).show()
        loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_WELCOME, data)

    }

    /**
     * loadHtmlFromStorage cancels any slideshow start still pending, so a burst of welcome events
     * leaves only the last 10 s timer. The payload is passed into the template like any other
     * event.
     */
    private fun handleWelcomeEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling WELCOME event - Loading HTML first")
        Toast.makeText(this, "Welcome message", Toast.LENGTH_SHORT).show()
        loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_WELCOME, data)
        refreshMediaFolders()
        // After 10 s the slideshow replaces the welcome page, unless another page is loaded first.
        // The folder list is reloaded once more if it is still empty; if nothing is found,
        // startAutoScrollMode only shows a toast and the page stays.
        welcomeSlideshowHandler.postDelayed({
            Apputils.logDebug("MainActivity", "Starting auto-scroll after welcome HTML display")
            if (folderList.isEmpty()) {
                refreshMediaFolders()
            }
            startAutoScrollMode()
        }, 10000)

    }
    /**
     * The payload is parsed before the template is loaded. Invalid JSON throws, is logged, and
     * leaves the previous page showing, now visible because the slideshow was already stopped. A
     * missing grandtotal shows as 0 in the toast.
     */
    private fun handleDisplayTotalEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling DISPLAY TOTAL event - Stopping auto-scroll")

        // Stop auto-scrolling when showing total
        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val grandTotal = json.optString("grandtotal", "0")
            Toast.makeText(this, "Total: \u20B9$grandTotal", Toast.LENGTH_SHORT).show()

            // Load bill total HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_TOTAL, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error parsing total data", e)
        }
    }

    /**
     * Same flow as the total handler, keyed on amount. Log.e writes the whole payload to the
     * system log at error level, apart from Apputils.
     */
    private fun handleDisplayQREvent(data: String) {
        Apputils.logDebug("MainActivity", "handleDisplayQREvent  $data")

        // Stop auto-scrolling when showing QR
        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val amount = json.optString("amount", "0")
            Log.e(TAG, "json  $json")
            Toast.makeText(this, "Payment QR: \u20B9$amount", Toast.LENGTH_SHORT).show()

            // Load QR code HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_QR, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error parsing QR data", e)
        }
    }

    /**
     * Same flow: an amount for the toast, then the success template. Invalid JSON loads nothing.
     */
    private fun handleSuccessEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling SUCCESS event - Stopping auto-scroll")

        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val amount = json.optString("amount", "0")
            Toast.makeText(this, "Payment Success: \u20B9$amount", Toast.LENGTH_LONG).show()

            // Load success HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_SUCCESS, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error handling success event", e)
        }
    }

    /**
     * Same flow as the success handler, with the fail template.
     */
    private fun handleFailedEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling FAILED event - Stopping auto-scroll")

        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val amount = json.optString("amount", "0")
            Toast.makeText(this, "Payment Failed: \u20B9$amount", Toast.LENGTH_LONG).show()

            // Load fail HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_FAILED, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error handling failed event", e)
        }
    }

    /**
     * Same flow, with the cancel template.
     */
    private fun handleCancelEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling CANCEL event - Stopping auto-scroll")

        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val amount = json.optString("amount", "0")
            Toast.makeText(this, "Payment Cancelled: \u20B9$amount", Toast.LENGTH_LONG).show()

            // Load cancel HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_CANCEL, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error handling cancel event", e)
        }
    }

    /**
     * Same flow, with the pending template.
     */
    private fun handlePendingEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling PENDING event - Stopping auto-scroll")

        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val amount = json.optString("amount", "0")
            Toast.makeText(this, "Payment pending: \u20B9$amount", Toast.LENGTH_LONG).show()
            // Load pending HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_PENDING, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error handling pending event", e)
        }
    }

    /**
     * Reads itemname and subtotal only for the toast; a missing name shows as an empty string and
     * a missing subtotal as 0.
     */
    private fun handleSingleItemEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling SINGLE ITEM event - Stopping auto-scroll")

        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val itemName = json.optString("itemname", "")
            val subTotal = json.optString("subtotal", "0")
            Toast.makeText(this, "Item: $itemName - \u20B9$subTotal", Toast.LENGTH_SHORT).show()

            // Load item details HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_ITEM, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error parsing item data", e)
        }
    }

    /**
     * Identical to handleSingleItemEvent apart from the log text, and it loads the same
     * itemdetails template.
     */
    private fun handleSingleItemWithImageEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling SINGLE ITEM WITH IMAGE event - Stopping auto-scroll")

        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val itemName = json.optString("itemname", "")
            val subTotal = json.optString("subtotal", "0")
            Toast.makeText(this, "Item: $itemName - \u20B9$subTotal", Toast.LENGTH_SHORT).show()

            // Load item details HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_ITEM, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error parsing item with image data", e)
        }
    }

    /**
     * The JSON is parsed only to check and log it; no field is read. Unlike the other handlers,
     * invalid JSON also shows an error toast.
     */
    private fun handleSubmitBillEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling SUBMIT BILL event - Stopping auto-scroll")

        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            Apputils.logDebug("MainActivity", "jsonjsonjsonjson  $json")

            // Load bill HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_BILL, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error handling bill", e)
            Toast.makeText(this, "Error displaying bill", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Identical to handleDisplayTotalEvent apart from the log text.
     */
    private fun handleImageTotalEvent(data: String) {
        Apputils.logDebug("MainActivity", "Handling IMAGE TOTAL event - Stopping auto-scroll")

        // Stop auto-scrolling when showing total
        if (isAutoScrollMode) {
            stopAutoScrollMode()
        }

        try {
            val json = JSONObject(data)
            val grandTotal = json.optString("grandtotal", "0")
            Toast.makeText(this, "Total: \u20B9$grandTotal", Toast.LENGTH_SHORT).show()

            // Load bill total HTML from storage
            loadHtmlFromStorage(HTML_FOLDER_NAME, HTML_FOLDER_TOTAL, data)

        } catch (e: Exception) {
            Apputils.logError("MainActivity", "Error handling image total", e)
        }
    }

    /**
     * Each successful connection rescans the media folders and replaces the adapter if any folders
     * are found.
     */
    override fun onWebSocketConnected() {
        runOnUiThread {
            Apputils.logDebug("MainActivity", "WebSocket connected")
            Toast.makeText(this, "Connected to server", Toast.LENGTH_SHORT).show()
            refreshMediaFolders()
        }
    }

    /**
     * Shows a toast only when the reason mentions "Authentication failed"; other disconnects, and
     * a null reason, are only logged.
     */
    override fun onWebSocketDisconnected(reason: String?) {
        runOnUiThread {
            Apputils.logDebug("MainActivity", "WebSocket disconnected: $reason")
            if (reason?.contains("Authentication failed") == true) {
                Toast.makeText(this, "Disconnected: $reason", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same rule as for disconnects: only authentication failures reach the screen.
     */
    override fun onWebSocketError(error: String) {
        runOnUiThread {
            Apputils.logError("MainActivity", "WebSocket error: $error")
            if (error.contains("Authentication failed")) {
                Toast.makeText(this, "Error: $error", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onWebSocketReconnecting(attempt: Int) {
        runOnUiThread {
            Apputils.logDebug("MainActivity", "WebSocket reconnecting, attempt: $attempt")
            // Shows a toast on attempts 1, 4, 7 and so on, so a long run of retries does not flood
            // the screen.
            if (attempt % 3 == 1) {
                Toast.makeText(this, "Reconnecting... Attempt $attempt", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
