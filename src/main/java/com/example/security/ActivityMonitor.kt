/*
 * Turns activity lifecycle, focus and multi-window events during an exam into ViolationManager
 * calls, excusing departures while AuthorizedSystemFlowManager reports an authorized system flow.
 * Pause or stop marks the app as backgrounded and stamps the time, focus loss is flagged
 * separately, and resume reports the absence with its duration, then clears that state. Nothing is
 * recorded until setExamActive(true), and setExamActive(false) resets the tracking fields.
 */
package com.example.security

import android.app.Activity
import com.example.logging.ViolationManager

/**
 * Mengintegrasikan berbagai event aktivitas (onPause, onStop, onResume, onWindowFocusChanged,
 * onMultiWindowModeChanged) untuk mendukung deteksi kecurangan canggih.
 * Menjaga stabilitas: menggabungkan event berurutan dengan debounce agar satu aksi user tidak
 * tercatat ganda, dan mengabaikan transisi saat dialog sistem otomatis sedang aktif.
 */
class ActivityMonitor(
    private val authorizedSystemFlowManager: AuthorizedSystemFlowManager,
    private val violationManager: ViolationManager,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    @Volatile
    private var isExamActive = false

    private var wasInBackground = false
    private var backgroundEnteredAtMs = 0L
    // Not cleared by setExamActive or resume, so the debounce window still applies across those
    // calls.
    private var lastPauseHandledAtMs = 0L
    private var pendingAuthorizedReason: String? = null
    private var hadUnexcusedFocusLoss = false

    fun setExamActive(active: Boolean) {
        isExamActive = active
        if (!active) {
            wasInBackground = false
            backgroundEnteredAtMs = 0L
            pendingAuthorizedReason = null
            hadUnexcusedFocusLoss = false
        }
    }

    /**
     * onPause() dipanggil tepat sebelum backgrounding. Di sini backgrounding otomatis dicatat
     * sebagai anomali; jika ada flow sistem resmi yang terotorisasi, backgrounding dianggap sah.
     */
    fun onActivityPaused(isChangingConfigurations: Boolean) {
        if (!isExamActive || isChangingConfigurations) return

        val now = clock()
        // Example: a pause handled at 10,000 ms makes one at 10,300 ms return here, while one at
        // 10,500 ms is handled because the gap is not below 500.
        if (now - lastPauseHandledAtMs < LIFECYCLE_DEBOUNCE_MS) return
        lastPauseHandledAtMs = now

        // An authorized flow stores only its label and start time; wasInBackground stays false, so
        // no violation is recorded and resume reports the return with that label.
        if (authorizedSystemFlowManager.isSystemFlowAuthorized()) {
            pendingAuthorizedReason = authorizedSystemFlowManager.currentAuthorizedFlowLabel()
                ?: "Aktivitas sistem resmi"
            backgroundEnteredAtMs = now
            return
        }

        wasInBackground = true
        backgroundEnteredAtMs = now
        violationManager.recordUnexcusedBackground()
    }

    /**
     * onStop() mengonfirmasi aplikasi benar-benar tidak terlihat (mis. beralih ke aplikasi lain).
     */
    fun onActivityStopped(isChangingConfigurations: Boolean) {
        if (!isExamActive || isChangingConfigurations) return
        // Skips when pause already recorded the departure, so one trip away counts once. If pause
        // was excused but the flow has ended by stop, this records it and keeps the pause time as
        // the start.
        if (wasInBackground) return
        if (authorizedSystemFlowManager.isSystemFlowAuthorized()) return

        wasInBackground = true
        if (backgroundEnteredAtMs == 0L) {
            backgroundEnteredAtMs = clock()
        }
        violationManager.recordUnexcusedBackground()
    }

    /**
     * onResume() dipanggil saat aplikasi kembali ke foreground. Menghitung durasi ketidakhadiran
     * dan mencatat kembalinya aplikasi bila sebelumnya berada di background atau di flow sistem resmi.
     */
    fun onActivityResumed(activity: Activity) {
        if (!isExamActive) return

        ExamProtectionManager.applyImmersiveFullscreen(activity)

        val now = clock()
        // Null when no departure time was stamped; paused at 5,000 ms and resumed at 12,000 ms
        // gives 7,000, and a clock that moved backwards gives 0.
        val durationMs = if (backgroundEnteredAtMs > 0L) {
            (now - backgroundEnteredAtMs).coerceAtLeast(0L)
        } else {
            null
        }

        // A bare focus loss is not reported here; its return is handled by recordFocusRestored.
        if (wasInBackground || pendingAuthorizedReason != null) {
            violationManager.recordAppResumed(
                backgroundDurationMs = durationMs,
                authorizedReason = pendingAuthorizedReason
            )
        }

        wasInBackground = false
        backgroundEnteredAtMs = 0L
        pendingAuthorizedReason = null
        hadUnexcusedFocusLoss = false
    }

    /**
     * onWindowFocusChanged() membantu mendeteksi recent apps (Window kehilangan fokus),
     * split screen, atau multi-window sebelum event lifecycle sempat terpicu.
     */
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        if (!isExamActive) return

        if (hasFocus) {
            ExamProtectionManager.applyImmersiveFullscreen(activity)
            if (hadUnexcusedFocusLoss) {
                hadUnexcusedFocusLoss = false
                violationManager.recordFocusRestored()
            }
            return
        }

        // Focus loss during a recorded background or an authorized flow is ignored so one
        // departure is not counted twice.
        val alreadyCapturedByLifecycle = wasInBackground ||
            authorizedSystemFlowManager.isSystemFlowAuthorized()
        if (alreadyCapturedByLifecycle) return

        hadUnexcusedFocusLoss = true
        violationManager.recordUnexcusedFocusLoss()
    }

    /**
     * onMultiWindowModeChanged() mendeteksi split screen / free-form.
     */
    fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        if (!isExamActive) return
        // Only entering multi-window is recorded; leaving it is ignored.
        if (isInMultiWindowMode) {
            violationManager.recordMultiWindowDetected()
        }
    }

    companion object {
        // Jendela debounce agar event onPause berurutan tidak tercatat dua kali.
        private const val LIFECYCLE_DEBOUNCE_MS = 500L
    }
}
