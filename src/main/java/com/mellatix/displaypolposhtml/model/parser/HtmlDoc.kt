package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * One template to download: its name and the URL it is served from.
 */
data class HtmlDoc(
    @SerializedName("Name") val name: String = "",
    @SerializedName("Path") val path: String = ""
)
