/*
 * Lays out a horizontal strip of thumbnail frames for a list of video segments, sized by a
 * timeline scale, and converts between the cursor position at the left padding and a time.
 * rebuildFrames turns videoData and timeLineValue into FrameSlot entries in the shared frames
 * list, notifies the adapter, then calls alignToCursor so the scale's currentTime lands under the
 * cursor. getCurrentCursorTime and computeCursorBounds go the other way, from the view under the
 * cursor back to a time or a segment rectangle. Rebuilding and aligning only run while the list is
 * idle. Multi-pointer touches go to a lazily created ScaleGestureDetector instead of scrolling.
 */
package com.lanlera.videosplit.timeline.widget

import S4.FrameAdapter

import S5.ListAccess

import T4.FrameSlot
import T4.VideoSegment

import U4.FrameTouchListener

import W4.FrameBorderDecoration
import W4.ScaleListenerHost
import W4.ScrollSyncListener
import W4.TimeLineScale
import W4.TimelineSyncListener

import android.content.Context
import android.content.res.Resources
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import g5.ListUtils

import java.util.ArrayList

import k6.LogUtil

/**
 * Acts as the TimelineSyncListener for its scale: the owner sets timeLineValue and calls
 * refreshFrames or alignToCursor.
 */
class VideoFrameRecyclerView(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs, 0), TimelineSyncListener {

    companion object {
        /**
         * 返回 [view] 游标位置对应的时间，无法计算时返回 null。
         */
        fun cursorTimeOf(view: VideoFrameRecyclerView): Long? =
            view.getCurrentCursorTime()

        /**
         * Used in computeCursorBounds as a lower bound, so the backward walk stops after index 0.
         */
        const val DEFAULT_VALUE = 0
    }

    var videoData: List<VideoSegment>? = null
    /**
     * The same list instance is handed to FrameAdapter in init, so it must be changed in place
     * (clear/add) and never reassigned, or the adapter would keep showing the old list.
     */
    private val frames: ArrayList<FrameSlot> = arrayListOf()
    val listData: List<FrameSlot>
        get() = frames

    /**
     * Full thumbnail width in px, 56dp from the system display metrics; for example 112px at
     * density 2.
     */
    private val frameWidth: Int by lazy(LazyThreadSafetyMode.NONE) {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, Resources.getSystem().displayMetrics).toInt()
    }

    /**
     * Width of the gap between segments in px (4dp); halfDurationSpace below is taken from it
     * while the object is being built.
     */
    private val decorationWidth: Int by lazy(LazyThreadSafetyMode.NONE) {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, Resources.getSystem().displayMetrics).toInt()
    }

    // 片段之间间隙宽度的一半
    val halfDurationSpace: Int = decorationWidth / 2

    private val borderDecoration: FrameBorderDecoration
    private var pendingScroll = false

    /**
     * The cursor sits at the left padding edge, so time lookups all test x = paddingLeft.
     */
    private val cursorX get() = paddingLeft

    var frameClickListener: FrameTouchListener? = null
    var scaleGestureDetector: ScaleGestureDetector? = null

    init {
        // The adapter gets the frame width and the live frames list, which later rebuilds fill.
        adapter = FrameAdapter(frameWidth, frames)
        borderDecoration = FrameBorderDecoration()
        addItemDecoration(borderDecoration)
        addOnScrollListener(ScrollSyncListener(this, 0))
    }

    private fun getCurrentCursorTime(): Long? {
        val cursorView = getCurrentCursorView() ?: return null
        val seg = videoData ?: return null
        val scale = timeLineValue ?: return null
        if (frames.isNotEmpty()) {
            // A holder exists only if the last frame is laid out; if its right edge is at or left
            // of the cursor, the strip has scrolled past the end.
            val lastHolder = findViewHolderForAdapterPosition(frames.size - 1)
            // 最后一帧已滚过游标时直接返回总时长
            if (lastHolder != null && lastHolder.itemView.right <= cursorX) {
                return scale.totalDuration
            }
        }
        val position = getChildAdapterPosition(cursorView)
        if (position >= 0 && position < frames.size) {
            val slot = frames[position]
            // Matches by identity; if the segment is not found the index is -1, the loop below
            // runs zero times and elapsed stays 0.
            val segmentIndex = seg.indexOfFirst { it === slot.segment }
            var elapsed = 0L
            for (index in 0 until segmentIndex) {
                elapsed += seg[index].duration()
            }
            val slotTime = elapsed + slot.offsetTime
            // For example, with earlier segments of 3000 and 2000 ms and a slot offsetTime of
            // 1000, slotTime is 6000; if the view's left is 30px left of the cursor, pxToTime(30)
            // is added on top.
            return scale.pxToTime(paddingLeft - cursorView.left) + slotTime
        }
        return null
    }

    private fun getCurrentCursorView(): View? = findFrameViewAt(paddingLeft.toFloat())

    /**
     * 添加触摸监听器，并记录其中的 [FrameTouchListener]。
     */
    override fun addOnItemTouchListener(listener: RecyclerView.OnItemTouchListener) {
        super.addOnItemTouchListener(listener)
        // Only the most recently added FrameTouchListener is kept.
        if (listener is FrameTouchListener) {
            frameClickListener = listener
        }
    }

    override fun refreshFrames() {
        // A request made during a scroll or fling is dropped, not queued.
        if (scrollState == SCROLL_STATE_IDLE) {
            rebuildFrames()
        }
    }

    /**
     * 查找指定横坐标处的帧视图，若无直接命中则遍历子视图，并把片段间隙计入首尾帧。
     *
     * @param cx 横坐标
     * @return 命中的帧视图，若未命中则返回 null
     */
    fun findFrameViewAt(cx: Float): View? {
        // Probes at mid-height; the loop below only runs when the x falls in a gap between views.
        findChildViewUnder(cx, height / 2f)?.let { return it }
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val position = getChildAdapterPosition(child)
            if (position < 0 || position >= frames.size) continue
            val slot = frames[position]
            val half = halfDurationSpace
            // A segment's first frame (except the very first) is widened left by half the gap, and
            // a segment's last frame (except the overall last) is widened right, so a point inside
            // a gap resolves to a neighbouring frame.
            val effectiveLeft = if (slot.isSegmentStart && position > 0) child.left.minus(half) else child.left
            val effectiveRight =
                if (slot.isSegmentEnd && position < frames.size - 1) child.right + half else child.right
            if (cx in effectiveLeft.toFloat()..effectiveRight.toFloat()) {
                return child
            }
        }
        return null
    }

    /**
     * 将帧列表滚动到时间轴当前时间对应的位置；滚动中则记下待处理。
     */
    override fun alignToCursor() {
        if (frames.isEmpty()) {
            return
        }
        if (scrollState == SCROLL_STATE_IDLE) {
            val scale = timeLineValue ?: return
            // These defaults are used only when no slot reaches currentTime, leaving the strip at
            // its end.
            var position = frames.size - 1
            var offsetX = ListAccess.elementFromEnd(1, frames).width
            var elapsed = 0L
            var skipSegment: VideoSegment? = null
            var previous: FrameSlot? = null
            var index = 0
            for (slot in frames) {
                val next = index + 1
                val segment = slot.segment
                if (skipSegment === segment) {
                    index = next
                    continue
                }
                val target = scale.currentTime
                // Whole segments that end before the target are skipped, and their durations are
                // added to elapsed.
                if (segment.duration() + elapsed < target) {
                    skipSegment = segment
                    elapsed += segment.duration()
                    index = next
                    continue
                }
                var candidate = index
                val offsetTime = slot.offsetTime
                // Within the target segment, each non-end slot starting before the target becomes
                // the candidate. For example, with offsets 0, 1000, 2000, 3000 and a target of
                // 2500, the walk stops at 3000, keeps position 2 and gets shift 2500 - 2000 = 500.
                if (!slot.isSegmentEnd && elapsed + offsetTime < target) {
                    index = next
                    previous = slot
                    position = candidate
                    continue
                }
                val remaining = target - elapsed
                val shift: Long
                if (previous == null) {
                    shift = remaining - offsetTime
                } else {
                    shift = remaining - previous.offsetTime
                    candidate = position
                }
                offsetX = scale.timeToPx(shift).toInt()
                position = candidate
                break
            }
            LogUtil.log("VideoFrameRecyclerView", "scrollToPositionWithOffset " + position + "offsetX= " + offsetX)
            (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, -offsetX)
            pendingScroll = false
            return
        }
        pendingScroll = true
    }

    /**
     * 按时间轴比例重新生成所有片段的帧列表，刷新后重新对齐游标。
     */
    fun rebuildFrames() {
        // Cleared first, so every early return below leaves an empty strip and still notifies the
        // adapter.
        frames.clear()
        val scale = timeLineValue ?: run { adapter?.notifyDataSetChanged(); return }
        val seg = videoData ?: run { adapter?.notifyDataSetChanged(); return }
        if (seg.isEmpty()) {
            adapter?.notifyDataSetChanged()
            return
        }
        // Time covered by one full frame. For example, 112px at 80 px/s gives 1400 ms, and an 8px
        // gap gives decorationDuration 100.
        val interval = (frameWidth * 1000 / scale.pixelsPerSecond).toLong()
        val decorationDuration = (decorationWidth * 1000 / scale.pixelsPerSecond).toLong()
        var startOffset = 0f
        seg.forEachIndexed { segIndex, segment ->
            var duration = segment.duration()
            var frameStart: Long = if (segIndex < seg.lastIndex) {
                // Segments other than the last give up half the gap time at their end, and
                // segments other than the first start half the gap in, so each boundary has a gap
                // of decorationDuration.
                duration -= decorationDuration / 2
                0L
            } else {
                0L
            }

            if (segIndex > 0) {
                frameStart += decorationDuration / 2
            }
            val segEndX = scale.timeToPx(duration).toInt()
            // The fractional pixel left after truncating startX is carried into the next segment,
            // so rounding errors do not build up across segments.
            startOffset += scale.timeToPx(frameStart)
            var startX = startOffset.toInt()
            startOffset -= startX

            var itemLen = 0
            var cutFrom = 0L
            var endFrame: FrameSlot? = null
            while (startX < segEndX) {
                val isFirst = endFrame == null
                itemLen = when {
                    // The final frame of a segment is cut to the pixels that remain before
                    // segEndX.
                    startX + frameWidth > segEndX -> segEndX - startX
                    else -> frameWidth
                }
                val clipOffsetX: Int
                if (isFirst) {
                    // The first frame is clipped by the segment start's offset inside the interval
                    // grid, so later frames fall on grid times. For example, with interval 2000
                    // and startTime 4500, cutFrom is 4000 and clipOffsetX is timeToPx(500).
                    clipOffsetX = scale.timeToPx(segment.startTime % interval).toInt()
                    itemLen = itemLen.coerceAtMost(frameWidth - clipOffsetX)
                    cutFrom = segment.startTime - (segment.startTime % interval)
                } else {
                    clipOffsetX = 0
                    // Later frames step one interval along the grid, capped at the segment's
                    // endTime.
                    cutFrom = (cutFrom + interval).coerceAtMost(segment.endTime)
                }
                endFrame = FrameSlot().also {
                    it.segment = segment
                    it.offsetTime = frameStart
                    it.frameTime = cutFrom
                    it.width = itemLen
                    it.isSegmentStart = isFirst
                    it.isSegmentEnd = false
                    it.clipOffsetX = clipOffsetX
                }
                frames.add(endFrame)
                // After a clipped first frame, frameStart moves only by the unclipped time, so
                // later offsetTimes fall on grid boundaries.
                frameStart += if (isFirst) interval - scale.pxToTime(clipOffsetX).toLong() else interval
                startX += itemLen
            }
            // Stays null when a segment is too short to produce any frame, so nothing is marked.
            endFrame?.let { it.isSegmentEnd = true }
        }
        adapter?.notifyDataSetChanged()
        // Runs after the adapter is notified, so the scroll target indexes the new list.
        alignToCursor()
    }

    /**
     * 返回指定横坐标处的帧所属的视频片段。
     * @param ax 横坐标
     * @return [VideoSegment] 如果存在Segment将返回对应的片段, 否则返回null
     */
    fun getVideoDataAt(ax: Float): VideoSegment? {
        val child = findFrameViewAt(ax) ?: return null
        return ListUtils.getOrNull(getChildAdapterPosition(child), frames)?.segment
    }

    /**
     * 计算游标所在片段在屏幕上的边界矩形。
     *
     * @param rect 输出：计算后的边界矩形
     */
    fun computeCursorBounds(rect: RectF) {
        // On any missing input the method returns without touching rect, which keeps its earlier
        // values.
        val child = getCurrentCursorView() ?: return
        val seg = videoData
            ?: return
        val scale = timeLineValue ?: return

        val position = getChildAdapterPosition(child)
        if (position < 0 || position >= frames.size) {
            return
        }

        val slot = frames[position]
        val segmentIndex = seg.indexOfFirst { it === slot.segment }

        //往前获取到上一个item的偏移位置，充满该slot
        var lastPos = position - 1
        var offsetX = 0f
        // Sums the widths of earlier frames of the same segment, so left becomes the segment's
        // first frame's left edge.
        while (lastPos > DEFAULT_VALUE - 1) {
            val last = frames[lastPos]
            if (last.segment !== slot.segment) {
                break
            }
            offsetX += last.width
            lastPos--
        }

        rect.top = child.top.toFloat()
        rect.bottom = child.bottom.toFloat()
        rect.left = child.left - offsetX
        // The rectangle spans the whole segment duration in px, minus half the gap for each side
        // that has a neighbouring segment. For example, 500px for a middle segment with a half gap
        // of 4 gives 492.
        rect.right = rect.left + scale.timeToPx(slot.segment.duration())

        val timeSpacing = halfDurationSpace
        if (segmentIndex > 0) {
            rect.right -= timeSpacing
        }
        if (segmentIndex < seg.size - 1) {
            rect.right -= timeSpacing
        }
    }

    var hasBorder: Boolean
        get() = borderDecoration.hasBorder
        set(value) {
            borderDecoration.hasBorder = value
            // Redraws so the decoration shows the new border state at once.
            invalidate()
        }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.pointerCount > 1) {
            // Long-press detection is turned off once a second finger is down or while scrolling.
            frameClickListener?.gestureDetector()?.let { gesture ->
                gesture.setIsLongpressEnabled(false)
            }
        }
        if (scrollState != SCROLL_STATE_IDLE) {
            frameClickListener?.gestureDetector()?.let { gesture ->
                gesture.setIsLongpressEnabled(false)
            }
            return super.onTouchEvent(e)
        }

        // Built lazily from the parent's listener; if the parent returns no listener, this is
        // tried again on the next event.
        if (scaleGestureDetector == null) {
            val parent = parent
            if (parent is ScaleListenerHost) {
                parent.getScaleGestureListener()?.let { listener ->
                    scaleGestureDetector = ScaleGestureDetector(context, listener)
                }
            }
        }
        val detector = scaleGestureDetector
        if (detector != null && scrollState == SCROLL_STATE_IDLE && e.pointerCount > 1) {
            val handled = detector.onTouchEvent(e)
            if (detector.isInProgress) {
                return handled
            }
        }

        if (e.pointerCount > 1) {
            // Leftover multi-pointer events are consumed here, so two-finger moves never reach
            // RecyclerView scrolling.
            return true
        }
        return super.onTouchEvent(e)
    }

    /**
     * A plain property: assigning it does not rebuild anything here, and while it is null,
     * rebuilds give an empty strip and cursor time is null.
     */
    override var timeLineValue: TimeLineScale? = null

}
