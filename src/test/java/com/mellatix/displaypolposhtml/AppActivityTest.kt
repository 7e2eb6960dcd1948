/*
 * Robolectric checks of the two ways out of AppActivity. KIOSK_MODE_ACTIVE is a static flag shared
 * across tests, so the @After reset keeps one test's kiosk state from leaking into the next.
 */
package com.mellatix.displaypolposhtml

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mellatix.displaypolposhtml.activity.AppActivity
import com.mellatix.displaypolposhtml.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {

    @After
    fun clearKiosk() {
        MainActivity.KIOSK_MODE_ACTIVE = false
    }

    @Test
    fun inKioskBackAsksForThePinThenStopsLockTaskAndFinishes() {
        // Set before the activity is built, so its setup already sees kiosk mode on and starts
        // lock task.
        MainActivity.KIOSK_MODE_ACTIVE = true
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.tvKioskStatus).text.contains("Active"))
        assertTrue(shadowOf(activity).isLockTask)

        activity.onBackPressed()
        // Back does not finish in kiosk mode; it opens the PIN dialog, which is fetched next as
        // the latest one shown.
        assertFalse(activity.isFinishing)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etPin).setText("1234")
        dialog.findViewById<Button>(R.id.btnOk).performClick()

        assertFalse(shadowOf(activity).isLockTask)
        assertFalse(MainActivity.KIOSK_MODE_ACTIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun outsideKioskExitJustFinishes() {
        // The flag stays false, so there is no lock task and no PIN dialog: the exit button
        // finishes directly.
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.tvKioskStatus).text.contains("Not Active"))

        activity.findViewById<Button>(R.id.btnExitKiosk).performClick()
        assertTrue(activity.isFinishing)
    }
}
