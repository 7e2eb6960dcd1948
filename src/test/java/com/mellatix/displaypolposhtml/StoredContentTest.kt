/*
 * Runs both parsers against ManagementServer's HTTP port, then checks the filesDir helpers that
 * list, resolve and delete what they wrote. Each parser call passes one ack string to its
 * callback; idleUntil waits on the ack count because the downloads finish later. The server is
 * ended before the checks, so they see only files on disk. The test also tries names such as "..",
 * "../files" and "" against the helpers.
 */
package com.mellatix.displaypolposhtml

import com.mellatix.displaypolposhtml.parser.HtmlActionParser
import com.mellatix.displaypolposhtml.parser.ImageCatalogParser
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ManagementServer

@RunWith(RobolectricTestRunner::class)
class StoredContentTest {

    @Test
    fun listingAndDeleteCallsSeeWhatASyncWroteAndRefuseNamesOutsideFilesDir() {
        val content = Files.createTempDirectory("content").toFile()
        File(content, "promo").mkdirs()
        File(content, "promo/1.png").writeText("image")
        File(content, "promo/clip.mp4").writeText("video")
        // The name has a space, so its URL below uses %20.
        File(content, "Bill Total.html").writeText("<p><jsonvalue></p>")
        val server = ManagementServer(0, 0, "secret", content)
        server.begin()
        val base = "http://localhost:${server.httpPort()}"
        val acks = mutableListOf<String>()
        try {
            // An "old" folder made before the sync; it is missing from the folder set afterwards
            // because the replacing call removes it.
            File(app.filesDir, "old").mkdirs()
            ImageCatalogParser.handleImageCatalogReplacingAll(
                app, """{"Action":"catalog","ReqId":"r1","CatalogInfo":{"StructureData":[
                    {"CatalogStructureName":"promo","ImageData":[
                        {"FileName":"1.png","FilePath":"$base/promo/1.png"},
                        {"FileName":"clip.mp4","FilePath":"$base/promo/clip.mp4"}]}]}}"""
            ) { acks.add(it) }
            idleUntil("the catalog") { acks.size == 1 }
            // This call keeps existing folders, so promo survives.
            HtmlActionParser.handleHtmlDocumentWithoutClearing(
                app, """{"Action":"htmldoc","ReqId":"r2","HtmlDocs":[
                    {"Name":"Bill Total","Path":"$base/Bill%20Total.html"}]}"""
            ) { acks.add(it) }
            idleUntil("the templates") { acks.size == 2 }
        } finally {
            server.end()
        }
        assertTrue(acks.all { it.contains("\"status\":\"success\"") })

        // The first variant of the catalog call clears every folder first.
        assertEquals(setOf("promo", "htmldoc"), HtmlActionParser.getSavedHtmlFolders(app).toSet())
        // "Bill Total" is stored lower-cased with an underscore.
        assertEquals(listOf("bill_total"), HtmlActionParser.getHtmlFilesInFolder(app, "htmldoc"))
        assertEquals(File(app.filesDir, "htmldoc/bill_total.html"), HtmlActionParser.getHtmlFilePath(app, "htmldoc", "Bill Total"))
        assertEquals("<p>{}</p>", HtmlActionParser.modifyHTMLContent("<p><jsonvalue></p>", "{}"))
        // getImagesInCatalog leaves out the mp4, which getMediaFilesInCatalog includes.
        assertEquals(listOf("1.png"), ImageCatalogParser.getImagesInCatalog(app, "promo").map { it.name })
        assertEquals(listOf("1.png", "clip.mp4"), ImageCatalogParser.getMediaFilesInCatalog(app, "promo").map { it.name })
        // The catalog folder listing includes htmldoc too.
        assertEquals(ImageCatalogParser.getSavedCatalogFolders(app).toSet(), setOf("promo", "htmldoc"))
        assertTrue(ImageCatalogParser.areCatalogsAvailable(app))

        // Names reaching outside a folder of filesDir, or an empty name, give null, an empty list
        // or false, and filesDir is left in place.
        assertNull(HtmlActionParser.getHtmlFilePath(app, "..", "bill_total"))
        assertEquals(emptyList<File>(), ImageCatalogParser.getMediaFilesInCatalog(app, "../files"))
        assertFalse(ImageCatalogParser.deleteCatalogFolder(app, ".."))
        assertFalse(HtmlActionParser.deleteHtmlFolder(app, ""))
        assertTrue(app.filesDir.exists())

        assertTrue(ImageCatalogParser.deleteCatalogFolder(app, "promo"))
        // Once promo is gone, areCatalogsAvailable is false even though htmldoc is still listed.
        assertFalse(ImageCatalogParser.areCatalogsAvailable(app))
        assertTrue(HtmlActionParser.deleteHtmlFolder(app, "htmldoc"))
        assertEquals(emptyList<String>(), HtmlActionParser.getSavedHtmlFolders(app))
    }
}
