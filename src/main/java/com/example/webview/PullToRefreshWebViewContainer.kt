/*
 * Wraps a single WebView and turns a downward drag, begun while the page sits at its top, into a
 * refresh request. onInterceptTouchEvent watches moves and claims the gesture once it is clearly
 * vertical and downward. onTouchEvent then shifts the WebView down with damping and reports
 * progress. On release it springs the view back and fires the refresh if the pull passed the
 * threshold. While isRefreshing is set, new pulls are ignored; clearing it also resets the offset.
 * attachWebView must be called before any of this has effect.
 */
package com.example.webview

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Container ringan untuk refresh tarik yang hanya aktif saat WebView berada di posisi paling atas.
 */
class PullToRefreshWebViewContainer(
    context: Context
) : FrameLayout(context) {

    var onRefreshTriggered: (() -> Unit)? = null
    var onPullStateChanged: ((pullFraction: Float, isActive: Boolean) -> Unit)? = null

    var isRefreshing: Boolean = false
        set(value) {
            field = value
            // If a drag is still under way, the offset is left for the release handling in
            // onTouchEvent to reset.
            if (!value && !isDragging) resetVisualOffset()
        }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val density = context.resources.displayMetrics.density
    /**
     * The threshold is compared against the damped pull. At density 2 it is 176 px, so the finger
     * must travel 352 px before a refresh will trigger.
     */
    private val triggerThresholdPx = TRIGGER_DISTANCE_DP * density
    private val maxPullVisualPx = MAX_PULL_VISUAL_DP * density
    private var targetWebView: WebView? = null
    private var startX = 0f
    private var startY = 0f
    private var isDragging = false
    private var currentPullFraction = 0f

    fun attachWebView(webView: WebView) {
        // Re-attaching the WebView already hosted here does nothing. Otherwise any previous child
        // is removed first.
        if (targetWebView === webView && webView.parent === this) return
        removeAllViews()
        targetWebView = webView
        addView(
            webView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }

    private fun canChildScrollUp(): Boolean {
        val webView = targetWebView ?: return false
        // The page counts as not at the top if either check reports a scroll offset.
        return webView.canScrollVertically(-1) || webView.scrollY > 0
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false leaves every event to the WebView, so its own scrolling works normally.
        if (!isEnabled || isRefreshing || canChildScrollUp()) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                isDragging = false
                currentPullFraction = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - startY
                val dx = ev.x - startX
                // The move must pass the touch slop and be 1.5 times steeper than sideways. For
                // example, dy 30 with dx 25 needs more than 37.5, so it is not claimed.
                if (dy > touchSlop && dy > abs(dx) * 1.5f) {
                    isDragging = true
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isDragging = false
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || (isRefreshing && !isDragging)) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val pull = (event.y - startY).coerceAtLeast(0f)
                val damped = pull * PULL_RESISTANCE
                // With density 2 and a raw pull of 300 px, the damped value is 150 and the
                // fraction is about 0.85. The view shifts by 67.5 px, below the 152 px cap.
                currentPullFraction = (damped / triggerThresholdPx).coerceIn(0f, 1.4f)
                targetWebView?.translationY = (damped * TRANSLATION_FACTOR).coerceAtMost(maxPullVisualPx)
                onPullStateChanged?.invoke(currentPullFraction, true)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A refresh needs the drag to have been claimed in onInterceptTouchEvent and the
                // fraction to have reached 1.
                val triggered = isDragging && currentPullFraction >= 1f
                isDragging = false
                currentPullFraction = 0f
                resetVisualOffset()
                onPullStateChanged?.invoke(0f, false)
                if (triggered) onRefreshTriggered?.invoke()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun resetVisualOffset() {
        // Animates the WebView back to its resting position over 180 ms instead of snapping.
        targetWebView?.animate()?.translationY(0f)?.setDuration(180)?.start()
    }

    companion object {
        private const val PULL_RESISTANCE = 0.5f
        private const val TRANSLATION_FACTOR = 0.45f
        private const val TRIGGER_DISTANCE_DP = 88f
        private const val MAX_PULL_VISUAL_DP = 76f
    }
}
