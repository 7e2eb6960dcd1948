/*
 * Robolectric checks of MainActivity's hidden menu and its PIN-guarded lock. The menu test sends a
 * real touch into the WebView and checks visibility between idle steps. The lock test walks
 * through refusal without admin, locking, a rejected PIN and an unlock reached through back.
 * Unlocking must clear the static kiosk flag, and @After clears it anyway for the tests that
 * follow.
 */
package com.mellatix.displaypolposhtml

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.mellatix.displaypolposhtml.activity.MainActivity
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityKioskTest {

    @After
    fun clearKiosk() {
        MainActivity.KIOSK_MODE_ACTIVE = false
    }

    /**
     * Always acts on the most recently shown dialog, which is the PIN dialog opened just before.
     */
    private fun enterPin(pin: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etPin).setText(pin)
        dialog.findViewById<Button>(R.id.btnOk).performClick()
    }

    @Test
    fun aTouchShowsTheMenuAndItHidesAfterThreeSeconds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = activity.findViewById<View>(R.id.menuContainer)
        assertEquals(View.GONE, menu.visibility)

        val now = SystemClock.uptimeMillis()
        activity.findViewById<WebView>(R.id.webView)
            .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(500)
        assertEquals(View.VISIBLE, menu.visibility)

        idle(3000)
        // After idle(500) the menu shows, and after a further idle(3000) it is gone again.
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun lockNeedsAdminAndUnlockNeedsTheRightPin() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.btnLockScreen).performClick()
        // Without admin, the click only shows a toast and lock task stays off.
        assertEquals("Device Admin not active", ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(activity).isLockTask)

        grantAdmin()
        activity.findViewById<View>(R.id.btnLockScreen).performClick()
        assertTrue(shadowOf(activity).isLockTask)
        // Entering kiosk mode also writes the kiosk preference.
        assertTrue(PrefManager.getKioskMode(activity))

        activity.findViewById<View>(R.id.btnExitLockScreen).performClick()
        enterPin("9999")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        // A wrong PIN leaves the dialog showing and the device still locked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shadowOf(activity).isLockTask)

        // Back in kiosk asks for the PIN too instead of leaving.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // The correct PIN on the dialog opened by back ends lock task and clears both the stored
        // preference and the static flag.
        enterPin("1234")
        assertFalse(shadowOf(activity).isLockTask)
        assertFalse(PrefManager.getKioskMode(activity))
        assertFalse(MainActivity.KIOSK_MODE_ACTIVE)
    }
}
