package com.mellatix.displaypolposhtml.model

/**
 * What android.os.Build says about the device; logged and sent in the login frames.
 */
data class DeviceInfoModel(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdkInt: Int
)
