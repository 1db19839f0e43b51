/*
 * Wraps one content view in a full-screen layer that the user can pan and pinch-zoom, while taps
 * and vertical drags still reach the content. dispatchTouchEvent sorts each gesture into a
 * two-finger session, a single-finger pan, or pass-through to the content. The gesture paths only
 * add to pending pan and zoom values, and at most one posted animation frame folds them into the
 * committed scale and translation. clampAndCommit bounds the translation and commitTransform
 * applies it, as an animation matrix on Android Q and above or as view scale and translation
 * properties below that, with the top-left corner as the origin.
 */
package com.cyvevel.oww.game2048.nativeui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** 全屏两指平移与双指缩放；单指点按与竖向滚动均交由 [contentView]。 */
internal class Game2048PanZoomContainer(
    context: Context,
    private val contentView: View,
) : FrameLayout(context) {

    /**
     * The committed transform, starting at identity, which the next frame adds the pending values
     * to.
     */
    private var canvasScale = 1f
    private var canvasTranslationX = 0f
    private var canvasTranslationY = 0f

    /**
     * canvasMatrix holds the committed transform on Q and above, and touchMatrix is reused for its
     * inverse on every forwarded event.
     */
    private val canvasMatrix = Matrix()
    private val touchMatrix = Matrix()

    /**
     * twoFingerSession lasts from the first time two pointers are seen until the final up or
     * cancel; trackingTwoPointers says the saved focus and span are a valid baseline.
     */
    private var twoFingerSession = false
    private var trackingTwoPointers = false
    private var pinchActive = false
    private var singleFingerPanActive = false

    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private var lastSpan = 0f
    private var pinchAnchorSpan = 0f

    /**
     * Gesture input gathered between frames; it is cleared on every ACTION_DOWN and at the start
     * of each two-finger session.
     */
    private var pendingPanX = 0f
    private var pendingPanY = 0f
    private var pendingZoomFactor = 1f
    private var gestureFramePosted = false
    /**
     * True while the content has received a down with no matching up or cancel, so it never gets
     * an unmatched cancel.
     */
    private var childTouchActive = false

    /**
     * Uses the system slop but never less than 14dp.
     */
    private val touchSlop = max(ViewConfiguration.get(context).scaledTouchSlop, dp(14))

    init {
        overScrollMode = OVER_SCROLL_NEVER
        clipChildren = false
        clipToPadding = false
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        contentView.overScrollMode = OVER_SCROLL_NEVER
        contentView.isFocusable = true
        contentView.isFocusableInTouchMode = true
        if (contentView is ViewGroup) {
            contentView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        commitTransform()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val pointerCount = event.pointerCount

        // Every new gesture clears all gesture state and goes straight to the content; returning
        // true keeps the rest of the gesture coming here.
        if (action == MotionEvent.ACTION_DOWN) {
            twoFingerSession = false
            trackingTwoPointers = false
            pinchActive = false
            singleFingerPanActive = false
            downX = event.x
            downY = event.y
            lastX = downX
            lastY = downY
            pendingPanX = 0f
            pendingPanY = 0f
            pendingZoomFactor = 1f
            childTouchActive = true
            dispatchToContent(event)
            return true
        }

        // A second pointer at any point turns the gesture into a two-finger session, and the
        // content gets a cancel.
        if (!twoFingerSession && pointerCount >= 2) {
            beginTwoFingerSession(event)
            return true
        }

        if (twoFingerSession) {
            when (action) {
                MotionEvent.ACTION_MOVE -> {
                    if (pointerCount >= 2) {
                        // After the count fell to one, the next two-pointer move rebuilds the
                        // baseline instead of measuring a jump from stale positions.
                        if (!trackingTwoPointers) rebasePointers(event, -1) else queueTwoFingerMove(event)
                    }
                }
                MotionEvent.ACTION_POINTER_DOWN -> rebasePointers(event, -1)
                MotionEvent.ACTION_POINTER_UP -> {
                    // A POINTER_UP event still counts the lifting pointer, so with three fingers
                    // and one lifting, two remain and the baseline is rebuilt without the lifted
                    // index.
                    val remaining = pointerCount - 1
                    if (remaining >= 2) {
                        rebasePointers(event, event.actionIndex)
                    } else {
                        trackingTwoPointers = false
                    }
                }
                // The session lasts until the last finger lifts, so single-finger moves after a
                // pinch are swallowed rather than sent to the content.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> endTwoFingerSession()
            }
            return true
        }

        if (pointerCount == 1 && action == MotionEvent.ACTION_MOVE) {
            if (!singleFingerPanActive) {
                val dx = event.x - downX
                val dy = event.y - downY
                // With dx=30 and dy=20, 30 > 23 counts as horizontal; a mostly vertical drag at
                // scale 1 stays with the content for scrolling, while above 1.01 any direction
                // pans.
                val horizontal = abs(dx) > abs(dy) * PAGE_SCROLL_DIRECTION_BIAS
                if ((dx * dx + dy * dy) > touchSlop * touchSlop && (horizontal || canvasScale > 1.01f)) {
                    singleFingerPanActive = true
                    cancelChildTouch(event)
                    requestDisallowInterceptTouchEvent(true)
                }
            }
            if (singleFingerPanActive) {
                // lastX is still the down point on the first pan move, so that step includes the
                // whole slop distance travelled, times 0.88.
                pendingPanX += (event.x - lastX) * SINGLE_PAN_RESPONSE
                pendingPanY += (event.y - lastY) * SINGLE_PAN_RESPONSE
                lastX = event.x
                lastY = event.y
                scheduleGestureFrame()
                return true
            }
            dispatchToContent(event)
            return true
        }

        // Once a pan has started, the content has already been cancelled, so every later event in
        // the gesture is absorbed here.
        if (singleFingerPanActive) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                singleFingerPanActive = false
                requestDisallowInterceptTouchEvent(false)
            }
            return true
        }

        if (pointerCount == 1 && action == MotionEvent.ACTION_UP) {
            dispatchToContent(event)
            childTouchActive = false
            requestDisallowInterceptTouchEvent(false)
            return true
        }

        if (action == MotionEvent.ACTION_CANCEL) {
            // The cancel is forwarded only while the content still holds an open gesture.
            if (childTouchActive) dispatchToContent(event)
            childTouchActive = false
            requestDisallowInterceptTouchEvent(false)
            return true
        }

        return dispatchToContent(event)
    }

    /**
     * Any pan still pending from before the second finger is dropped if its frame has not run yet.
     */
    private fun beginTwoFingerSession(event: MotionEvent) {
        cancelChildTouch(event)
        twoFingerSession = true
        pendingPanX = 0f
        pendingPanY = 0f
        pendingZoomFactor = 1f
        rebasePointers(event, -1)
        requestDisallowInterceptTouchEvent(true)
    }

    private fun endTwoFingerSession() {
        twoFingerSession = false
        trackingTwoPointers = false
        pinchActive = false
        requestDisallowInterceptTouchEvent(false)
    }

    private fun cancelChildTouch(event: MotionEvent) {
        contentView.cancelLongPress()
        if (childTouchActive) {
            // The cancel is a copy of the current event with only the action changed, and it is
            // recycled after use.
            val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
            dispatchToContent(cancel)
            cancel.recycle()
            childTouchActive = false
        }
    }

    /**
     * A skipIndex of -1 uses every pointer; the pinch anchor is reset, so a pinch must cross the
     * start threshold again after each pointer change.
     */
    private fun rebasePointers(event: MotionEvent, skipIndex: Int) {
        val (cx, cy) = focus(event, skipIndex)
        lastFocusX = cx
        lastFocusY = cy
        lastSpan = span(event, skipIndex, cx, cy)
        pinchAnchorSpan = lastSpan
        pinchActive = false
        // With two pointers and one of them skipped, one remains, so tracking stays off until
        // another pointer comes down.
        trackingTwoPointers = event.pointerCount - (if (skipIndex >= 0) 1 else 0) >= 2
    }

    private fun queueTwoFingerMove(event: MotionEvent) {
        val (focusX, focusY) = focus(event, -1)
        val span = span(event, -1, focusX, focusY)

        // The focus delta pans on every move, even while a pinch is zooming.
        pendingPanX += (focusX - lastFocusX) * PAN_RESPONSE
        pendingPanY += (focusY - lastFocusY) * PAN_RESPONSE

        // The threshold is the larger of 22px and 10% of the anchor span, so 30px for a 300px
        // anchor and 22px for 150px; the crossing move only sets pinchActive, and zoom starts on
        // the next move.
        if (!pinchActive &&
            pinchAnchorSpan >= MIN_SPAN &&
            span >= MIN_SPAN &&
            abs(span - pinchAnchorSpan) >= max(PINCH_START_DISTANCE, pinchAnchorSpan * PINCH_START_RATIO)
        ) {
            pinchActive = true
        } else if (pinchActive && lastSpan >= MIN_SPAN && span >= MIN_SPAN) {
            // The ratio between consecutive moves is damped: a span going from 200 to 220 gives
            // 1.1, which becomes 1.055, and the accumulated factor is held to 0.75–1.35.
            val spanRatio = span / lastSpan
            if (spanRatio.isFinite() && spanRatio > 0f) {
                val damped = 1f + (spanRatio - 1f) * PINCH_RESPONSE
                pendingZoomFactor = (pendingZoomFactor * damped).coerceIn(0.75f, 1.35f)
            }
        }

        lastFocusX = focusX
        lastFocusY = focusY
        lastSpan = span
        scheduleGestureFrame()
    }

    private fun scheduleGestureFrame() {
        // Many moves within one frame share a single posted callback.
        if (gestureFramePosted) return
        gestureFramePosted = true
        postOnAnimation { runGestureFrame() }
    }

    private fun runGestureFrame() {
        gestureFramePosted = false
        applyGestureFrame()
    }

    private fun applyGestureFrame() {
        val factor = pendingZoomFactor
        var nextScale = canvasScale
        // A factor within 0.012 of 1 stays pending to build up. Otherwise the scale moves by at
        // most 6% per frame and the rest of the factor is dropped, so a pending 1.2 scales by 1.06
        // only.
        if (abs(factor - 1f) >= MIN_ZOOM_DELTA) {
            nextScale = (nextScale * factor.coerceIn(0.94f, 1.06f)).coerceIn(MIN_SCALE, MAX_SCALE)
            pendingZoomFactor = 1f
        }

        var nextTx = canvasTranslationX + pendingPanX
        var nextTy = canvasTranslationY + pendingPanY
        pendingPanX = 0f
        pendingPanY = 0f

        if (nextScale != canvasScale) {
            val ratio = nextScale / canvasScale
            // Keeps the content point under the pinch focus fixed: with focus 100, tx 0 and ratio
            // 2, tx becomes -100.
            nextTx = lastFocusX - (lastFocusX - nextTx) * ratio
            nextTy = lastFocusY - (lastFocusY - nextTy) * ratio
        }
        canvasScale = nextScale

        clampAndCommit(nextTx, nextTy)
    }

    private fun clampAndCommit(nextTx: Float, nextTy: Float) {
        // Before layout the width is 0, so the display size is used instead.
        val vw = width.takeIf { it > 0 }?.toFloat()
            ?: resources.displayMetrics.widthPixels.toFloat()
        val vh = height.takeIf { it > 0 }?.toFloat()
            ?: resources.displayMetrics.heightPixels.toFloat()
        val viewCx = vw * 0.5f
        val viewCy = vh * 0.5f
        // With vw=1000 and scale 2 the range is -1500 to 500, so the content's edges can never
        // pass the view's center and the content always covers that point.
        val minTx = min(viewCx, vw - canvasScale * vw - viewCx)
        val maxTx = viewCx
        val minTy = min(viewCy, vh - canvasScale * vh - viewCy)
        val maxTy = viewCy
        canvasTranslationX = nextTx.coerceIn(minTx, maxTx)
        canvasTranslationY = nextTy.coerceIn(minTy, maxTy)
        commitTransform()
    }

    private fun commitTransform() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            canvasMatrix.setValues(
                floatArrayOf(
                    canvasScale, 0f, canvasTranslationX,
                    0f, canvasScale, canvasTranslationY,
                    0f, 0f, 1f,
                ),
            )
            animationMatrix = canvasMatrix
        } else {
            // The view scales about its center unless told otherwise; the matrix above, the focus
            // and the clamp all take the top-left corner as the origin.
            pivotX = 0f
            pivotY = 0f
            scaleX = canvasScale
            scaleY = canvasScale
            translationX = canvasTranslationX
            translationY = canvasTranslationY
        }
    }

    private fun dispatchToContent(event: MotionEvent): Boolean {
        val local = MotionEvent.obtain(event)
        // If the inversion fails, the event is forwarded without being mapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && canvasMatrix.invert(touchMatrix)) {
            local.transform(touchMatrix)
        }
        val consumed = contentView.dispatchTouchEvent(local)
        local.recycle()
        return consumed
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.75 gives 38.5+0.5, which truncates to 39.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Averages every pointer except the excluded index; max(1, count) avoids dividing by zero.
     */
    private fun focus(event: MotionEvent, exclude: Int): Pair<Float, Float> {
        var x = 0f
        var y = 0f
        var count = 0
        for (index in 0 until event.pointerCount) {
            if (index == exclude) continue
            x += event.getX(index)
            y += event.getY(index)
            count++
        }
        return x / max(1, count) to y / max(1, count)
    }

    /**
     * Twice the RMS distance from the focus, so two pointers 100px apart give 2·sqrt(5000/2) =
     * 100, the real distance; fewer than two pointers give 0, which is below MIN_SPAN.
     */
    private fun span(event: MotionEvent, exclude: Int, focusX: Float, focusY: Float): Float {
        var sum = 0f
        var count = 0
        for (index in 0 until event.pointerCount) {
            if (index == exclude) continue
            val dx = event.getX(index) - focusX
            val dy = event.getY(index) - focusY
            sum += dx * dx + dy * dy
            count++
        }
        if (count < 2) return 0f
        return 2f * sqrt(sum / count.toFloat())
    }

    /**
     * Restores the identity transform and scrolls a ScrollView content to the top; a frame already
     * posted finds nothing pending and keeps the reset.
     */
    fun resetCanvasTransform() {
        pendingPanX = 0f
        pendingPanY = 0f
        pendingZoomFactor = 1f
        pinchActive = false
        singleFingerPanActive = false
        canvasScale = 1f
        canvasTranslationX = 0f
        canvasTranslationY = 0f
        (contentView as? ScrollView)?.scrollTo(0, 0)
        commitTransform()
        invalidate()
    }

    private companion object {
        /** 单指拖动平移的响应系数。 */
        const val SINGLE_PAN_RESPONSE = 0.88f

        /**
         * Spans and distances are in raw pixels, not dp.
         */
        const val MIN_SPAN = 18f
        const val PINCH_START_DISTANCE = 22f
        const val PINCH_START_RATIO = 0.10f
        /**
         * Fractions of finger motion applied to pan and of span change applied to zoom.
         */
        const val PAN_RESPONSE = 0.82f
        const val PINCH_RESPONSE = 0.55f
        const val MIN_ZOOM_DELTA = 0.012f
        /**
         * Limits for the committed scale, applied in every frame.
         */
        const val MIN_SCALE = 0.6f
        const val MAX_SCALE = 3.5f
        const val PAGE_SCROLL_DIRECTION_BIAS = 1.15f
    }
}
