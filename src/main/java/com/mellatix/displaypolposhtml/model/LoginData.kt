/*
 * Holds a login request whose fields Gson maps to capitalized JSON keys, with a DeviceInfoModel
 * nested under deviceInfo.
 */
package com.mellatix.displaypolposhtml.model

import com.google.gson.annotations.SerializedName

/**
 * No field has a default, and pcName goes to the Msg key.
 */
data class LoginData(
    @SerializedName("Action") val action :   String,
    @SerializedName("MerchantName") val merchantName:String,
    @SerializedName("Key") val apiKey:String,
    @SerializedName("PosName") val posName:String,
    @SerializedName("Msg") val pcName:String,
    @SerializedName("SerialNo") val serialNumber : String,
    @SerializedName("deviceInfo") val deviceInfo :  DeviceInfoModel
)
