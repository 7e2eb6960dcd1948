package com.mellatix.displaypolposhtml.utils

import android.app.admin.DeviceAdminReceiver

/**
 * The device-admin component that the three screens check and that lock task runs under.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
