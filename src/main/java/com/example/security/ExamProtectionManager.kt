/*
 * Applies and removes exam-mode restrictions on an Activity's window: secure and keep-screen-on
 * flags, immersive fullscreen with hidden system bars, touch filtering against overlays, and
 * LockTask screen pinning. enableExamProtection combines the flags, immersive mode and overlay
 * filtering. disableExamProtection clears the flags and shows the bars, but it leaves touch
 * filtering on the decor view in place. Pinning is handled separately, and stopScreenPinning calls
 * stopLockTask only when ActivityManager reports a lock-task state.
 */
package com.example.security

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object ExamProtectionManager {

    fun enableExamProtection(activity: Activity) {
        val window = activity.window ?: return
        // Block screenshots, screen recording and recents thumbnails, and keep the screen on.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Set on the decor view as well as through the window flag, and disableExamProtection
        // clears both.
        window.decorView.keepScreenOn = true
        
        applyImmersiveFullscreen(activity)
        applyOverlayProtection(window.decorView)
    }

    fun disableExamProtection(activity: Activity) {
        val window = activity.window ?: return
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_SECURE or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.decorView.keepScreenOn = false
        restoreSystemBars(activity)
    }

    fun applyImmersiveFullscreen(activity: Activity) {
        val window = activity.window ?: return
        // Lets content lay out behind the system bars, so hiding them gives true fullscreen with
        // no reserved insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Sticky immersive: a swipe in from an edge shows the bars briefly,
        // then they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun restoreSystemBars(activity: Activity) {
        val window = activity.window ?: return
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Apply overlay/tapjacking protection to a view hierarchy.
     *
     * - [View.setFilterTouchesWhenObscured](true): drops touches delivered while
     *   another window obscures this one.
     * - On API 29+ FLAG_WINDOW_IS_PARTIALLY_OBSCURED is additionally checked in
     *   [isTouchObscured].
     */
    fun applyOverlayProtection(view: View) {
        view.filterTouchesWhenObscured = true
    }

    /**
     * Returns true if the touch should be rejected due to overlay obstruction.
     *
     * Checks [MotionEvent.FLAG_WINDOW_IS_OBSCURED] (all API levels) and, on
     * API 29+, [MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED].
     */
    fun isTouchObscured(event: MotionEvent): Boolean {
        val fullyObscured = (event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0
        // FLAG_WINDOW_IS_PARTIALLY_OBSCURED exists only from API 29 (Q), so older devices check
        // only the fully-obscured flag.
        val partiallyObscured = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (event.flags and MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0
        } else false
        // Either flag is enough, so a touch is rejected even when another window covers only part
        // of this one.
        return fullyObscured || partiallyObscured
    }

    /**
     * Pin the app to the screen using Android LockTask.
     *
     * @return true if pinning was requested
     */
    fun startScreenPinning(activity: Activity): Boolean {
        return try {
            activity.startLockTask()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Release screen pinning if the app is currently pinned.
     */
    fun stopScreenPinning(activity: Activity) {
        try {
            // Checking the current state first means stopLockTask is called only while pinned, and
            // any exception is ignored.
            if (isScreenPinned(activity)) {
                activity.stopLockTask()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns true if the app is currently in LockTask (screen pinned) mode.
     */
    fun isScreenPinned(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        // Both the pinned and the fully locked lock-task states count as pinned.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }
}
