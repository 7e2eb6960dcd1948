/*
 * onCreate drops the title, sets the bound layout as content over a see-through window background,
 * then fills the fields, wires the buttons and sets which button is enabled. Connect checks the
 * port, then saves the port and the checkbox and hands the IP and port to the caller. Disconnect
 * runs its callback and closes; cancel just closes.
 */
package com.mellatix.displaypolposhtml.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Toast
import com.mellatix.displaypolposhtml.databinding.DialogSocketSettingBinding
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.Apputils

/**
 * Dialog that saves the POS socket server's port and the auto-connect switch, and starts or stops
 * the server through the callbacks. The buttons follow isConnected as given when it was opened.
 */
class SocketSettingDialog(
    context: Context,
    private val onConnectCallback: (ip: String, port: String) -> Unit,
    private val onDisconnectCallback: () -> Unit,
    private val isConnected: Boolean
) : Dialog(context) {

    /**
     * Set first in onCreate; the three helpers read it, so calling any of them earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: DialogSocketSettingBinding

    private companion object {
        const val TAG = "SocketSettingDialog"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = DialogSocketSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set transparent background
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        loadSavedSettings()
        setupListeners()
        updateButtons()
    }

    private fun loadSavedSettings() {
        // A port that was never saved reads back as an empty string, and the checkbox as
        // unchecked.
        binding.etServerPort.setText(PrefManager.getString(context, "pref_server_port"))
        binding.checkAutoConnect.isChecked = PrefManager.getBoolean(context, "pref_auto_connect")
    }

    private fun setupListeners() {
        binding.btnConnect.setOnClickListener {
            // The trimmed text is both checked and stored, e.g. " 8080 " becomes "8080"; safeInt
            // turns "abc" into 0 and "-1" into -1, and both are refused below.
            val port = binding.etServerPort.text.toString().trim()
            // Empty, non-numeric and zero ports are refused and nothing is saved.
            if (Apputils.safeInt(port) <= 0) {
                Toast.makeText(context, "Please enter a valid port", Toast.LENGTH_SHORT).show()
                binding.etServerPort.requestFocus()
                return@setOnClickListener
            }

            PrefManager.saveString(context, "pref_server_port", port)
            // The checkbox is saved only here, so toggling it and then cancelling keeps the stored
            // value.
            PrefManager.saveBoolean(context, "pref_auto_connect", binding.checkAutoConnect.isChecked)
            Apputils.logDebug(TAG, "Socket settings saved, port: $port")

            // The IP is read fresh and passed on but never stored, so it is not filled in next
            // time.
            onConnectCallback(binding.etServerIp.text.toString().trim(), port)
            dismiss()
        }

        binding.btnDisconnect.setOnClickListener {
            onDisconnectCallback()
            dismiss()
        }

        binding.btnCancel.setOnClickListener {
            dismiss()
        }
    }

    private fun updateButtons() {
        binding.btnConnect.isEnabled = !isConnected
        binding.btnConnect.alpha = if (isConnected) 0.5f else 1f
        binding.btnDisconnect.isEnabled = isConnected
        binding.btnDisconnect.alpha = if (isConnected) 1f else 0.5f
    }
}
