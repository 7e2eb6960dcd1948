/*
 * Pairs a folder's name with the list of files it holds.
 */
package com.mellatix.displaypolposhtml.model

import java.io.File

data class ImageFolder(
    val folderName: String,
    val images: List<File>
)
