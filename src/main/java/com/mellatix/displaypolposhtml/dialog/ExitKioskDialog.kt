package com.mellatix.displaypolposhtml.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.mellatix.displaypolposhtml.R

/**
 * Guards leaving kiosk mode with a PIN. onConfirm runs only after the right PIN, once the dialog
 * is closed; a wrong or empty PIN keeps the dialog open.
 */
class ExitKioskDialog(
    context: Context,
    private val onConfirm: () -> Unit
) : Dialog(context) {

    private companion object {
        const val EXIT_PIN = "1234"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_exit_kiosk)

        val etPin = findViewById<EditText>(R.id.etPin)
        findViewById<Button>(R.id.btnOk).setOnClickListener {
            val pin = etPin.text.toString().trim()
            when {
                pin.isEmpty() -> Toast.makeText(context, "Please enter PIN", Toast.LENGTH_SHORT).show()
                pin != EXIT_PIN -> Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                else -> {
                    dismiss()
                    onConfirm()
                }
            }
        }
        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
    }
}
