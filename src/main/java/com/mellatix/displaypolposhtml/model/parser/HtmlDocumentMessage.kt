package com.mellatix.displaypolposhtml.model.parser

/**
 * Every field has a default, so it can be built without arguments, with IsResponse false.
 */
data class HtmlDocumentMessage(
    val Action: String = "",
    val IsResponse: Boolean = false,
    val Msg: String = "",
    val HtmlDocs: List<HtmlDoc> = emptyList(),
    val ReqId: String = ""
)
