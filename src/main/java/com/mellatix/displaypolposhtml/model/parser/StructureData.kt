package com.mellatix.displaypolposhtml.model.parser

/**
 * The ImageData property shares its element type's name, and the type reference still names the
 * class.
 */
data class StructureData(
    val CatalogStructureName: String = "",
    val ImageData: List<ImageData> = emptyList()
)
