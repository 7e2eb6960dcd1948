package com.mellatix.displaypolposhtml.model

/**
 * Every field is required because none has a default, unlike the parser models.
 */
data class LoginData(
    val Action :   String,
    val MerchantName:String,
    val Key:String,
    val PosName:String,
    val Msg:String,
    val SerialNo : String,
    val deviceInfo :  DeviceInfoModel
)
