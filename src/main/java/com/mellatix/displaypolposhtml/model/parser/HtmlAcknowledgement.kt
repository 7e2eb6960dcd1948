/*
 * Plain data holder of eight string fields, all required and non-null, with no defaults.
 */
package com.mellatix.displaypolposhtml.model.parser

data class HtmlAcknowledgement(
    val ack: String,
    val action: String,
    val req_id: String,
    val status: String,
    val message: String,
    val merchantName: String,
    val pos_name: String,
    val serialNumber: String
)
