/*
 * Turns touches on the player into tap, long-press boost and brightness or volume callbacks, with
 * PlayerGestureTracker deciding the gesture. A down schedules the hold runnable and stops the
 * parent from intercepting. Moves feed the tracker and the level callbacks. Up and every cancel
 * path unschedule hold, call endBoost and close any open level change, with levelActive pairing
 * beginLevel with finishLevel.
 */
package com.galtedex.app

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

class PlayerGestureView(
    context: Context,
) : View(context) {
    var tap: () -> Unit = {}
    var beginBoost: () -> Boolean = { false }
    var endBoost: () -> Unit = {}
    var beginLevel: (Boolean) -> Unit = {}
    var changeLevel: (Boolean, Float) -> Unit = { _, _ -> }
    var finishLevel: () -> Unit = {}
    var gesturesEnabled: Boolean = true
        set(value) {
            if (field && !value) {
                cancelGesture()
            }
            field = value
        }

    private var levelActive = false

    private val tracker = PlayerGestureTracker(
        ViewConfiguration.get(context).scaledTouchSlop.toFloat(),
    )

    private val hold = Runnable {
        if (!gesturesEnabled || !tracker.hold()) {
            return@Runnable
        }
        if (!beginBoost()) {
            tracker.cancel()
        }
    }

    init {
        isClickable = true
        contentDescription = "视频手势区：两侧长按两倍速，左侧上下滑动调亮度，右侧上下滑动调音量"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun performClick(): Boolean {
        super.performClick()
        tap()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean { return when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // A fresh down first closes any gesture left open. The width read here then fixes left
            // or right for the whole gesture.
            cancelGesture()
            tracker.down(event.x, event.y, width.toFloat())
            if (gesturesEnabled) {
                postDelayed(
                    hold,
                    ViewConfiguration.getLongPressTimeout().toLong(),
                )
            }
            parent?.requestDisallowInterceptTouchEvent(true)
            true
        }
        MotionEvent.ACTION_MOVE -> {
            // A second finger or a pointer outside the view bounds abandons the gesture, and the
            // later up then fires no tap.
            val invalidPointer = event.pointerCount != 1 ||
                event.x < 0f ||
                event.x > width ||
                event.y < 0f ||
                event.y > height
            if (invalidPointer) {
                cancelGesture()
                return true
            }
            val mode = tracker.move(event.x, event.y)
            if (mode != PlayerGestureTracker.Mode.PENDING) {
                removeCallbacks(hold)
            }
            if (
                gesturesEnabled &&
                    (mode == PlayerGestureTracker.Mode.BRIGHTNESS ||
                        mode == PlayerGestureTracker.Mode.VOLUME)
            ) {
                if (!levelActive) {
                    levelActive = true
                    beginLevel(tracker.left)
                }
                // The fraction is measured from the down point, not from the previous move, so
                // each call carries the total drag so far.
                changeLevel(tracker.left, tracker.fraction(event.y, height.toFloat()))
            }
            true
        }
        MotionEvent.ACTION_UP -> {
            removeCallbacks(hold)
            // endBoost runs on every up, boost or not, so it must tolerate being called without
            // beginBoost.
            endBoost()
            if (levelActive) {
                levelActive = false
                finishLevel()
            }
            // Only a touch still PENDING counts as a tap. It goes through performClick, so
            // accessibility clicks take the same tap path.
            if (tracker.up()) {
                performClick()
            }
            parent?.requestDisallowInterceptTouchEvent(false)
            true
        }
        MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_POINTER_DOWN,
        -> {
            cancelGesture()
            true
        }
        else -> true
    } }

    fun cancelGesture() {
        removeCallbacks(hold)
        tracker.cancel()
        endBoost()
        if (levelActive) {
            levelActive = false
            finishLevel()
        }
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Left, right and side were computed from the old width, so a resize ends the gesture.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cancelGesture()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) {
            cancelGesture()
        }
        super.onWindowFocusChanged(hasWindowFocus)
    }

    override fun onDetachedFromWindow() {
        cancelGesture()
        super.onDetachedFromWindow()
    }
}
