/*
 * Shows a list of media files in a horizontal-scroll-ready RecyclerView, choosing a video row or
 * an image row from each file's extension. Image rows decode the whole file into a bitmap and
 * stretch the view to the display size in pixels. Video rows only store their file at bind time;
 * playback begins once the TextureView's surface is available, in a muted, looping MediaPlayer
 * that starts after asynchronous preparation. The player and its Surface are freed when the
 * surface is destroyed or the row is recycled, so each video row holds at most one player.
 */
package com.mellatix.displaypolposhtml.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.mellatix.displaypolposhtml.databinding.ItemImageBinding
import com.mellatix.displaypolposhtml.databinding.ItemVideoBinding
import com.mellatix.displaypolposhtml.utils.Apputils
import java.io.File

class MediaAdapter(
    private val context: Context,
    private val mediaFiles: List<File>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_IMAGE = 0
        private const val VIEW_TYPE_VIDEO = 1
        private const val TAG = "MediaAdapter"
    }

    /**
     * Display size in pixels, read once when the adapter is built and applied to every image row
     * it binds.
     */
    private val screenWidth: Int
    private val screenHeight: Int

    init {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
    }

    override fun getItemViewType(position: Int): Int {
        val file = mediaFiles[position]
        // Matching is by lowercased suffix only, so "CLIP.MP4" counts as video, while any file
        // without one of the listed suffixes, for example "clip.mpeg", is shown as an image.
        val fileName = file.name.lowercase()
        return if (fileName.endsWith(".mp4") || fileName.endsWith(".avi") || 
                   fileName.endsWith(".mkv") || fileName.endsWith(".mov") ||
                   fileName.endsWith(".wmv") || fileName.endsWith(".flv") ||
                   fileName.endsWith(".webm") || fileName.endsWith(".3gp") ||
                   fileName.endsWith(".m4v")) {
            VIEW_TYPE_VIDEO
        } else {
            VIEW_TYPE_IMAGE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_VIDEO) {
            val binding = ItemVideoBinding.inflate(LayoutInflater.from(context), parent, false)
            VideoViewHolder(binding)
        } else {
            val binding = ItemImageBinding.inflate(LayoutInflater.from(context), parent, false)
            ImageViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mediaFile = mediaFiles[position]
        when (holder) {
            is VideoViewHolder -> holder.bind(mediaFile)
            is ImageViewHolder -> holder.bind(mediaFile)
        }
    }

    override fun getItemCount(): Int = mediaFiles.size

    /**
     * Freeing the player here stops a reused holder from still playing the file of its previous
     * position.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is VideoViewHolder) {
            holder.releaseMediaPlayer()
        }
    }

    /**
     * ViewHolder for images
     */
    inner class ImageViewHolder(private val binding: ItemImageBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(imageFile: File) {
            // BitmapFactory.decodeFile returns null for a file it cannot decode, so such a row
            // ends up with no image.
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            // With a zero width or height from the display metrics, the layout's own size is kept.
            if (screenWidth > 0 && screenHeight > 0) {
                binding.imageView.layoutParams.apply {
                    width = screenWidth
                    height = screenHeight
                }
                binding.imageView.requestLayout()
            }
            binding.imageView.setImageBitmap(bitmap)
        }
    }

    /**
     * ViewHolder for videos
     */
    inner class VideoViewHolder(private val binding: ItemVideoBinding) : RecyclerView.ViewHolder(binding.root),
        TextureView.SurfaceTextureListener {

        private var mediaPlayer: MediaPlayer? = null
        private var videoSurface: Surface? = null

        init {
            binding.textureView.surfaceTextureListener = this
        }

        fun bind(videoFile: File) {
            // The file rides on the view's tag because the surface may only become available after
            // binding; onSurfaceTextureAvailable reads it back from there.
            binding.textureView.tag = videoFile
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // A surface that appears before any bind has no file to play, so nothing starts.
            val videoFile = binding.textureView.tag as? File ?: return
            try {
                // A player left from an earlier callback is freed first, so a second availability
                // does not leave two players on one row.
                releaseMediaPlayer()
                mediaPlayer = MediaPlayer()
                mediaPlayer?.apply {
                    setDataSource(videoFile.absolutePath)
                    videoSurface = Surface(surface)
                    setSurface(videoSurface)
                    isLooping = true
                    setVolume(0f, 0f) // Mute video
                    // Preparation runs in the background; playback starts only from the prepared
                    // listener below.
                    prepareAsync()
                    setOnPreparedListener {
                        start()
                        Apputils.logDebug(TAG, "Video started: ${videoFile.name}")
                    }
                    setOnErrorListener { _, what, extra ->
                        Apputils.logError(TAG, "MediaPlayer error: what=$what, extra=$extra")
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to report completion.
                        true
                    }
                }
            } catch (e: Exception) {
                // Any failure while setting up frees the partly built player and Surface.
                Apputils.logError(TAG, "Error playing video: ${videoFile.name}", e)
                releaseMediaPlayer()
            }
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            // No action needed
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            releaseMediaPlayer()
            // Returning true lets the TextureView release the SurfaceTexture itself, after the
            // player stopped drawing to it.
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            // No action needed
        }

        /**
         * Release media player resources and the surface it drew on
         */
        fun releaseMediaPlayer() {
            mediaPlayer?.let {
                // Stopping only applies while playing; release runs either way.
                if (it.isPlaying) {
                    it.stop()
                }
                it.release()
            }
            mediaPlayer = null
            videoSurface?.release()
            videoSurface = null
        }
    }
}
