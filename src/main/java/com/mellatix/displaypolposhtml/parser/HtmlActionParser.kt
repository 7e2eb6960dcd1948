/*
 * Downloads the HTML documents listed in a JSON message into a folder named after the message's
 * action under the app's files directory, then reports how many succeeded through a
 * caller-supplied callback. Both handlers parse the message with Gson and check it, then start an
 * IO coroutine that saves each document in turn: downloadAndSaveHtml fetches it with
 * downloadHtmlFromUrl and writes it with saveHtmlFile. When every document has been tried,
 * sendAcknowledgement builds the reply JSON on the main dispatcher. resolveInside keeps each
 * folder and file path below its base directory. Name normalization is repeated in saveHtmlFile
 * and getHtmlFilePath, so both copies must change together.
 */
package com.mellatix.displaypolposhtml.parser

import android.content.Context
import android.util.Log
import com.mellatix.displaypolposhtml.model.parser.HtmlAcknowledgement
import com.mellatix.displaypolposhtml.model.parser.HtmlDocumentMessage
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no fields; each call creates its own Gson and coroutine scope, so calls share only the
 * files on disk.
 */
object HtmlActionParser {


    /**
     * Works like handleHtmlDocument but does not delete the folder first. Files with new names are
     * added, same-named files are overwritten and older files stay. The action is not checked with
     * resolveInside here, so an action that escapes filesDir only shows up as per-document
     * failures in saveHtmlFile.
     */
    fun handleHtmlDocumentWithoutClearing(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onSendAck: ((String) -> Unit)? = null
    ) {
        try {
            val gson = Gson()
            val htmlDocMessage = gson.fromJson(message, HtmlDocumentMessage::class.java)

            // Validate data
            if (htmlDocMessage.action.isEmpty() || htmlDocMessage.htmlDocs.isEmpty()) {
                Log.w("WebSocket", "Invalid HTML document data received")
                // Returning here sends no acknowledgement, so the sender gets no reply for a
                // message without an action or documents.
                return
            }

            Log.d("WebSocket", "Received ${htmlDocMessage.htmlDocs.size} HTML documents to download")

            // Download and save all HTML files
            CoroutineScope(Dispatchers.IO).launch {
                // The launched coroutine is not awaited: this function returns before any download
                // finishes. The surrounding try does not catch exceptions thrown inside the
                // coroutine. Documents are fetched one after another, not in parallel.
                var successCount = 0
                var failCount = 0

                htmlDocMessage.htmlDocs.forEach { htmlDoc ->
                    val success = downloadAndSaveHtml(
                        context,
                        htmlDocMessage.action,  // folder name
                        htmlDoc.name,           // file name
                        htmlDoc.path            // URL
                    )

                    if (success) {
                        successCount++
                        Log.d("WebSocket", "✅ Downloaded: ${htmlDoc.name}")
                    } else {
                        failCount++
                        Log.e("WebSocket", "❌ Failed to download: ${htmlDoc.name}")
                    }
                }

                // Send acknowledgement on completion
                withContext(Dispatchers.Main) {
                    // With 3 documents, 2 saved and 1 failed, the reply is "partial_success" with
                    // "Downloaded: 2, Failed: 1". With 0 saved and 3 failed, the status is still
                    // "partial_success".
                    val status = if (failCount == 0) "success" else "partial_success"
                    val ackMessage = "Downloaded: $successCount, Failed: $failCount"

                    // With no callback nothing is sent, but the completion log below still runs.
                    onSendAck?.let {
                        sendAcknowledgement(
                            action = htmlDocMessage.action,
                            reqId = htmlDocMessage.reqId,
                            status = status,
                            message = ackMessage,
                            merchantName = merchantName,
                            posName = posName,
                            serialNumber = serialNumber,
                            onSend = it
                        )
                    }

                    Log.d("WebSocket", "✅ HTML download completed - $ackMessage")
                }
            }

        } catch (e: Exception) {
            Log.e("WebSocket", "Error handling HTML document: ${e.message}", e)
        }
    }

    /**
     * Handle HtmlDocument message action
     *
     * The folder named after the message's action is deleted first, then every
     * listed document is downloaded from its path into that folder:
     * /context/filesDir/{action}/{name}.html
     */
    fun handleHtmlDocument(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onSendAck: ((String) -> Unit)? = null
    ) {
        try {
            val gson = Gson()
            val htmlDocMessage = gson.fromJson(message, HtmlDocumentMessage::class.java)

            // Validate data
            if (htmlDocMessage.action.isEmpty() || htmlDocMessage.htmlDocs.isEmpty()) {
                Log.w("HtmlParser", "Invalid HTML document data received")
                return
            }

            Log.d("HtmlParser", "Received ${htmlDocMessage.htmlDocs.size} HTML documents to download")

            // Step 1: Delete existing folder
            val htmlFolder = resolveInside(context.filesDir, htmlDocMessage.action)
            // Null when the action resolves to filesDir itself or outside it, for example "." or
            // "../x". The message is then dropped with no acknowledgement.
            if (htmlFolder == null) {
                Log.w("HtmlParser", "Invalid HTML folder name received: ${htmlDocMessage.action}")
                return
            }
            if (htmlFolder.exists()) {
                Log.d("HtmlParser", "Deleting existing HTML folder: ${htmlDocMessage.action}")
                // This runs on the calling thread before the coroutine starts, so old files are
                // gone before any download begins. Only saveHtmlFile recreates the folder, so if
                // every download fails the folder stays absent.
                deleteDirectoryRecursive(htmlFolder)
            }

            // Step 2: Download and save all HTML files
            CoroutineScope(Dispatchers.IO).launch {
                var successCount = 0
                var failCount = 0

                htmlDocMessage.htmlDocs.forEach { htmlDoc ->
                    val success = downloadAndSaveHtml(
                        context,
                        htmlDocMessage.action,  // folder name
                        htmlDoc.name,           // file name
                        htmlDoc.path            // URL
                    )

                    if (success) {
                        successCount++
                        Log.d("HtmlParser", "✅ Downloaded: ${htmlDoc.name}")
                    } else {
                        failCount++
                        Log.e("HtmlParser", "❌ Failed to download: ${htmlDoc.name}")
                    }
                }

                // Step 3: Send acknowledgement on completion
                withContext(Dispatchers.Main) {
                    val status = if (failCount == 0) "success" else "partial_success"
                    val ackMessage = "Downloaded: $successCount, Failed: $failCount"

                    onSendAck?.let {
                        sendAcknowledgement(
                            action = htmlDocMessage.action,
                            reqId = htmlDocMessage.reqId,
                            status = status,
                            message = ackMessage,
                            merchantName = merchantName,
                            posName = posName,
                            serialNumber = serialNumber,
                            onSend = it
                        )
                    }

                    Log.d("HtmlParser", "✅ HTML download completed - $ackMessage")
                }
            }

        } catch (e: Exception) {
            Log.e("HtmlParser", "Error handling HTML document: ${e.message}", e)
        }
    }

    /**
     * Download HTML from URL and save to local storage
     * @return true if successful, false otherwise
     */
    private fun downloadAndSaveHtml(
        context: Context,
        folderName: String,
        fileName: String,
        urlPath: String
    ): Boolean {
        // Returns saveHtmlFile's result. downloadHtmlFromUrl returns an empty string on HTTP
        // errors and exceptions, so every download problem ends as false here.
        return try {
            // Download HTML content from URL
            val htmlContent = downloadHtmlFromUrl(urlPath)

            // A document whose body really is empty cannot be told apart from a failed download
            // and is counted as a failure.
            if (htmlContent.isEmpty()) {
                Log.e("WebSocket", "Downloaded content is empty for: $fileName")
                return false
            }

            // Save HTML file
            saveHtmlFile(context, folderName, fileName, htmlContent)

        } catch (e: Exception) {
            Log.e("WebSocket", "Error downloading HTML: ${e.message}", e)
            false
        }
    }

    /**
     * Download HTML content from URL
     */
    private fun downloadHtmlFromUrl(urlString: String): String {
        return try {
            val url = URL(urlString)
            // A URL whose scheme is not http or https makes this cast throw, and the catch turns
            // that into an empty result. HTTPS connections pass because they subclass
            // HttpURLConnection.
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both limits are 15 000 ms. The read timeout applies to each blocking read, not to
            // the whole body, so a slow server can hold up the sequential loop for longer.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.connect()

            // Only 200 counts as success; any other status, including other 2xx codes, gives an
            // empty result.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                // The body is always decoded as UTF-8, whatever charset the server declares.
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8 * 1024)
                // use closes the reader and the stream. readText holds the whole body in memory.
                val content = reader.use { it.readText() }
                connection.disconnect()
                content
            } else {
                Log.e("WebSocket", "HTTP Error: ${connection.responseCode}")
                connection.disconnect()
                ""
            }
        } catch (e: Exception) {
            Log.e("WebSocket", "Error downloading from URL: ${e.message}", e)
            ""
        }
    }

    /**
     * Save HTML file to local storage
     * Path: /context/filesDir/{folderName}/{fileName, lowercased with spaces as underscores}.html
     */
    private fun saveHtmlFile(
        context: Context,
        folderName: String,
        fileName: String,
        htmlContent: String
    ): Boolean {
        return try {
            val folder = resolveInside(context.filesDir, folderName)
            if (folder == null) {
                Log.e("WebSocket", "Invalid folder name: $folderName")
                return false
            }

            // Create folder if not exists
            if (!folder.exists()) {
                val created = folder.mkdirs()
                if (!created) {
                    Log.e("WebSocket", "Failed to create folder: $folderName")
                    return false
                }
            }

            // Ensure filename has .html extension
            val sanitizedName = fileName.replace(" ", "_").lowercase()
            // "Receipt Header" becomes "receipt_header.html"; "Menu.HTML" becomes "menu.html" with
            // no second suffix. Only spaces are replaced. A name such as "a/b" passes
            // resolveInside, but its parent "a" is not created, so writeText throws and the save
            // returns false.
            val finalFileName = if (sanitizedName.endsWith(".html", ignoreCase = true)) {
                        sanitizedName
             } else {
                "$sanitizedName.html"
             }

            // Create and save file
            val htmlFile = resolveInside(folder, finalFileName)
            // Names such as ".." or ones that climb out of the folder resolve outside it and are
            // rejected.
            if (htmlFile == null) {
                Log.e("WebSocket", "Invalid file name: $fileName")
                return false
            }
            // Overwrites any existing file of that name and writes UTF-8, matching how the body
            // was decoded.
            htmlFile.writeText(htmlContent)

            Log.d("WebSocket", "HTML saved: ${htmlFile.absolutePath}")
            true

        } catch (e: Exception) {
            Log.e("WebSocket", "Error saving HTML file: ${e.message}", e)
            false
        }
    }

    /**
     * Send acknowledgement through the given callback
     */
    private fun sendAcknowledgement(
        action: String,
        reqId: String,
        status: String,
        message: String,
        merchantName: String,
        posName: String,
        serialNumber: String,
        onSend: (String) -> Unit
    ) {
        try {
            // The ack field is the same constant for every reply. The other fields echo the
            // request's action and reqId plus the caller's identifiers.
            val ack = HtmlAcknowledgement(
                ack = "htmldoc_ack",
                action = action,
                req_id = reqId,
                status = status,
                message = message,
                merchantName = merchantName,
                pos_name = posName,
                serialNumber = serialNumber
            )

            val gson = Gson()
            val ackJson = gson.toJson(ack)
            // Called on the main dispatcher. An exception thrown by the callback is caught and
            // logged below, and the send is not retried.
            onSend(ackJson)

            Log.d("WebSocket", "Acknowledgement sent: $status - $message")

        } catch (e: Exception) {
            Log.e("WebSocket", "Error sending acknowledgement: ${e.message}", e)
        }
    }

    /**
     * Returns the saved HTML file, or null if it doesn't exist
     */
    fun getHtmlFilePath(context: Context, folderName: String, fileName: String): File? {
        return try {
            // Applies the same normalization as saveHtmlFile, so callers can pass the original
            // document name: "Receipt Header" finds receipt_header.html.
            val sanitizedName = fileName.replace(" ", "_").lowercase()
            val finalFileName = if (sanitizedName.endsWith(".html", ignoreCase = true)) {
                sanitizedName
            } else {
                "$sanitizedName.html"
            }
            // The folder and the file are both checked, so a name that escapes filesDir gives null
            // instead of a file outside it.
            val folder = resolveInside(context.filesDir, folderName) ?: return null
            val htmlFile = resolveInside(folder, finalFileName) ?: return null

            if (htmlFile.exists()) htmlFile else null
        } catch (e: Exception) {
            Log.e("WebSocket", "Error getting HTML file path: ${e.message}", e)
            null
        }
    }

    /**
     * Get list of saved HTML folders
     */
    fun getSavedHtmlFolders(context: Context): List<String> {
        return try {
            // Lists every subdirectory of filesDir, including ones not created by this object,
            // because nothing marks the download folders. listFiles returns null on an I/O error,
            // which becomes an empty list.
            context.filesDir.listFiles()?.filter { it.isDirectory }?.map { it.name } ?: emptyList()
        } catch (e: Exception) {
            Log.e("WebSocket", "Error listing HTML folders: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Get list of HTML files in a specific folder
     */
    fun getHtmlFilesInFolder(context: Context, folderName: String): List<String> {
        return try {
            val folder = resolveInside(context.filesDir, folderName) ?: return emptyList()
            // The extension match is case-sensitive, which works because saveHtmlFile always
            // writes lowercase names. The returned names, such as receipt_header, can be passed
            // back to getHtmlFilePath because normalizing them again leaves them unchanged.
            folder.listFiles()?.filter { it.isFile && it.extension == "html" }?.map { it.nameWithoutExtension } ?: emptyList()
        } catch (e: Exception) {
            Log.e("WebSocket", "Error listing HTML files: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Modify HTML content by replacing placeholder
     * Replaces <jsonvalue> with the provided content
     */
    fun modifyHTMLContent(
        htmlContent: String,
        content: String
    ): String {
        // Every occurrence is replaced literally and case-sensitively. Without the placeholder,
        // the input comes back unchanged.
        return htmlContent.replace("<jsonvalue>", content)
    }

    /**
     * Delete HTML folder from storage
     */
    fun deleteHtmlFolder(context: Context, folderName: String): Boolean {
        return try {
            // False for an invalid or missing folder, or when the folder itself could not be
            // removed. Failures on its contents are only logged.
            val folder = resolveInside(context.filesDir, folderName) ?: return false
            deleteDirectoryRecursive(folder)
        } catch (e: Exception) {
            Log.e("WebSocket", "Error deleting folder: ${e.message}", e)
            false
        }
    }

    /**
     * Resolve a child path below the given base directory, or null if it would lie outside it
     */
    private fun resolveInside(base: File, child: String): File? {
        val resolved = File(base, child)
        // Canonical paths resolve ".", ".." and symbolic links, so "a/../../x" is caught even
        // though it starts with a plain name.
        val basePath = base.canonicalFile.path
        val targetPath = resolved.canonicalFile.path
        // The separator is appended so that a sibling such as /files2 does not match the base
        // /files. It also rejects the base itself. The File returned is the non-canonical one.
        return if (targetPath.startsWith(basePath + File.separator)) resolved else null
    }

    /**
     * Recursively delete directory and all its contents
     */
    private fun deleteDirectoryRecursive(directory: File?): Boolean {
        // Returning false for a missing path lets handleHtmlDocument call this only after
        // exists(), and lets deleteHtmlFolder report a folder that was already absent.
        if (directory == null || !directory.exists()) {
            return false
        }

        // Children go first because File.delete fails on a non-empty directory. A child that
        // cannot be removed does not stop the loop, but the final delete of its parent then fails
        // and returns false.
        if (directory.isDirectory) {
            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    val deleted = deleteDirectoryRecursive(file)
                    if (!deleted) {
                        Log.w("WebSocket", "Failed to delete: ${file.absolutePath}")
                    }
                }
            }
        }

        val deleted = directory.delete()
        if (!deleted) {
            Log.w("WebSocket", "Failed to delete: ${directory.absolutePath}")
        }
        return deleted
    }
}
