package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so it can be built without arguments, with IsResponse false.
 */
data class HtmlDocumentMessage(
    @SerializedName("Action") val action: String = "",
    val IsResponse: Boolean = false,
    val Msg: String = "",
    @SerializedName("HtmlDocs") val htmlDocs: List<HtmlDoc> = emptyList(),
    @SerializedName("ReqId") val reqId: String = ""
)
