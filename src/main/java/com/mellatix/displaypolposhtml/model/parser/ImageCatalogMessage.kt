/*
 * Pairs Action and ReqId with an optional CatalogInfo, which defaults to null when not supplied.
 */
package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

data class ImageCatalogMessage(
    @SerializedName("Action") val action: String = "",
    @SerializedName("ReqId") val reqId: String = "",
    @SerializedName("CatalogInfo") val catalogInfo: CatalogInfo? = null
)
