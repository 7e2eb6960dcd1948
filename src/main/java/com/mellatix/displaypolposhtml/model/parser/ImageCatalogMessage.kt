package com.mellatix.displaypolposhtml.model.parser

/**
 * CatalogInfo may be null and defaults to null, so readers must handle its absence.
 */
data class ImageCatalogMessage(
    val Action: String = "",
    val ReqId: String = "",
    val CatalogInfo: CatalogInfo? = null
)
