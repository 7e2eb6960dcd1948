package com.mellatix.displaypolposhtml.model.parser

/**
 * An empty list is the default, so a no-argument instance holds no structures.
 */
data class CatalogInfo(
    val StructureData: List<StructureData> = emptyList()
)
