package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * position is nullable and defaults to null, while the strings default to empty.
 */
data class ImageData(
    @SerializedName("FileName") val fileName: String = "",
    @SerializedName("FilePath") val filePath: String = "",
    @SerializedName("Position") val position: Int? = null
)
