package com.mellatix.displaypolposhtml.utils

import com.mellatix.displaypolposhtml.model.ImageFolder
import com.mellatix.displaypolposhtml.parser.ImageCatalogParser
import java.io.File

object MediaUtils {
    /**
     * Each folder directly under rootPath with its image and video files, both sorted by name.
     * A folder without media is left out, since the slideshow cannot advance past one.
     */
    fun loadMediaFolders(rootPath: String): List<ImageFolder> {
        val folders = File(rootPath).listFiles()?.filter { it.isDirectory } ?: return emptyList()
        return folders.sortedBy { it.name }.mapNotNull { folder ->
            val media = folder.listFiles()
                ?.filter {
                    it.isFile && (ImageCatalogParser.isImageFile(it.extension) || ImageCatalogParser.isVideoFile(it.extension))
                }
                ?.sortedBy { it.name }
                .orEmpty()
            if (media.isEmpty()) null else ImageFolder(folder.name, media)
        }
    }
}
