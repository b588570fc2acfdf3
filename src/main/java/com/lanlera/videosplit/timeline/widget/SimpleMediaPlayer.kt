/*
 * Wraps a Media3 ExoPlayer in a ConstraintLayout with its own controls, and plays a list of
 * clipped media items as one continuous timeline. setMediaItems wraps each item in a clipping
 * source, chains them in one concatenating source, stores each item's span on the combined
 * timeline in itemIndexAndRange, and sums the spans into totalDurationMs. seekToPosition maps a
 * combined position back to an item index and an offset, then moves the seek bar and tells the
 * progress listeners. onAttachedToWindow connects the view to its hosting ComponentActivity's
 * lifecycle and back dispatcher, and onDestroy releases the player. toggleFullScreen swaps
 * constraint sets on the parent and on the view itself.
 */
package com.lanlera.videosplit.timeline.widget

import androidx.activity.ComponentActivity
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Range
import android.util.SparseArray
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.util.forEach
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.Assertions
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.extractor.DefaultExtractorsFactory
import com.lanlera.videocompress.R
import com.lanlera.videosplit.ext.dpToPx
import com.lanlera.videosplit.ext.logD
import com.lanlera.videosplit.playerui.FullScreenBackPressedCallback
import com.lanlera.videosplit.playerui.PlaybackStateHandler
import com.lanlera.videosplit.playerui.PlayerComponentListener
import com.lanlera.videosplit.playerui.PlayerControlListener
import com.lanlera.videosplit.playerui.ProgressListener
import com.lanlera.videosplit.playerui.SeekBarChangeListener
import com.lanlera.videosplit.utils.DebugUtils
import com.lanlera.videosplit.utils.TimeFormatUtils
import java.util.Collections
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The parent must be a ConstraintLayout, because parentLayout casts it. If no ComponentActivity is
 * found in the context chain, onAttachedToWindow returns before wiring any listener.
 */
@SuppressLint("UnsafeOptInUsageError")
class SimpleMediaPlayer constructor(
    context: Context,
    attributeSet: AttributeSet?,
) :
    ConstraintLayout(context, attributeSet), DefaultLifecycleObserver {

    /**
     * Assigned in init, before the lazy exoPlayer first reads it.
     */
    private val loadControl: DefaultLoadControl

    /**
     * This is lazy, so componentListener, declared below, is already set when the player is
     * first built.
     */
    private val exoPlayer: ExoPlayer by lazy {
        ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build()
            .also { it.addListener(componentListener) }
    }

    /**
     * Serves as the player listener, the click listener for switcher, surface and toggle, and the
     * layout-change listener used during rotation and full-screen changes.
     */
    private val componentListener = PlayerComponentListener(this)

    private val surfaceView: TextureView by lazy { findViewById<TextureView>(R.id.surface_view) }
    private val aspectRatioLayout: View by lazy { findViewById<View>(R.id.aspect_ratio_layout) }
    private val switcher: View by lazy { findViewById<View>(R.id.switcher) }
    private val skipToStartView: View by lazy { findViewById<View>(R.id.skip_to_start) }
    private val skipToEndView: View by lazy { findViewById<View>(R.id.skip_to_end) }
    private val toggleView: View by lazy { findViewById<View>(R.id.toggle) }
    private val startTimeText: TextView by lazy { findViewById<TextView>(R.id.start) }
    private val endTimeText: TextView by lazy { findViewById<TextView>(R.id.end) }
    private val seekBar: SeekBar by lazy { findViewById<SeekBar>(R.id.seek_bar) }

    private val progressInfoText: TextView by lazy { findViewById<TextView>(R.id.text_progress_info) }

    /**
     * This is ExoPlayer's position inside the current media item, not the combined-timeline
     * position. It is 0 when the current item can't be queried.
     */
    val currentPositionMs: Long
        get() {
            return if (exoPlayer.isCommandAvailable(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) {
                exoPlayer.currentPosition
            } else {
                0L
            }
        }

    /**
     * Starts at 1 so that updateSeekBarProgress never divides by zero before any items are set.
     * setMediaItems replaces it with the sum of the clip lengths.
     */
    var totalDurationMs: Long = 1L
        private set

    // Rotation in degrees applied to the surface view
    private var textureViewRotation = 0

    /**
     * Flipped only by toggleFullScreen. It selects which constraint sets that method applies next.
     */
    private var isFullScreen = false

    private val parentLayout: ConstraintLayout by lazy { parent as ConstraintLayout }
    /**
     * A snapshot of the parent's constraints, taken just before entering full screen and reapplied
     * on exit.
     */
    private var savedConstraintSet: ConstraintSet? = null
    /**
     * Built once, on the first entry into full screen. Building it also raises this view's
     * elevation as a side effect.
     */
    private val parentFullscreenConstraint: ConstraintSet by lazy { createElevatedConstraints(this) }
    /**
     * Both sets clone this view's constraints at the first toggle. second is applied on entering
     * full screen and first on leaving it.
     */
    private val selfConstraintSets: Pair<ConstraintSet, ConstraintSet> by lazy {
        Pair(
            ConstraintSet().apply { clone(this@SimpleMediaPlayer) },
            ConstraintSet().apply { clone(this@SimpleMediaPlayer) }
        )
    }

    /**
     * Maps each item index to its [start, end] span on the combined timeline, in milliseconds.
     */
    private val itemIndexAndRange: SparseArray<Range<Long>> by lazy { SparseArray<Range<Long>>() }

    /**
     * Assigning this directly doesn't change visibility; setSkipToStartEnd does both.
     */
    var showSkipToStartEnd: Boolean = true

    private val playbackStateController: PlaybackStateHandler =
        PlaybackStateHandler(this)

    /**
     * Enabled only while in full screen, so back presses leave full screen before they reach the
     * activity.
     */
    private val onBackPressedCallback: FullScreenBackPressedCallback by lazy {
        FullScreenBackPressedCallback(this)
    }

    /**
     * Registered on attach. It refreshes the time texts for each reported position against the
     * current total.
     */
    private val innerProgressListener: ProgressListener by lazy {
        ProgressListener { position -> updateTimeText(position, totalDurationMs) }
    }

    private val progressListeners = mutableListOf<ProgressListener>()
    var controlListener: PlayerControlListener? = null

    init {

        //配置 LoadControl
        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        // The builder checks 1024 >= 0, 32768 >= 1024 and 65536 >= 32768.
        loadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(32768, 65536, 1024, 1024)
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        //加载布局
        val typedArray =
            context.obtainStyledAttributes(attributeSet, R.styleable.SimpleMediaPlayer)
        // Defaults: the info overlay is hidden, the toggle is shown and the time text is hidden.
        val showInfo = typedArray.getBoolean(R.styleable.SimpleMediaPlayer_showInfo, false)
        val showToggle = typedArray.getBoolean(R.styleable.SimpleMediaPlayer_showToggle, true)
        val showTimeText = typedArray.getBoolean(R.styleable.SimpleMediaPlayer_showTimeText,false)

        showSkipToStartEnd = typedArray.getBoolean(R.styleable.SimpleMediaPlayer_showSkipToStartEnd, true)
        // Every attribute has already been read, so the typed array can go back to the pool.
        typedArray.recycle()

        // Must run before any lazy view field is read, since those call findViewById on the
        // inflated children.
        inflate(context, R.layout.widget_simple_player, this)
        // showInfo wins over showTimeText, so progressInfoText is made visible only when the
        // overlay is off.
        if (showInfo) {
            (switcher.layoutParams as ConstraintLayout.LayoutParams).startToEnd = ConstraintLayout.LayoutParams.UNSET
            findViewById<View>(R.id.overlay_info_layout).apply {
                visibility = VISIBLE
            }
        } else if (showTimeText) {
            progressInfoText.visibility = VISIBLE
        }

        this.setShowToggle(showToggle)

        skipToStartView.visibility = if (showSkipToStartEnd) View.VISIBLE else View.GONE
        skipToEndView.visibility = if (showSkipToStartEnd) View.VISIBLE else View.GONE

        // Both skip buttons seek without starting playback. The end seek is clamped to
        // totalDurationMs.
        skipToStartView.setOnClickListener { seekToPosition(0L, false) }
        skipToEndView.setOnClickListener { seekToPosition(totalDurationMs, false) }

    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {
    }

    /**
     * Reports STATE_IDLE straight to componentListener so the controls show a stopped state; the
     * player's real state is not changed.
     */
    override fun onPause(owner: LifecycleOwner) {
        pausePlayback()
        componentListener.onPlaybackStateChanged(Player.STATE_IDLE)
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    /**
     * Ignored when the player doesn't offer the volume command.
     */
    fun setVolume(volume: Float) {
        if (exoPlayer.isCommandAvailable(Player.COMMAND_SET_VOLUME)) {
            exoPlayer.setVolume(volume)
        }
    }

    /**
     * progressInfoText reuses endTimeText's text, so that text must be set first. A start under
     * 3,600,000 ms (one hour), for example 125000, uses shortFormat; longer positions use
     * longFormat.
     */
    fun updateTimeText(startTime: Long, endTime: Long) {
        startTimeText.text = TimeFormatUtils.formatTime(startTime)
        endTimeText.text = TimeFormatUtils.formatTime(endTime)
        progressInfoText.text = buildString {
            append(
                (if (startTime < 3600000L) TimeFormatUtils.shortFormat
                else TimeFormatUtils.longFormat).format(startTime)
            )
            append(" / ")
            append(endTimeText.text)
        }
    }

    fun notifyProgressListeners(progress: Long) {
        progressListeners.forEach { it.onProgressChanged(progress) }
    }

    /**
     * playbackStateController is told only when the pause was actually issued.
     */
    fun pausePlayback() {
        if (exoPlayer.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
            exoPlayer.pause()
            playbackStateController.onPlayingChanged(false)
        }
    }

    /**
     * Same change as the showInfo branch in init, for callers that decide at run time.
     */
    fun showOverlayInfo() {
        (switcher.layoutParams as ConstraintLayout.LayoutParams).startToEnd = ConstraintLayout.LayoutParams.UNSET
        findViewById<View>(R.id.overlay_info_layout).visibility = VISIBLE
    }

    /**
     * An empty list returns at once and leaves the current playlist and totalDurationMs as they
     * were.
     */
    fun setMediaItems(mediaItems: List<MediaItem>, playWhenReady: Boolean, startPositionMs: Long) {
        if (mediaItems.isEmpty()) {
            return
        }
        if (exoPlayer.isCommandAvailable(Player.COMMAND_STOP)) {
            exoPlayer.stop()
        }
        val dataSourceFactory = DefaultDataSource.Factory(context)
        val concatenatingSource = ConcatenatingMediaSource()
        var totalDuration = 0L
        // The ranges of an earlier, longer list go with it.
        itemIndexAndRange.clear()
        // Example: clips 0–5000 and 2000–6000 give spans 0..5000 and 5000..9000, so the total is
        // 9000.
        mediaItems.forEachIndexed { index, mediaItem ->
            val clipping = mediaItem.clippingConfiguration
            val duration = clipping.endPositionMs - clipping.startPositionMs
            // Each item occupies [start, end) on the combined timeline
            val rangeStart = totalDuration
            totalDuration += duration
            itemIndexAndRange.put(index, Range(rangeStart, totalDuration))
            val clipStartMs = mediaItem.clippingConfiguration.startPositionMs
            val clipEndMs = mediaItem.clippingConfiguration.endPositionMs
            val extractorsFactory = DefaultExtractorsFactory()
            val mediaSource =
                ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(mediaItem)
            // Clip bounds go from milliseconds to the microseconds that ClippingMediaSource takes.
            val clipStartUs = clipStartMs * 1000
            val clipEndUs = clipEndMs * 1000
            // Throws IllegalArgumentException for a negative clip start.
            Assertions.checkArgument(clipStartUs >= 0L)
            val clippingSource = ClippingMediaSource.Builder(mediaSource)
                .setStartPositionUs(clipStartUs)
                .setEndPositionUs(clipEndUs)
                .build()
            synchronized(concatenatingSource) {
                // Inserting at the current size appends, so source order matches the span indices.
                concatenatingSource.addMediaSource(concatenatingSource.size, clippingSource)
            }
        }
        totalDurationMs = totalDuration
        // The surface is attached before prepare(). Until the format is known the video size is 0,
        // and updateAspectRatio then leaves the layout unchanged.
        if (exoPlayer.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
            exoPlayer.setVideoTextureView(surfaceView)
            if (exoPlayer.isCommandAvailable(Player.COMMAND_GET_TRACKS) || exoPlayer.currentTracks.isEmpty()) {
                updateAspectRatio()
            }
        }
        // The player receives one source, the concatenation, whose children become separate media
        // items.
        val mediaSources = Collections.singletonList<MediaSource>(concatenatingSource)
        exoPlayer.setMediaSources(mediaSources)
        if (exoPlayer.isCommandAvailable(Player.COMMAND_PREPARE)) {
            exoPlayer.prepare()
        }
        // -1 means "load but stay paused at the start": item 0 at 0 ms. Any other negative value
        // is clamped to 0 by seekToPosition.
        if (startPositionMs == -1L) {
            pausePlayback()
            if (exoPlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_MEDIA_ITEM)) {
                exoPlayer.seekTo(0, 0L)
            }
            notifyProgressListeners(0L)
        } else {
            seekToPosition(startPositionMs, playWhenReady)
        }
        // Negative starts are shown as 0.
        updateTimeText(if (startPositionMs < 0L) 0L else startPositionMs, totalDurationMs)
    }

    /**
     * The target is clamped to 0..totalDurationMs. For example, 12000 with a total of 9000 becomes
     * 9000.
     */
    fun seekToPosition(position: Long, playWhenReady: Boolean) {
        val targetPosition =
            if (totalDurationMs == C.TIME_UNSET) 0L
            else max(0L, position).coerceAtMost(totalDurationMs)
        // The seek bar moves even when the player can't seek.
        updateSeekBarProgress(targetPosition)
        exoPlayer.apply {
            if (exoPlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) || exoPlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_MEDIA_ITEM)) {
                var seekHandled = false
                // With a single item, the combined position equals the item position, so the plain
                // seekTo below is enough.
                if (itemIndexAndRange.size() > 1) {
                    itemIndexAndRange.forEach { mediaItemIndex, range ->
                        if (range.contains(targetPosition)) {
                            // Example: target 7000 falls in item 1's span 5000..9000, giving
                            // seekTo(1, 2000). Range.contains includes both bounds, so 5000
                            // matches items 0 and 1; the loop doesn't stop, and item 1 at 0 is the
                            // seek left in effect.
                            val positionInMediaItem = targetPosition - range.lower
                            exoPlayer.seekTo(
                                mediaItemIndex,
                                positionInMediaItem
                            )
                            seekHandled = true
                        }
                    }
                }
                if (!seekHandled) {
                    exoPlayer.seekTo(targetPosition)
                }
                // Listeners, including innerProgressListener, are told only when a seek command
                // was available.
                notifyProgressListeners(targetPosition)
            }
            if (exoPlayer.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
                exoPlayer.playWhenReady = playWhenReady
            }
        }
    }

    /**
     * Changes speed and keeps the current pitch.
     */
    fun setPlaybackSpeed(speed: Float) {
        if (exoPlayer.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)) {
            val currentParameters = exoPlayer.playbackParameters
            exoPlayer.setPlaybackParameters(PlaybackParameters(speed, currentParameters.pitch))
        }
    }

    /**
     * The display ratio is width times pixel ratio over height. For a 1920x1080 square-pixel video
     * (about 1.78) in a 1000x1000 container, 1.0 is not above 1.78, so the height becomes 562 and
     * the width stays 1000.
     */
    fun updateAspectRatio() {
        val videoSize = exoPlayer.videoSize
        val videoHeight = videoSize.height
        val videoWidth = videoSize.width

        var aspectRatio = 0.0f
        if (videoHeight != 0 && videoWidth != 0) {
            //确定视频原始的宽高比
            aspectRatio = (videoWidth * videoSize.pixelWidthHeightRatio / videoHeight)
        }

        // The layout-change listener stays registered only while the rotation is non-zero. With 0
        // here it is removed after any earlier rotation, and the transform goes back to identity.
        val unappliedRotation = 0
        if (textureViewRotation != 0) {
            surfaceView.removeOnLayoutChangeListener(componentListener)
        }
        textureViewRotation = unappliedRotation
        if (unappliedRotation != 0) {
            surfaceView.addOnLayoutChangeListener(componentListener)
        }
        applyRotationTransform(surfaceView, textureViewRotation)
        logD(
            "SimpleMediaPlayer",
            "aspect_ratio_layout = ${aspectRatioLayout.width}*${aspectRatioLayout.height}"
        )
        // Fit the surface inside the aspect ratio layout while keeping the video ratio
        val targetView: View = surfaceView
        var width = aspectRatioLayout.width
        var height = aspectRatioLayout.height
        // Sizing is skipped if the surface has no parent, the ratio is unknown, or the container
        // hasn't been measured yet.
        if ((targetView.parent as? ViewGroup) != null) {
            val layoutParams = targetView.layoutParams
            if (layoutParams != null && !(aspectRatio <= 0.0f) && width != 0 && height != 0) {
                val layoutWidth = width.toFloat()
                val layoutHeight = height.toFloat()
                // A container wider than the video keeps its height and narrows its width. For
                // example, 2000x1000 with 1.78 gives a width of 1777.
                if (1.0f * layoutWidth / layoutHeight > aspectRatio) {
                    width = (layoutHeight * aspectRatio).toInt()
                } else {
                    height = (layoutWidth / aspectRatio).toInt()
                }
                layoutParams.width = width
                layoutParams.height = height
                targetView.layoutParams = layoutParams
            }
        }
    }

    /**
     * Scales the position to the seek bar's range. For example, max 1000, progress 4500 and total
     * 9000 give 500.
     */
    fun updateSeekBarProgress(progress: Long) {
        try {
            seekBar.progress =
                (seekBar.max * progress * 1.0f / totalDurationMs).roundToInt()
        } catch (e: Exception) {
            // Failures, such as roundToInt on NaN when the total is 0, are swallowed in release
            // builds and rethrown in debug builds.
            if (DebugUtils.isDebug()) {
                throw e
            }
        }
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity. If that is not a
     * ComponentActivity, nothing below is registered.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        var currentContext: Context = context
        val activity : Activity? = run {
            while (currentContext is ContextWrapper) {
                if (currentContext is Activity) {
                    return@run currentContext as Activity
                }
                currentContext = (currentContext as ContextWrapper).baseContext
            }
            null
        }
        val owner = activity as? ComponentActivity ?: return
        switcher.setOnClickListener(componentListener)
        surfaceView.setOnClickListener(componentListener)
        toggleView.setOnClickListener(componentListener)
        // Brings onPause and onDestroy from the activity into this view.
        owner.lifecycle.addObserver(this)
        // Tied to the owner's lifecycle, so the dispatcher also drops it when the owner is
        // destroyed.
        owner.onBackPressedDispatcher.addCallback(owner, onBackPressedCallback)
        progressListeners.add(innerProgressListener)
        seekBar.setOnSeekBarChangeListener(SeekBarChangeListener(this))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Undoes the registrations of onAttachedToWindow, so attaching again does not repeat them.
        progressListeners.remove(innerProgressListener)
        onBackPressedCallback.remove()
    }

    /**
     * After the listener is removed, the player is stopped and then released, each only if that
     * command is still available.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        // Detaches the callback from every dispatcher it was added to.
        onBackPressedCallback.remove()
        owner.lifecycle.removeObserver(this)
        exoPlayer.run {
            removeListener(componentListener)
            if (isCommandAvailable(Player.COMMAND_STOP)) {
                stop()
            }
            if (isCommandAvailable(Player.COMMAND_RELEASE)) {
                release()
            }
        }
    }

    companion object {

        /**
         * Seeks with playWhenReady false, so playback stays paused or becomes paused.
         */
        fun seekPlayer(player: SimpleMediaPlayer, position: Long) {
            player.seekToPosition(position, false)
        }

        /**
         * Resets to identity when the view is unmeasured or the rotation is 0. Otherwise it
         * rotates around the center and scales the rotated bounds back to the view size. For
         * example, 90° on 400x200 gives rotated bounds of 200x400, so scaleX is 2 and scaleY is
         * 0.5.
         */
        fun applyRotationTransform(view: TextureView, rotation: Int) {
            val matrix = Matrix()
            val viewWidth: Float = view.width.toFloat()
            val viewHeight: Float = view.height.toFloat()
            if (viewWidth == 0f || viewHeight == 0f || rotation == 0) {
                view.setTransform(matrix)
                return
            }
            val pivotX: Float = viewWidth / 2
            val pivotY: Float = viewHeight / 2
            matrix.postRotate(rotation.toFloat(), pivotX, pivotY)
            val originalRect = RectF(0f, 0f, viewWidth, viewHeight)
            val rotatedRect = RectF()
            matrix.mapRect(rotatedRect, originalRect)
            val scaleX: Float = viewWidth / rotatedRect.width()
            val scaleY: Float = viewHeight / rotatedRect.height()
            matrix.postScale(scaleX, scaleY, pivotX, pivotY)
            view.setTransform(matrix)
        }

        /**
         * Clones the parent's constraints and pins this view's top and bottom to the parent. It
         * also lifts the view 10 dp above the parent's elevation, and that change stays in place
         * after leaving full screen.
         */
        fun createElevatedConstraints(
            playerView: SimpleMediaPlayer,
        ): ConstraintSet {
            val constraintSet = ConstraintSet()
            constraintSet.clone(playerView.parentLayout)
            playerView.elevation = playerView.parentLayout.elevation + 10f.dpToPx()
            constraintSet.connect(playerView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(playerView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            return constraintSet
        }

        /**
         * The parent's current constraints are saved before the full-screen set is applied, and
         * isFullScreen flips only after both sets are chosen, so every call reverses the previous
         * one.
         */
        fun toggleFullScreen(playerView: SimpleMediaPlayer) {
            // Track layout changes of the aspect ratio layout during the transition
            playerView.aspectRatioLayout.addOnLayoutChangeListener(playerView.componentListener)

            // Apply appropriate layout constraints based on whether we're in full screen or not
            val constraints: ConstraintSet?
            if (playerView.isFullScreen) {
                // Already in full screen, so apply the original constraints and exit full screen
                constraints = playerView.savedConstraintSet
            } else {
                // Not in full screen, save the current constraint set and apply the fullscreen constraint set
                playerView.savedConstraintSet =
                    ConstraintSet().apply { clone(playerView.parentLayout) }
                constraints = playerView.parentFullscreenConstraint
            }
            // No parent change happens while savedConstraintSet is still null.
            constraints?.applyTo(playerView.parentLayout)

            // Toggle the fullscreen mode
            val constraintSetContainer = if (playerView.isFullScreen) playerView.selfConstraintSets.first else playerView.selfConstraintSets.second
            constraintSetContainer.applyTo(playerView)
            playerView.isFullScreen = !playerView.isFullScreen

            // Handle back presses only while in full screen
            playerView.onBackPressedCallback.run {
                isEnabled = playerView.isFullScreen
            }

            // Update the toggle state and refresh the surface size
            playerView.run {
                toggleView.isSelected = isFullScreen
                // Posted so that the surface is sized after the new constraints have been laid
                // out, when the container has its new width and height.
                post { updateAspectRatio() }
            }
        }

        /**
         * These accessors give code outside the class access to the private player and views.
         */
        fun getExoPlayerFrom(player: SimpleMediaPlayer): ExoPlayer {
            return player.exoPlayer
        }

        fun getSurfaceViewFrom(player: SimpleMediaPlayer): TextureView {
            return player.surfaceView
        }

        fun getAspectRatioLayoutFrom(playerViews: SimpleMediaPlayer): View {
            return playerViews.aspectRatioLayout
        }

        fun getSkipToStartFrom(player: SimpleMediaPlayer): View {
            return player.skipToStartView
        }

        fun getSkipToEndFrom(player: SimpleMediaPlayer): View {
            return player.skipToEndView
        }

        fun getToggleFrom(player: SimpleMediaPlayer): View {
            return player.toggleView
        }

        fun getSwitcherFrom(player: SimpleMediaPlayer): View {
            return player.switcher
        }

        fun getSeekBarFrom(player: SimpleMediaPlayer): SeekBar {
            return player.seekBar
        }
    }

    fun setShowToggle(showToggle: Boolean) {
        toggleView.visibility = if (showToggle) View.VISIBLE else View.GONE
    }

    /**
     * Stores the flag and applies it to both skip buttons in one step.
     */
    fun setSkipToStartEnd(showSkipToStartEnd: Boolean) {
        this.showSkipToStartEnd = showSkipToStartEnd

        skipToStartView.visibility = if (this.showSkipToStartEnd) View.VISIBLE else View.GONE
        skipToEndView.visibility = if (this.showSkipToStartEnd) View.VISIBLE else View.GONE
    }
}
