/*
 * Checks the media slideshow that takes over from the welcome page. mediaFolders writes four
 * folders into filesDir and saves a 2 s sliding interval. startSlideshow sends the welcome event,
 * checks that the WebView is still showing at 9 s and gone at 10.1 s, then returns the folder
 * list. All timing is looper time, so each assertion depends on the total of the idle calls before
 * it.
 */
package com.mellatix.displaypolposhtml

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellatix.displaypolposhtml.activity.MainActivity
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlideshowTest {

    @Before
    fun mediaFolders() {
        for ((folder, files) in mapOf(
            "ads" to listOf("1.png", "2.jpg"),
            "promo" to listOf("clip.mp4", "3.png"),
            "bill" to listOf("4.png"),
            "notes" to listOf("readme.txt")
        )) {
            File(app.filesDir, folder).mkdirs()
            // Every file gets the same three bytes; the assertions depend only on names and
            // folders.
            files.forEach { File(app.filesDir, "$folder/$it").writeBytes(byteArrayOf(1, 2, 3)) }
        }
        // Sets the 2 s interval that image steps follow.
        PrefManager.saveInt(app, "pref_sliding_interval", 2)
    }

    private fun startSlideshow(activity: MainActivity): RecyclerView {
        activity.onEventReceived("DisplayWelcomeMessage", "")
        idle(9000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webView).visibility)
        idle(1100)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webView).visibility)
        return activity.findViewById<RecyclerView>(R.id.folderRecyclerView)
    }

    private fun firstVisible(recyclerView: RecyclerView) =
        (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    @Test
    fun afterWelcomeTheMediaFoldersSlideByTheSavedInterval() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val folders = startSlideshow(activity)

        assertEquals(View.VISIBLE, folders.visibility)
        // The template folder "bill" and "notes", which has no media, are left out.
        assertEquals(2, folders.adapter!!.itemCount)
        // The first row holds two media files.
        val images = folders.layoutManager!!.findViewByPosition(0)!!
            .findViewById<RecyclerView>(R.id.imageRecyclerView)
        assertEquals(2, images.adapter!!.itemCount)

        // One runnable steps the images: the first step comes one interval after the folder
        // is scrolled to, 4 s in, and not also 2 s in from the row's binding.
        idle(3500)
        // At 3.5 s past the slideshow's start no step has happened yet; at 4.5 s one has.
        assertEquals(0, firstVisible(images))
        idle(1000)
        assertEquals(1, firstVisible(images))
    }

    @Test
    fun arrowsMoveBetweenFoldersAndALongPressOrAnEventLeavesTheSlideshow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val folders = startSlideshow(activity)

        // The down arrow scrolls to the next folder and the up arrow scrolls back.
        activity.findViewById<View>(R.id.img_down).performClick()
        idle(1000)
        assertEquals(1, firstVisible(folders))
        activity.findViewById<View>(R.id.img_up).performClick()
        idle(1000)
        assertEquals(0, firstVisible(folders))

        // A long press on the up arrow brings the WebView back and hides the folders.
        activity.findViewById<View>(R.id.img_up).performLongClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webView).visibility)
        assertEquals(View.GONE, folders.visibility)

        startSlideshow(activity)
        // Any POS event also leaves the slideshow for its page.
        activity.onEventReceived("DisplayTotal", "{\"grandtotal\":\"3\"}")
        idle(100)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webView).visibility)
        assertEquals(View.GONE, folders.visibility)

        // A page shown within the welcome page's 10 s keeps the slideshow from covering it.
        activity.onEventReceived("DisplayWelcomeMessage", "")
        idle(5000)
        activity.onEventReceived("DisplayTotal", "{\"grandtotal\":\"4\"}")
        // DisplayTotal came 5 s into the welcome page, and the total is now 11 s; the total page
        // stays up past the 10 s mark.
        idle(6000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webView).visibility)
        assertEquals(View.GONE, folders.visibility)
    }
}
