package com.mellatix.displaypolposhtml.model.parser

/**
 * Position is nullable and defaults to null, while the strings default to empty.
 */
data class ImageData(
    val FileName: String = "",
    val FilePath: String = "",
    val Position: Int? = null
)
