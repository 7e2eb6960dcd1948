package com.mellatix.displaypolposhtml.model.parser

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so it can be built without arguments, with isResponse false.
 */
data class HtmlDocumentMessage(
    @SerializedName("Action") val action: String = "",
    @SerializedName("IsResponse") val isResponse: Boolean = false,
    @SerializedName("Msg") val msg: String = "",
    @SerializedName("HtmlDocs") val htmlDocs: List<HtmlDoc> = emptyList(),
    @SerializedName("ReqId") val reqId: String = ""
)
