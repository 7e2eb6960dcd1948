/*
 * Runs a small HTTP listener on a background thread and turns request paths into display events
 * for an Android activity. startServer launches SocketServerThread, which binds the ServerSocket,
 * reports the device's IPv4 address on the UI thread and loops on accept, handing each connection
 * to handleClient on its own thread. handleClient reads the request line, maps the path to an
 * event name with parseEventType, takes the payload from the POST body or the query string, posts
 * callbacks through runOnUiThread and answers with a fixed "ok" body carrying CORS headers.
 * isRunning and serverSocket are shared between the caller and the server thread, and stopServer
 * closes the socket to break a blocked accept.
 */
package com.mellatix.displaypolposhtml.socket.socket

import android.app.Activity
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.ServerSocket
import org.json.JSONObject

/**
 * Callbacks raised from the server and client threads go through activity.runOnUiThread, but
 * onServerStopped and the "already running" or thread-start errors run on whichever thread called
 * startServer or stopServer.
 */
class SocketServer(
    private val activity: Activity,
    private val statusCallback: SocketStatusCallback
) {

    /**
     * onMessageReceived gets the raw request line; onEventReceived gets one of the event constants
     * plus either the raw POST body or a JSON object string built from the query.
     */
    interface SocketStatusCallback {
        fun onMessageReceived(message: String)
        fun onEventReceived(eventType: String, data: String)
        fun onServerStarted(ip: String, port: String)
        fun onServerError(error: String)
        fun onServerStopped()
    }

    companion object {
        private const val TAG = "SocketServer"

        // Event type constants
        const val EVENT_WELCOME = "DisplayWelcomeMessage"
        const val EVENT_DISPLAY_TOTAL = "DisplayTotal"
        const val EVENT_DISPLAY_QR = "Displayqrcode"
        /**
         * parseEventType maps both "displayqrcodesuccessstatus" and this exact spelling,
         * lowercased, to this value.
         */
        const val EVENT_SUCCESS = "DisplayQRCodeSucessStatus"
        const val EVENT_FAILED = "DisplayQRCodeFailStatus"
        const val EVENT_CANCEL = "DisplayQRCodeCancelStatus"
        const val EVENT_SINGLE_ITEM = "SingleItemInfo"
        const val EVENT_SUBMIT_BILL = "SubmitBill"
        const val EVENT_IMAGE_TOTAL = "ImageTotalDisplay"
        const val EVENT_TEST = "test"
        const val EVENT_SINGLE_ITEM_WITH_IMAGE = "SingleItemWithImageInfo"
        const val EVENT_PENDING = "DisplayQRCodePendingStatus"
    }

    /**
     * Written by the server thread and closed by stopServer on another thread, so it is volatile.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null
    private var socketServerThread: Thread? = null
    /**
     * True from startServer until stopServer or the end of SocketServerThread.run, and it is the
     * accept loop's exit condition.
     */
    @Volatile
    private var isRunning = false

    /**
     * The port string is only parsed inside the thread, so a value like "abc" does not fail here;
     * it fails in run and is reported through onServerError.
     */
    fun startServer(port: String) {
        if (isRunning) {
            statusCallback.onServerError("Server is already running")
            return
        }

        // Set before the thread binds, so a second call in the meantime is refused
        isRunning = true
        try {
            socketServerThread = Thread(SocketServerThread(port))
            socketServerThread?.start()
        } catch (e: Exception) {
            // Cleared again so a later startServer call is not refused.
            isRunning = false
            Log.e(TAG, "Error starting server: ${e.message}")
            statusCallback.onServerError("Failed to start server: ${e.message}")
        }
    }

    /**
     * The flag is cleared before closing so the IOException that close causes in accept is neither
     * logged nor retried; onServerStopped fires even if no server was running.
     */
    fun stopServer() {
        try {
            isRunning = false
            serverSocket?.close()
            // Closing the socket above is what wakes a blocked accept; the interrupt only feeds
            // the loop's isInterrupted check.
            socketServerThread?.interrupt()
            socketServerThread = null
            serverSocket = null
            statusCallback.onServerStopped()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping server: ${e.message}")
        }
    }

    fun isServerRunning(): Boolean = isRunning

    private inner class SocketServerThread(private val port: String) : Runnable {
        override fun run() {
            try {
                // A non-numeric port throws here and lands in the outer catch; port "0" binds a
                // system-chosen port, yet onServerStarted still reports "0".
                serverSocket = ServerSocket(port.toInt())
                // stopServer may have run while the socket was being bound
                if (!isRunning) {
                    serverSocket?.close()
                    return
                }

                // The address lookup runs inside the UI-thread block, just before the callback.
                activity.runOnUiThread {
                    val ip = getDeviceIpAddress()
                    statusCallback.onServerStarted(ip, port)
                }

                while (isRunning && !Thread.currentThread().isInterrupted) {
                    try {
                        val socket = serverSocket?.accept()
                        // handleClient only starts a thread and returns, so the loop goes straight
                        // back to accept.
                        socket?.let { handleClient(it) }
                    } catch (e: IOException) {
                        // After stopServer the close makes accept throw; with isRunning false
                        // nothing is logged and the loop ends.
                        if (isRunning) {
                            Log.e(TAG, "Error accepting connection: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Server error: ${e.message}")
                activity.runOnUiThread {
                    statusCallback.onServerError("Server error: ${e.message}")
                }
            } finally {
                // Reset even after a failed bind, so startServer can be called again.
                isRunning = false
            }
        }
    }

    /**
     * Each connection gets its own thread, serves exactly one request and is closed.
     */
    private fun handleClient(socket: java.net.Socket) {
        Thread {
            try {
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                // readLine returns null when the client closes without sending anything.
                val requestLine = reader.readLine()

                Log.d(TAG, "Request received: $requestLine")

                // Skip empty and favicon requests
                if (requestLine == null || requestLine.contains("/favicon.ico")) {
                    socket.close()
                    return@Thread
                }

                // Check if request matches any of our event types
                val eventType = parseEventType(requestLine)

                // A CORS preflight only gets the response headers, the POST that follows fires the event
                if (eventType != null && !requestLine.startsWith("OPTIONS")) {
                    Log.d(TAG, "Event type detected: $eventType")

                    // Handle POST requests
                    if (requestLine.startsWith("POST")) {
                        // The same reader must be used because it has already buffered bytes past
                        // the request line; a new reader on the stream would miss them.
                        val postData = readPostData(reader)
                        // Only the first 200 characters are logged.
                        Log.d(TAG, "POST data received: ${postData.take(200)}...")

                        // Both callbacks share one runnable so the raw line always arrives before
                        // its event.
                        activity.runOnUiThread {
                            statusCallback.onMessageReceived(requestLine)
                            statusCallback.onEventReceived(eventType, postData)
                        }
                    } else {
                        // Handle GET requests - extract query parameters
                        val urlData = parseUrlParameters(requestLine)

                        activity.runOnUiThread {
                            statusCallback.onMessageReceived(requestLine)
                            statusCallback.onEventReceived(eventType, urlData)
                        }
                    }
                } else {
                    // Unknown event: only report the raw request
                    activity.runOnUiThread {
                        // Reached for unrecognised paths and also for OPTIONS preflights on known
                        // paths.
                        statusCallback.onMessageReceived(requestLine)
                    }
                }

                // Send response
                sendResponse(socket)

                socket.close()

            } catch (e: Exception) {
                Log.e(TAG, "Error handling client: ${e.message}", e)
                // runCatching keeps a failing close from escaping the client thread.
                runCatching { socket.close() }
            }
        }.start()
    }

    /**
     * "POST /displayQRCode?x=1 HTTP/1.1" gives token "/displayQRCode?x=1", then "displayqrcode",
     * then EVENT_DISPLAY_QR; leading and trailing slashes are trimmed, so "/SubmitBill/" matches,
     * but "/a/submitbill" does not.
     */
    private fun parseEventType(requestLine: String): String? {
        Log.d(TAG, "🔍 Parsing request line: $requestLine")

        try {
            // Parse "GET /path HTTP/1.1" to extract the path
            val parts = requestLine.split(" ")
            // The line is split on single spaces, so a line with no space yields one token and no
            // event.
            if (parts.size < 2) {
                Log.e(TAG, "❌ Invalid request format")
                return null
            }

            // Get path without query parameters
            val fullPath = parts[1]
            // Kotlin's lowercase() is locale-independent, so matching does not change with the
            // device language.
            val path = fullPath.split("?")[0].trim('/').lowercase()

            Log.d(TAG, "📍 Extracted path: '$path'")

            // Match against exact event names
            val eventType = when (path) {
                "test" -> EVENT_TEST
                "displaywelcomemessage" -> EVENT_WELCOME
                "displaytotal" -> EVENT_DISPLAY_TOTAL
                "displayqrcode" -> EVENT_DISPLAY_QR
                "displayqrcodesuccessstatus", "displayqrcodesucessstatus" -> EVENT_SUCCESS
                "displayqrcodefailstatus" -> EVENT_FAILED
                "displayqrcodecancelstatus" -> EVENT_CANCEL
                "displayqrcodependingstatus" -> EVENT_PENDING
                "singleiteminfo" -> EVENT_SINGLE_ITEM
                "submitbill" -> EVENT_SUBMIT_BILL
                "singleitemwithimageinfo" -> EVENT_SINGLE_ITEM_WITH_IMAGE
                "imagetotaldisplay" -> EVENT_IMAGE_TOTAL
                else -> {
                    Log.w(TAG, "❌ Unknown event type: '$path'")
                    null
                }
            }

            if (eventType != null) {
                Log.d(TAG, "✅ Matched: $eventType")
            } else {
                Log.w(TAG, "⚠️ No match found for: '$path'")
                Log.w(TAG, "💡 Available events: ${listOf(
                    EVENT_TEST, EVENT_WELCOME, EVENT_DISPLAY_TOTAL, EVENT_DISPLAY_QR,
                    EVENT_SUCCESS, EVENT_FAILED, EVENT_CANCEL, EVENT_SINGLE_ITEM,
                    EVENT_SUBMIT_BILL, EVENT_IMAGE_TOTAL, EVENT_SINGLE_ITEM_WITH_IMAGE
                ).joinToString(", ")}")
            }

            return eventType

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error parsing event: ${e.message}", e)
            return null
        }
    }

    /**
     * Searches the whole request line, method and query included, for each event name ignoring
     * case and returns the first hit in the order listed; null input gives null.
     */
    private fun parseEventTypeByContains(requestLine: String?): String? {
        Log.d(TAG, "requestLine: $requestLine")
        return when {
            requestLine?.contains("test", ignoreCase = true) == true -> EVENT_TEST
            requestLine?.contains(EVENT_WELCOME, ignoreCase = true) == true -> EVENT_WELCOME
            requestLine?.contains(EVENT_DISPLAY_TOTAL, ignoreCase = true) == true -> EVENT_DISPLAY_TOTAL
            requestLine?.contains(EVENT_DISPLAY_QR, ignoreCase = true) == true -> EVENT_DISPLAY_QR
            requestLine?.contains(EVENT_SUCCESS, ignoreCase = true) == true -> EVENT_SUCCESS
            requestLine?.contains(EVENT_FAILED, ignoreCase = true) == true -> EVENT_FAILED
            requestLine?.contains(EVENT_CANCEL, ignoreCase = true) == true -> EVENT_CANCEL
            requestLine?.contains(EVENT_SINGLE_ITEM_WITH_IMAGE, ignoreCase = true) == true -> EVENT_SINGLE_ITEM_WITH_IMAGE
            requestLine?.contains(EVENT_SINGLE_ITEM, ignoreCase = true) == true -> EVENT_SINGLE_ITEM
            requestLine?.contains(EVENT_SUBMIT_BILL, ignoreCase = true) == true -> EVENT_SUBMIT_BILL
            requestLine?.contains(EVENT_IMAGE_TOTAL, ignoreCase = true) == true -> EVENT_IMAGE_TOTAL

            else -> null
        }
    }

    /**
     * Builds a JSON object of string values from the query: "a=b=c" keeps "b=c" thanks to limit 2,
     * pieces without "=" are skipped, keys stay encoded, a repeated key keeps its last value and
     * "+" decodes to a space.
     */
    private fun parseUrlParameters(requestLine: String?): String {
        try {
            // The elvis only covers a null line; a line with one token throws on get(1) and ends
            // in the catch, returning "{}".
            val urlPart = requestLine?.split(" ")?.get(1) ?: return "{}"

            if (urlPart.contains("?")) {
                val paramsEncoded = urlPart.substringAfter("?")
                val jsonObject = JSONObject()

                paramsEncoded.split("&").forEach { param ->
                    val parts = param.split("=", limit = 2)
                    if (parts.size == 2) {
                        val key = parts[0]
                        // Decode the value from URL format
                        val value = java.net.URLDecoder.decode(parts[1], "UTF-8")
                        jsonObject.put(key, value)
                    }
                }

                return jsonObject.toString()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing URL parameters: ${e.message}", e)
        }

        return "{}"
    }

    /**
     * Like parseUrlParameters but also decodes keys; it takes only the text between the first and
     * second "?", and without a split limit "a=b=c" gives three parts and is dropped.
     */
    private fun parseUrlParametersDecodingKeys(requestLine: String?): String {
        try {
            val urlPart = requestLine?.split(" ")?.get(1) ?: return "{}"

            if (urlPart.contains("?")) {
                val params = urlPart.split("?")[1]
                val jsonObject = JSONObject()

                params.split("&").forEach { param ->
                    val parts = param.split("=")
                    if (parts.size == 2) {
                        val key = java.net.URLDecoder.decode(parts[0], "UTF-8")
                        val value = java.net.URLDecoder.decode(parts[1], "UTF-8")
                        jsonObject.put(key, value)
                    }
                }

                return jsonObject.toString()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing URL parameters: ${e.message}")
        }

        return "{}"
    }

    /**
     * Consumes header lines up to the blank line, keeping the last Content-Length header (name
     * matched ignoring case), then reads the body; a missing, zero or non-numeric length yields
     * "".
     */
    private fun readPostData(reader: BufferedReader): String {
        try {
            var line: String?
            var contentLength = 0

            while (reader.readLine().also { line = it } != null) {
                if (line!!.isEmpty()) {
                    break
                }

                if (line!!.lowercase().startsWith("content-length:")) {
                    contentLength = line!!.split(":")[1].trim().toInt()
                    Log.d(TAG, "Content-Length: $contentLength")
                }
            }

            if (contentLength > 0) {
                // The buffer holds at most 8192 chars, so a larger body is read over several
                // passes.
                val chars = CharArray(minOf(contentLength, 8192))
                val body = StringBuilder()
                // Content-Length counts bytes; a character such as "é" takes two of them
                var bodyBytes = 0

                while (bodyBytes < contentLength) {
                    val charsRead = reader.read(chars, 0, minOf(chars.size, contentLength - bodyBytes))
                    // If the client closes early, whatever arrived so far is returned.
                    if (charsRead == -1) break
                    body.append(chars, 0, charsRead)
                    // For body "é" with Content-Length 2, one char is read, its UTF-8 form is 2
                    // bytes and the loop stops; counting chars instead would wait for a second
                    // char that never comes.
                    bodyBytes = body.toString().toByteArray(Charsets.UTF_8).size
                }

                return body.toString()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading POST data: ${e.message}", e)
        }

        return ""
    }

    /**
     * Content-Length is the UTF-8 byte count of message, 2 for "ok"; the CORS headers let browser
     * pages from any origin call the server and pass preflight.
     */
    private fun sendResponse(socket: java.net.Socket, message: String = "ok") {
        try {
            val messageBytes = message.toByteArray(Charsets.UTF_8)
            val contentLength = messageBytes.size

            val response = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/json\r\n" +
                    "Content-Length: ${contentLength}\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                    "Access-Control-Allow-Headers: Content-Type\r\n" +
                    "\r\n" +
                    message

            socket.getOutputStream().write(response.toByteArray(Charsets.UTF_8))

        } catch (e: IOException) {
            Log.e(TAG, "Error sending response: ${e.message}", e)
        }
    }

    /**
     * Returns the first non-loopback address whose text has no ':', which rules out IPv6, in
     * enumeration order; "" when none is found or the lookup throws.
     */
    private fun getDeviceIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses

                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress) {
                        val sAddr = address.hostAddress
                        if (sAddr != null && sAddr.indexOf(':') < 0) {
                            return sAddr
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting IP: ${e.message}")
        }
        return ""
    }
}
