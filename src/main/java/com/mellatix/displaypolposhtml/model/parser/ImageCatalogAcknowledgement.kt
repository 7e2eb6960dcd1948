/*
 * Eight required string fields with no defaults, so each must be given when the object is built.
 */
package com.mellatix.displaypolposhtml.model.parser

data class ImageCatalogAcknowledgement(
    val type: String,
    val action: String,
    val reqId: String,
    val status: String,
    val message: String,
    val merchantName: String,
    val posName: String,
    val serialNumber: String
)
