/*
 * Shows a full-screen content screen whose labels and exit path depend on the shared
 * MainActivity.KIOSK_MODE_ACTIVE flag. On creation and on every resume it hides the system bars.
 * While the flag is set, it also re-enters lock task mode if the device is not already in it. The
 * back key and the exit button both go through ExitKioskDialog when the flag is set, and only that
 * dialog's callback runs stopKioskAndExit, which stops lock task, clears the flag and closes the
 * screen. When the flag is clear, both simply finish.
 */
package com.mellatix.displaypolposhtml.activity

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.mellatix.displaypolposhtml.databinding.ActivityAppBinding
import com.mellatix.displaypolposhtml.dialog.ExitKioskDialog
import com.mellatix.displaypolposhtml.utils.KioskDeviceAdminReceiver

class AppActivity : Activity() {

    private lateinit var binding: ActivityAppBinding
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var adminComponent: ComponentName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize Device Policy Manager
        devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, KioskDeviceAdminReceiver::class.java)

        // Hide system UI
        hideSystemUI()

        // If kiosk mode is active, ensure lock task mode
        if (MainActivity.KIOSK_MODE_ACTIVE) {
            ensureLockTask()
        }

        setupUI()
        setupClickListeners()
    }

    /**
     * Starts lock task only when the system reports no lock task at all, so repeated resumes do
     * not call it again; any exception is swallowed and the screen stays as it is.
     */
    private fun ensureLockTask() {
        try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                startLockTask()
            }
        } catch (e: Exception) {
            // Silent fail if not allowed
        }
    }

    /**
     * Runs only from onCreate, so the labels show the flag as it was at creation; a later change
     * to the flag appears only after the activity is recreated.
     */
    private fun setupUI() {
        // Show kiosk status
        if (MainActivity.KIOSK_MODE_ACTIVE) {
            binding.tvKioskStatus.text = "🔒 Kiosk Mode: Active"
            binding.tvKioskStatus.setTextColor(getColor(android.R.color.holo_green_dark))
            binding.tvMessage.text = "You are in Kiosk Mode. This is your main application screen."
        } else {
            binding.tvKioskStatus.text = "🔓 Kiosk Mode: Not Active"
            binding.tvKioskStatus.setTextColor(getColor(android.R.color.holo_orange_dark))
            binding.tvMessage.text = "Kiosk mode is not active. Start it from the main screen."
        }
    }

    private fun setupClickListeners() {
        binding.btnBackToMain.setOnClickListener {
            finish()
        }

        binding.btnExitKiosk.setOnClickListener {
            if (MainActivity.KIOSK_MODE_ACTIVE) {
                ExitKioskDialog(this) {
                    stopKioskAndExit()
                }.show()
            } else {
                finish()
            }
        }

        binding.btnShowToast.setOnClickListener {
            Toast.makeText(this, "This is your app content in kiosk mode!", Toast.LENGTH_SHORT).show()
        }

        // Example action buttons
        binding.btnAction1.setOnClickListener {
            Toast.makeText(this, "Action 1 executed", Toast.LENGTH_SHORT).show()
        }

        binding.btnAction2.setOnClickListener {
            Toast.makeText(this, "Action 2 executed", Toast.LENGTH_SHORT).show()
        }

        binding.btnAction3.setOnClickListener {
            Toast.makeText(this, "Action 3 executed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The flag is cleared only after stopLockTask returns without throwing; on an exception the
     * flag stays set, the message is shown as a toast and the screen stays open.
     */
    private fun stopKioskAndExit() {
        try {
            stopLockTask()
            MainActivity.KIOSK_MODE_ACTIVE = false
            Toast.makeText(this, "Kiosk Mode Stopped", Toast.LENGTH_SHORT).show()
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reapplied from onCreate, onResume and onWindowFocusChanged because these visibility flags
     * can be cleared while the window is in the background or lacks focus; immersive sticky lets a
     * swipe show the bars briefly before they hide again.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Same branching as the exit button: with the flag set, back shows the confirmation instead of
     * finishing.
     */
    override fun onBackPressed() {
        if (MainActivity.KIOSK_MODE_ACTIVE) {
            ExitKioskDialog(this) {
                stopKioskAndExit()
            }.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        if (MainActivity.KIOSK_MODE_ACTIVE) {
            ensureLockTask()
        }
    }

    /**
     * Only on regaining focus, such as after ExitKioskDialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }
}
