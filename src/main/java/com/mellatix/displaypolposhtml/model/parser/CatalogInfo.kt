/*
 * Wraps a catalog's StructureData entries, and the list defaults to empty.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

data class CatalogInfo(
    @SerializedName("StructureData") val structureData: List<StructureData> = emptyList()
)
