package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * Read from the server's CatalogStructureName and ImageData keys.
 */
data class StructureData(
    @SerializedName("CatalogStructureName") val catalogStructureName: String = "",
    @SerializedName("ImageData") val imageData: List<ImageData> = emptyList()
)
