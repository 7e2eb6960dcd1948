/*
 * Lets the user grant or remove this app's device admin and moves on to MainActivity once admin is
 * active. checkAdminStatus is the one place that syncs the status text, the capability list and
 * the three buttons with the admin state. It runs from onCreate, every onResume, the refresh
 * button, the result of the system's add-admin screen and right after a removal. The
 * hasForwardedToKiosk field keeps the automatic jump to MainActivity to a single time per activity
 * instance, even when several of those paths run back to back.
 */
package com.mellatix.displaypolposhtml.activity

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.mellatix.displaypolposhtml.databinding.ActivityDeviceAdminBinding
import com.mellatix.displaypolposhtml.utils.KioskDeviceAdminReceiver

class DeviceAdminActivity : Activity() {

    private lateinit var binding: ActivityDeviceAdminBinding
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName
    /**
     * Worked case: launching with admin already active runs checkAdminStatus from onCreate, which
     * forwards and sets this to true, then from onResume, which sees true and does nothing. It is
     * never reset, so removing and re-granting admin in the same instance does not forward again.
     */
    private var hasForwardedToKiosk = false

    companion object {
        /**
         * Tags the add-admin request so onActivityResult can tell its result apart from any other.
         */
        const val REQUEST_CODE_ENABLE_ADMIN = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize Device Policy Manager
        devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, KioskDeviceAdminReceiver::class.java)

        checkAdminStatus()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        binding.btnEnableAdmin.setOnClickListener {
            requestDeviceAdmin()
        }

        binding.btnDisableAdmin.setOnClickListener {
            disableDeviceAdmin()
        }

        // Reads the live admin state again on each click instead of relying on the button's
        // enabled state.
        binding.btnGoToKiosk.setOnClickListener {
            if (isAdminActive()) {
                startKioskActivity()
            } else {
                Toast.makeText(
                    this,
                    "Please enable Device Admin first",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        binding.btnCheckStatus.setOnClickListener {
            checkAdminStatus()
            Toast.makeText(
                this,
                "Status refreshed",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Syncs the text and buttons with the current admin state. The first time admin is seen
     * active, it also starts MainActivity; after that the user stays here and goes on with the
     * kiosk button. A removal that is still in progress passes false.
     */
    private fun checkAdminStatus(isAdmin: Boolean = isAdminActive()) {

        if (isAdmin) {
            binding.tvStatus.text = "Status: Device Admin Enabled ✓"
            binding.tvStatus.setTextColor(getColor(android.R.color.holo_green_dark))
            binding.btnEnableAdmin.isEnabled = false
            binding.btnDisableAdmin.isEnabled = true
            binding.btnGoToKiosk.isEnabled = true

            // Show what capabilities are available
            binding.tvCapabilities.text = buildCapabilitiesText()

            // Auto-navigate to kiosk activity once, when admin is first seen enabled
            if (!hasForwardedToKiosk) {
                hasForwardedToKiosk = true
                startKioskActivity()
            }
        } else {
            binding.tvStatus.text = "Status: Device Admin Not Enabled ✗"
            binding.tvStatus.setTextColor(getColor(android.R.color.holo_red_dark))
            binding.btnEnableAdmin.isEnabled = true
            binding.btnDisableAdmin.isEnabled = false
            binding.btnGoToKiosk.isEnabled = false

            binding.tvCapabilities.text = "Enable Device Admin to see capabilities"
        }
    }

    /**
     * The feature lines are fixed text shown whenever admin is active; only the device-owner check
     * changes which extra block is appended. If admin is not active, the result is just the
     * header.
     */
    private fun buildCapabilitiesText(): String {
        val capabilities = StringBuilder()
        capabilities.append("Available Features:\n\n")

        if (devicePolicyManager.isAdminActive(adminComponent)) {
            capabilities.append("✓ Screen Lock Task Mode\n")
            capabilities.append("✓ Prevent App Switching\n")
            capabilities.append("✓ Password Management\n")
            capabilities.append("✓ Lock Screen Control\n")
            capabilities.append("✓ Camera Disable (if needed)\n")

            if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
                capabilities.append("✓ Full Kiosk Mode (Device Owner)\n")
                capabilities.append("✓ Status Bar Control\n")
                capabilities.append("✓ System Settings Restriction\n")
            } else {
                capabilities.append("\n⚠ Limited Kiosk Mode\n")
                capabilities.append("(Not Device Owner)\n")
                capabilities.append("\nFor full features, use ADB setup")
            }
        }

        return capabilities.toString()
    }

    private fun isAdminActive(): Boolean {
        return devicePolicyManager.isAdminActive(adminComponent)
    }

    /**
     * Opens the system add-admin screen for KioskDeviceAdminReceiver with the explanation text;
     * the user's answer comes back in onActivityResult under REQUEST_CODE_ENABLE_ADMIN. When admin
     * is already active, it only shows a toast.
     */
    private fun requestDeviceAdmin() {
        if (isAdminActive()) {
            Toast.makeText(this, "Device Admin already enabled", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
        intent.putExtra(
            DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            "This app requires Device Administrator permission to enable Kiosk Mode features.\n\n" +
            "Permissions needed:\n" +
            "• Lock the screen in app\n" +
            "• Prevent switching to other apps\n" +
            "• Manage screen wake/sleep\n" +
            "• Control device lock features\n\n" +
            "You can disable this anytime from Settings."
        )

        // If the system screen cannot be started, the error is shown as a toast and the status is
        // left unchanged.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Error: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun disableDeviceAdmin() {
        if (!isAdminActive()) {
            Toast.makeText(this, "Device Admin is not enabled", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            devicePolicyManager.removeActiveAdmin(adminComponent)
            Toast.makeText(this, "Device Admin Disabled", Toast.LENGTH_SHORT).show()
            // Refreshing right away makes the buttons follow the removal without waiting for a
            // resume. The removal is asynchronous, so admin may still read active here.
            checkAdminStatus(isAdmin = false)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Error disabling admin: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Starts MainActivity without finishing this activity.
     */
    private fun startKioskActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both outcomes re-read the live state instead of trusting resultCode, so the text matches
        // what the system holds; on the first success this also triggers the forward to
        // MainActivity. onResume, which runs after this, calls checkAdminStatus again, and
        // hasForwardedToKiosk stops a second launch.
        if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(
                    this,
                    "Device Admin Enabled Successfully!",
                    Toast.LENGTH_LONG
                ).show()
                checkAdminStatus()
            } else {
                Toast.makeText(
                    this,
                    "Device Admin activation was cancelled",
                    Toast.LENGTH_SHORT
                ).show()
                checkAdminStatus()
            }
        }
    }

    /**
     * Picks up changes made outside this screen, for example admin removed in system settings.
     */
    override fun onResume() {
        super.onResume()
        checkAdminStatus()
    }
}
