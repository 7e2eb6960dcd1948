/*
 * Takes a JSON catalog message, clears catalog folders under the app's internal files directory,
 * downloads every listed image over HTTP into one folder per catalog structure, and reports the
 * counts through an optional acknowledgement callback. Both handle methods parse, validate and
 * delete on the caller's thread, then start a new IO coroutine for the downloads and switch to the
 * Main dispatcher to build and send the acknowledgement. Every path built from message data goes
 * through resolveInside, so names that resolve outside their base folder are refused. The
 * read-side methods list saved folders and their media files by extension, and
 * areCatalogsAvailable combines them.
 */
package com.mellatix.displaypolposhtml.parser

import android.content.Context
import android.util.Log
import com.mellatix.displaypolposhtml.model.parser.ImageCatalogAcknowledgement
import com.mellatix.displaypolposhtml.model.parser.ImageCatalogMessage
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; each parse and serialisation builds a new Gson, so calls from
 * different threads share nothing here.
 */
object ImageCatalogParser {

    /**
     * Returns as soon as the download coroutine is launched, so the acknowledgement arrives later
     * on the Main thread and never before this call ends.
     */
    fun handleImageCatalogReplacingAll(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onSendAck: ((String) -> Unit)? = null
    ) {
        try {
            // Malformed JSON makes Gson throw, which the catch at the end logs, and no
            // acknowledgement is sent.
            val catalogMessage = Gson().fromJson(message, ImageCatalogMessage::class.java)

            // An invalid message also ends without an acknowledgement, so the sender hears nothing
            // back.
            if (catalogMessage.action.isEmpty() || catalogMessage.catalogInfo == null) {
                Log.w("ImageCatalog", "Invalid catalog data received")
                return
            }

            val structureData = catalogMessage.catalogInfo.structureData
            // An empty structure list returns before any deletion, so the catalogs already on disk
            // are kept.
            if (structureData.isEmpty()) {
                Log.w("ImageCatalog", "No structure data found in catalog")
                return
            }

            Log.d("ImageCatalog", "Received ${structureData.size} catalog structures")

            // Delete all old catalog folders before downloading new ones
            deleteAllOldCatalogFolders(context)

            // Deletion above has finished before this launch, so downloads never overlap the
            // cleanup; the two counters live only inside this coroutine.
            CoroutineScope(Dispatchers.IO).launch {
                var totalSuccess = 0
                var totalFail = 0

                // Catalogs are handled in message order and their images one after another, so
                // total time grows with the image count.
                structureData.forEach { catalog ->
                    val catalogName = catalog.catalogStructureName

                    // A skipped unnamed catalog adds nothing to either counter; a catalog "" with
                    // 3 images leaves both totals unchanged.
                    if (catalogName.isEmpty()) {
                        Log.w("ImageCatalog", "Empty catalog structure name, skipping")
                        return@forEach
                    }

                    Log.d("ImageCatalog", "Processing catalog: $catalogName with ${catalog.imageData.size} images")

                    // For example "promo" resolves to filesDir/promo, while "../cache" or "" gives
                    // null.
                    val catalogFolder = resolveInside(context.filesDir, catalogName)
                    if (catalogFolder == null) {
                        Log.e("ImageCatalog", "Invalid catalog structure name: $catalogName")
                        // Every image of a refused catalog is counted as failed without any
                        // download attempt.
                        totalFail += catalog.imageData.size
                        return@forEach
                    }
                    // Two structures with the same name share one folder, and a file name present
                    // in both is written twice, the later one kept.
                    if (!catalogFolder.exists()) {
                        val created = catalogFolder.mkdirs()
                        if (!created) {
                            Log.e("ImageCatalog", "Failed to create folder: $catalogName")
                            totalFail += catalog.imageData.size
                            return@forEach
                        }
                    }

                    catalog.imageData.forEach { imageInfo ->
                        val success = downloadAndSaveImage(
                            catalogFolder = catalogFolder,
                            fileName = imageInfo.fileName,
                            url = imageInfo.filePath
                        )

                        if (success) {
                            totalSuccess++
                            Log.d("ImageCatalog", "✅ Downloaded: ${imageInfo.fileName} to $catalogName")
                        } else {
                            totalFail++
                            Log.e("ImageCatalog", "❌ Failed to download: ${imageInfo.fileName}")
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    // Any failure yields "partial_success", even none succeeded: 0 downloaded and
                    // 5 failed still reports "partial_success", and 0 and 0 reports "success".
                    val ackStatus = if (totalFail == 0) "success" else "partial_success"
                    val ackMessage = "Downloaded: $totalSuccess, Failed: $totalFail"

                    // With no callback the counts are only logged.
                    onSendAck?.let { sendCallback ->
                        sendAcknowledgement(
                            action = catalogMessage.action,
                            reqId = catalogMessage.reqId,
                            status = ackStatus,
                            message = ackMessage,
                            merchantName = merchantName,
                            posName = posName,
                            serialNumber = serialNumber,
                            onSend = sendCallback
                        )
                    }

                    Log.d("ImageCatalog", "✅ Image catalog download completed - $ackMessage")
                }
            }

        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error handling image catalog: ${e.message}", e)
        }
    }
    /**
     * Unlike handleImageCatalogReplacingAll, this removes only the folders named in the message.
     * Catalogs absent from the message stay on disk.
     */
    fun handleImageCatalog(
        context: Context,
        message: String,
        merchantName: String = "",
        posName: String = "",
        serialNumber: String = "",
        onSendAck: ((String) -> Unit)? = null
    ) {
        // Same flow as handleImageCatalogReplacingAll except for which folders are removed before
        // downloading.
        try {
            val catalogMessage = Gson().fromJson(message, ImageCatalogMessage::class.java)

            if (catalogMessage.action.isEmpty() || catalogMessage.catalogInfo == null) {
                Log.w("ImageCatalog", "Invalid catalog data received")
                return
            }

            val structureData = catalogMessage.catalogInfo.structureData
            if (structureData.isEmpty()) {
                Log.w("ImageCatalog", "No structure data found in catalog")
                return
            }

            Log.d("ImageCatalog", "Received ${structureData.size} catalog structures")

            // Delete the specific catalog folders before re-downloading them
            structureData.forEach { catalog ->
                val catalogName = catalog.catalogStructureName
                // Unnamed structures and names that resolve outside filesDir are left untouched
                // here, matching the skips in the download loop.
                if (catalogName.isNotEmpty()) {
                    val catalogFolder = resolveInside(context.filesDir, catalogName)
                    if (catalogFolder != null && catalogFolder.exists()) {
                        Log.d("ImageCatalog", "Deleting existing catalog: $catalogName")
                        // The old content is gone before the new images arrive, so if every
                        // download fails the catalog stays empty instead of keeping its previous
                        // images.
                        deleteDirectoryRecursive(catalogFolder)
                    }
                }
            }

            CoroutineScope(Dispatchers.IO).launch {
                var totalSuccess = 0
                var totalFail = 0

                structureData.forEach { catalog ->
                    val catalogName = catalog.catalogStructureName

                    if (catalogName.isEmpty()) {
                        Log.w("ImageCatalog", "Empty catalog structure name, skipping")
                        return@forEach
                    }

                    Log.d("ImageCatalog", "Processing catalog: $catalogName with ${catalog.imageData.size} images")

                    // Recomputed inside the coroutine, so a name refused here is counted as failed
                    // just as in the other handler.
                    val catalogFolder = resolveInside(context.filesDir, catalogName)
                    if (catalogFolder == null) {
                        Log.e("ImageCatalog", "Invalid catalog structure name: $catalogName")
                        totalFail += catalog.imageData.size
                        return@forEach
                    }

                    // After the deletion above the folder is usually missing; it exists only if
                    // that deletion failed, and then old files stay beside the new ones.
                    if (!catalogFolder.exists()) {
                        val created = catalogFolder.mkdirs()
                        if (!created) {
                            Log.e("ImageCatalog", "Failed to create folder: $catalogName")
                            totalFail += catalog.imageData.size
                            return@forEach
                        }
                    }

                    catalog.imageData.forEach { imageInfo ->
                        val success = downloadAndSaveImage(
                            catalogFolder = catalogFolder,
                            fileName = imageInfo.fileName,
                            url = imageInfo.filePath
                        )

                        if (success) {
                            totalSuccess++
                            Log.d("ImageCatalog", "✅ Downloaded: ${imageInfo.fileName} to $catalogName")
                        } else {
                            totalFail++
                            Log.e("ImageCatalog", "❌ Failed to download: ${imageInfo.fileName}")
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    // Same status rule as the other handler: any single failure makes the whole
                    // result "partial_success".
                    val ackStatus = if (totalFail == 0) "success" else "partial_success"
                    val ackMessage = "Downloaded: $totalSuccess, Failed: $totalFail"

                    onSendAck?.let { sendCallback ->
                        sendAcknowledgement(
                            action = catalogMessage.action,
                            reqId = catalogMessage.reqId,
                            status = ackStatus,
                            message = ackMessage,
                            merchantName = merchantName,
                            posName = posName,
                            serialNumber = serialNumber,
                            onSend = sendCallback
                        )
                    }

                    Log.d("ImageCatalog", "✅ Image catalog download completed - $ackMessage")
                }
            }

        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error handling image catalog: ${e.message}", e)
        }
    }

    /**
     * Returns true only when both names are non-empty, a non-empty body is received and the file
     * is written, so a real zero-byte image also counts as a failure.
     */
    private fun downloadAndSaveImage(
        catalogFolder: File,
        fileName: String,
        url: String
    ): Boolean {
        return try {
            if (fileName.isEmpty() || url.isEmpty()) {
                Log.e("ImageCatalog", "Invalid filename or URL")
                return false
            }

            // An empty array is the only failure signal from the download step, as it swallows its
            // own errors.
            val imageBytes = downloadImageFromUrl(url)
            if (imageBytes.isEmpty()) {
                Log.e("ImageCatalog", "Downloaded image is empty for: $fileName")
                return false
            }

            saveImageFile(catalogFolder, fileName, imageBytes)
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error downloading image: ${e.message}", e)
            false
        }
    }

    /**
     * Every failure, whether a bad URL, a network error, a non-200 status or memory exhaustion,
     * comes back as an empty array instead of an exception.
     */
    private fun downloadImageFromUrl(urlString: String): ByteArray {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                // Both limits are in milliseconds, so a stalled connect or read gives up after 30
                // seconds each.
                connectTimeout = 30000
                readTimeout = 30000
                doInput = true
            }
            connection.connect()

            // Only status 200 is accepted; any other final code, such as 204 or 404, counts as a
            // failed download.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("ImageCatalog", "HTTP Error: ${connection.responseCode}")
                connection.disconnect()
                return byteArrayOf()
            }

            // The whole body is buffered in memory before it is written to disk. A body too large
            // for memory counts as a failed download instead of ending the app.
            connection.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error downloading from URL: ${e.message}", e)
            byteArrayOf()
        } catch (e: OutOfMemoryError) {
            Log.e("ImageCatalog", "File too large to download: $urlString", e)
            byteArrayOf()
        }
    }

    /**
     * Writes the bytes under catalogFolder and reports success as a Boolean rather than throwing.
     */
    private fun saveImageFile(
        catalogFolder: File,
        fileName: String,
        imageBytes: ByteArray
    ): Boolean {
        return try {
            // A name such as "sub/a.png" stays inside the folder and passes, but its subfolder is
            // never created, so opening the stream throws and the save returns false.
            val imageFile = resolveInside(catalogFolder, fileName)
            if (imageFile == null) {
                Log.e("ImageCatalog", "Invalid image file name: $fileName")
                return false
            }
            // The stream is opened in overwrite mode, so an existing file with the same name is
            // replaced, not appended to.
            FileOutputStream(imageFile).use { outputStream ->
                outputStream.write(imageBytes)
                outputStream.flush()
            }
            Log.d("ImageCatalog", "Image saved: ${imageFile.absolutePath} (${imageBytes.size} bytes)")
            true
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error saving image file: ${e.message}", e)
            false
        }
    }

    /**
     * Removes every subdirectory of filesDir, whatever created it, while plain files at the top
     * level stay.
     */
    private fun deleteAllOldCatalogFolders(context: Context) {
        try {
            val internalDir = context.filesDir
            var deletedCount = 0

            // Get all catalog folders
            val files = internalDir.listFiles()
            if (files != null) {
                files.forEach { file ->
                    if (file.isDirectory) {
                        // A folder that fails to delete is only logged, and the caller goes on to
                        // download into it.
                        val deleted = deleteDirectoryRecursive(file)
                        if (deleted) {
                            deletedCount++
                            Log.d("ImageCatalog", "Deleted old catalog folder: ${file.name}")
                        } else {
                            Log.w("ImageCatalog", "Failed to delete folder: ${file.name}")
                        }
                    }
                }

                Log.d("ImageCatalog", "Deleted $deletedCount old catalog folders")
            }
            Log.d("ImageCatalog", "All old catalog folders cleaned successfully")
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error deleting old folders: ${e.message}", e)
        }
    }

    /**
     * Wraps the counts in an acknowledgement whose type is always "catalog_ack" and hands its JSON
     * to onSend.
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
            val ack = ImageCatalogAcknowledgement(
                type = "catalog_ack",
                action = action,
                reqId = reqId,
                status = status,
                message = message,
                merchantName = merchantName,
                posName = posName,
                serialNumber = serialNumber
            )
            val ackJson = Gson().toJson(ack)
            // An exception thrown by the callback is caught below, so it cannot escape into the
            // download coroutine.
            onSend(ackJson)
            Log.d("ImageCatalog", "Acknowledgement sent: $status - $message")
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error sending acknowledgement: ${e.message}", e)
        }
    }

    /**
     * Returns the canonical child only when it lies strictly below base, otherwise null;
     * canonicalFile can throw an IOException, which each caller catches.
     */
    private fun resolveInside(base: File, name: String): File? {
        val baseCanonical = base.canonicalFile
        // Canonicalisation resolves ".." and symbolic links before the check, so "a/../../x" is
        // judged by where it really lands.
        val target = File(baseCanonical, name).canonicalFile
        // Adding the separator stops sibling prefixes from passing: with base /data/files,
        // /data/files2 is refused, and base itself, from "" or ".", is refused too.
        return if (target.path.startsWith(baseCanonical.path + File.separator)) target else null
    }

    /**
     * Returns false for null or a missing path; otherwise the result is whether the path itself
     * was finally deleted.
     */
    private fun deleteDirectoryRecursive(directory: File?): Boolean {
        if (directory == null || !directory.exists()) {
            return false
        }

        if (directory.isDirectory) {
            // Children go first because File.delete fails on a non-empty directory; a failed child
            // is only logged, and the parent's delete then fails.
            directory.listFiles()?.forEach { child ->
                val deleted = deleteDirectoryRecursive(child)
                if (!deleted) {
                    Log.w("ImageCatalog", "Failed to delete: ${child.absolutePath}")
                }
            }
        }

        val deleted = directory.delete()
        if (!deleted) {
            Log.w("ImageCatalog", "Failed to delete: ${directory.absolutePath}")
        }
        return deleted
    }

    /**
     * Lists the names of every directory in filesDir, so folders not made by this object are
     * included; an unreadable directory gives an empty list.
     */
    fun getSavedCatalogFolders(context: Context): List<String> {
        return try {
            context.filesDir.listFiles()?.filter { it.isDirectory }?.map { it.name } ?: emptyList()
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error listing catalog folders: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * A name that resolves outside filesDir gives an empty list; results are sorted by file name
     * so callers get a stable order.
     */
    fun getImagesInCatalog(context: Context, catalogName: String): List<File> {
        return try {
            val catalogFolder = resolveInside(context.filesDir, catalogName) ?: return emptyList()
            catalogFolder.listFiles()?.filter {
                // Files with no extension have an empty extension and are left out.
                it.isFile && isImageFile(it.extension)
            }?.sortedBy { it.name } ?: emptyList()
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error listing images: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Same as getImagesInCatalog but also keeps video extensions, so images and videos interleave
     * in name order.
     */
    fun getMediaFilesInCatalog(context: Context, catalogName: String): List<File> {
        return try {
            val catalogFolder = resolveInside(context.filesDir, catalogName) ?: return emptyList()
            catalogFolder.listFiles()?.filter {
                it.isFile && (isImageFile(it.extension) || isVideoFile(it.extension))
            }?.sortedBy { it.name } ?: emptyList()
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error listing media files: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * True once at least one saved folder holds an image or video file; it stops scanning at the
     * first such folder.
     */
    fun areCatalogsAvailable(context: Context): Boolean {
        return try {
            val catalogs = getSavedCatalogFolders(context)
            catalogs.isNotEmpty() && catalogs.any { catalogName ->
                getMediaFilesInCatalog(context, catalogName).isNotEmpty()
            }
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error checking catalog availability: ${e.message}", e)
            false
        }
    }

    /**
     * Returns false when the name resolves outside filesDir, the folder is missing, or its
     * deletion fails.
     */
    fun deleteCatalogFolder(context: Context, catalogName: String): Boolean {
        return try {
            val catalogFolder = resolveInside(context.filesDir, catalogName) ?: return false
            deleteDirectoryRecursive(catalogFolder)
        } catch (e: Exception) {
            Log.e("ImageCatalog", "Error deleting catalog folder: ${e.message}", e)
            false
        }
    }

    /**
     * The check ignores case, so "JPG" matches; a null extension never matches.
     */
    internal fun isImageFile(extension: String?): Boolean {
        val imageExtensions = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        return extension?.lowercase() in imageExtensions
    }

    /**
     * Like isImageFile, the extension list is rebuilt on every call and compared
     * case-insensitively.
     */
    internal fun isVideoFile(extension: String?): Boolean {
        val videoExtensions = listOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "3gp", "m4v")
        return extension?.lowercase() in videoExtensions
    }
}
