/*
 * Robolectric checks of DeviceAdminActivity with and without the kiosk admin component active.
 * Without it, the screen keeps Disable greyed out, refuses the move to MainActivity with a toast
 * and asks the system, for a result, to add the admin. With it, the screen lists capabilities,
 * forwards to MainActivity exactly once and shows a disable at once.
 */
package com.mellatix.displaypolposhtml

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import com.mellatix.displaypolposhtml.activity.DeviceAdminActivity
import com.mellatix.displaypolposhtml.activity.MainActivity
import com.mellatix.displaypolposhtml.utils.KioskDeviceAdminReceiver
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceAdminActivityTest {

    /**
     * Reads a TextView as a String so that contains and assertEquals compare plain text.
     */
    private fun text(activity: DeviceAdminActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun withoutAdminTheScreenSaysSoAndEnableAsksTheSystem() {
        val activity = Robolectric.buildActivity(DeviceAdminActivity::class.java).setup().get()

        assertTrue(text(activity, R.id.tvStatus).contains("Not Enabled"))
        assertEquals("Enable Device Admin to see capabilities", text(activity, R.id.tvCapabilities))
        assertTrue(activity.findViewById<Button>(R.id.btnEnableAdmin).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.btnDisableAdmin).isEnabled)

        activity.findViewById<Button>(R.id.btnGoToKiosk).performClick()
        assertEquals("Please enable Device Admin first", ShadowToast.getTextOfLatestToast())
        // nextStartedActivity pops the next started intent, so null proves the refused button
        // started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.findViewById<Button>(R.id.btnEnableAdmin).performClick()
        // The enable request goes through startActivityForResult, so it is read from this queue
        // along with its request code.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        assertEquals(DeviceAdminActivity.REQUEST_CODE_ENABLE_ADMIN, request.requestCode)
        assertEquals(
            ComponentName(activity, KioskDeviceAdminReceiver::class.java),
            request.intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN)
        )
    }

    @Test
    fun withAdminItForwardsToMainAndDisableRemovesIt() {
        // Granted before the activity is built, so its first status check already finds the admin
        // active.
        grantAdmin()
        val controller = Robolectric.buildActivity(DeviceAdminActivity::class.java).setup()
        val activity = controller.get()

        assertTrue(text(activity, R.id.tvStatus).contains("Enabled ✓"))
        assertTrue(text(activity, R.id.tvCapabilities).contains("Screen Lock Task Mode"))
        // Reading the forward also removes it from the queue, which is what makes the later null
        // check meaningful.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Forwarded once: neither the start's onResume nor a return from MainActivity does it again.
        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.findViewById<Button>(R.id.btnDisableAdmin).performClick()
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
        // The click must really remove the admin from DevicePolicyManager, and the status text
        // must change without the activity being resumed.
        assertFalse(dpm.isAdminActive(ComponentName(activity, KioskDeviceAdminReceiver::class.java)))
        assertTrue(text(activity, R.id.tvStatus).contains("Not Enabled"))
    }
}
