package com.mellatix.displaypolposhtml.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mellatix.displaypolposhtml.databinding.ImageItemBinding
import com.mellatix.displaypolposhtml.model.ImageFolder
import com.mellatix.displaypolposhtml.prefrence.PrefManager
import com.mellatix.displaypolposhtml.utils.Apputils

/**
 * Shows one horizontal media list per folder. Moving between folders is left to the listener.
 */
class FolderAdapter(
    private val context: Context,
    private val folderList: List<ImageFolder>,
    private val autoScrollListener: AutoScrollListener
) : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

    /**
     * One handler, one auto-scroll runnable and one manual-mode flag are shared by every bound
     * folder row. While the flag is set, newly bound rows do not start scrolling.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var autoScrollRunnable: Runnable? = null
    private var inactivityRunnable: Runnable? = null
    private var isManualScroll = false
    private var autoScrollDelay = 4000L // Default 4 sec
    private val INACTIVITY_DELAY = 15000L // 15 seconds

    // Notified when another folder should be shown
    interface AutoScrollListener {
        /**
         * Also used for moving backwards. It receives the already-wrapped target folder index.
         */
        fun onFolderAutoScrolledToNext(nextFolderPosition: Int)
    }

    init {
        // Load slider delay from preferences (stored in seconds)
        // The preference is stored in seconds, for example 7 gives 7000 ms. A missing value
        // gives 4 s.
        autoScrollDelay = PrefManager.getInt(context, "pref_sliding_interval", 4) * 1000L
        Apputils.logDebug(TAG, "Auto-scroll delay set to: $autoScrollDelay ms")
    }

    companion object {
        private const val TAG = "FolderAdapter"
    }

    class FolderViewHolder(val binding: ImageItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val binding = ImageItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return FolderViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val folder = folderList[position]
        Apputils.logDebug(TAG, "Binding folder: ${folder.folderName}, Media count: ${folder.images.size}")

        val adapter = MediaAdapter(context, folder.images)
        holder.binding.imageRecyclerView.layoutManager =
            LinearLayoutManager(holder.binding.imageRecyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.binding.imageRecyclerView.adapter = adapter

        // Start auto-scroll
        if (!isManualScroll) {
            startAutoScroll(holder.binding.imageRecyclerView, folder.images.size, position)
        }

        // Handle touch events to detect manual scroll
        holder.binding.imageRecyclerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                stopAutoScroll()
                isManualScroll = true
                resetInactivityTimer(holder.binding.imageRecyclerView, folder.images.size, position)
            }
            // Returning false lets the RecyclerView still handle the touch, so dragging keeps
            // working.
            false
        }

        // Left arrow button - scroll manually
        holder.binding.imgLeft.setOnClickListener {
            stopAutoScroll()
            isManualScroll = true
            val layoutManager = holder.binding.imageRecyclerView.layoutManager as? LinearLayoutManager
            val currentPosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
            
            // Here itemCount is the folder count from getItemCount, so folder 0 wraps to the last
            // folder.
            if (currentPosition > 0) {
                // Move to previous item in current folder
                layoutManager?.scrollToPosition(currentPosition - 1)
            } else {
                // At the beginning of current folder, move to previous folder
                if (position > 0) {
                    autoScrollListener.onFolderAutoScrolledToNext(position - 1)
                } else {
                    // Wrap around to last folder
                    autoScrollListener.onFolderAutoScrolledToNext(itemCount - 1)
                }
            }
            resetInactivityTimer(holder.binding.imageRecyclerView, folder.images.size, position)
        }

        // Right arrow button - scroll manually
        holder.binding.imgRight.setOnClickListener {
            stopAutoScroll()
            isManualScroll = true
            val layoutManager = holder.binding.imageRecyclerView.layoutManager as? LinearLayoutManager
            val currentPosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
            // Shadows the adapter's itemCount with this folder's media count. The left-arrow
            // handler uses the folder count instead.
            val itemCount = folder.images.size
            
            // For an empty folder this is 0 < -1 or -1 < -1, both false, so the tap goes straight
            // to the next folder.
            if (currentPosition < itemCount - 1) {
                // Move to next item in current folder
                layoutManager?.scrollToPosition(currentPosition + 1)
            } else {
                // At the end of current folder, move to next folder
                if (position < folderList.size - 1) {
                    autoScrollListener.onFolderAutoScrolledToNext(position + 1)
                } else {
                    // Wrap around to first folder
                    autoScrollListener.onFolderAutoScrolledToNext(0)
                }
            }
            resetInactivityTimer(holder.binding.imageRecyclerView, folder.images.size, position)
        }
    }

    override fun getItemCount(): Int = folderList.size

    /**
     * Start auto-scrolling images in the RecyclerView
     */
    fun startAutoScroll(recyclerView: RecyclerView, itemCount: Int, folderPosition: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        
        Apputils.logDebug(TAG, "Starting auto-scroll for folder position: $folderPosition")
        // Only the newest row scrolls; a runnable from an earlier or rebound row is dropped.
        autoScrollRunnable?.let { handler.removeCallbacks(it) }

        autoScrollRunnable = object : Runnable {
            var currentPosition = 0

            override fun run() {
                // The runnable stops rescheduling once manual mode is set. An empty folder never
                // advances to another folder.
                if (!isManualScroll && itemCount > 0) {
                    // Reads the real visible item on every tick, so a manual swipe is picked up.
                    // An empty list gives RecyclerView.NO_POSITION (-1), so the increment lands on
                    // 0.
                    currentPosition = layoutManager.findFirstVisibleItemPosition()
                    currentPosition++
                    
                    if (currentPosition >= itemCount) {
                        // Past the last item, the runnable hands off to the listener and does not
                        // post itself again. Auto-scroll only continues when startAutoScroll is
                        // called again.
                        currentPosition = 0
                        // Move to next folder when current folder finishes
                        if (folderPosition < folderList.size - 1) {
                            autoScrollListener.onFolderAutoScrolledToNext(folderPosition + 1)
                        } else {
                            // Last folder, wrap back to first
                            autoScrollListener.onFolderAutoScrolledToNext(0)
                        }
                    } else {
                        recyclerView.scrollToPosition(currentPosition)
                        handler.postDelayed(this, autoScrollDelay)
                    }
                }
            }
        }

        // The first step happens after one full delay, not immediately.
        handler.postDelayed(autoScrollRunnable!!, autoScrollDelay)
    }

    /**
     * Stop auto-scrolling
     */
    fun stopAutoScroll() {
        Apputils.logDebug(TAG, "Stopping auto-scroll")
        autoScrollRunnable?.let {
            handler.removeCallbacks(it)
        }
        autoScrollRunnable = null
    }

    /**
     * Reset inactivity timer - resumes auto-scroll after INACTIVITY_DELAY
     */
    private fun resetInactivityTimer(recyclerView: RecyclerView, itemCount: Int, folderPosition: Int) {
        Apputils.logDebug(TAG, "Resetting inactivity timer")
        inactivityRunnable?.let {
            handler.removeCallbacks(it)
        }

        inactivityRunnable = Runnable {
            Apputils.logDebug(TAG, "Inactivity timeout - resuming auto-scroll")
            // Cleared before starting, because run() does nothing while the flag is set.
            isManualScroll = false
            startAutoScroll(recyclerView, itemCount, folderPosition)
        }

        // Each tap cancels the pending resume, so auto-scroll restarts 15 s after the last
        // interaction.
        handler.postDelayed(inactivityRunnable!!, INACTIVITY_DELAY)
    }
}
