/*
 * The rules the jobs rest on, each part on its own: flow authorization windows, lifecycle
 * excuses, violation escalation and debounce, the origin allowlist, admin passwords, the file
 * chooser's routing and the camera request's life across navigation.
 */
package com.example

import android.app.Activity
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.example.camera.CameraOriginValidator
import com.example.camera.WebViewCameraPermissionManager
import com.example.data.SettingsManager
import com.example.logging.ExamEventType
import com.example.logging.ExamLogEntry
import com.example.logging.ViolationManager
import com.example.logging.ViolationRepository
import com.example.logging.ViolationSeverity
import com.example.security.ActivityMonitor
import com.example.security.AdminPasswordHelper
import com.example.security.AuthorizedFlowType
import com.example.security.AuthorizedSystemFlowManager
import com.example.webview.ExamFileChooserManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Unconfined dispatcher starts the manager's coroutines on the calling thread, but storing can
 * still finish later, hence awaitLogs.
 */
private fun violationManager() =
    ViolationManager(ViolationRepository(appContext), scope = CoroutineScope(Dispatchers.Unconfined))

/**
 * Polls for up to 5 s until at least count entries exist, then waits 50 ms more so entries beyond
 * count also show. It returns whatever is there even after the deadline, so a shortfall fails the
 * caller's assertion.
 */
private fun ViolationManager.awaitLogs(count: Int): List<ExamLogEntry> {
    val deadline = System.currentTimeMillis() + 5_000
    while (logs.value.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
    Thread.sleep(50)
    return logs.value
}

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val fresh = freshInstall()

    @Test
    fun flowsAuthorizeUntilTheirClampedExpiryAndForAShortGraceAfterAnExplicitEnd() {
        // The clock is passed in as a lambda, so moving now moves the managers' sense of time.
        var now = 10_000L
        val flows = AuthorizedSystemFlowManager { now }
        // Asked for 500 ms but still authorized at 11_999 and expired at 12_000, so the timeout is
        // raised to a minimum. Expiry is 10_000 + 2_000, and the end bound is exclusive.
        flows.beginFlow(AuthorizedFlowType.PHOTO_PICKER, "foto", timeoutMs = 500)
        now = 11_999
        assertEquals("Pemilih Foto Jawaban", flows.currentAuthorizedFlowLabel())
        now = 12_000
        assertFalse(flows.isSystemFlowAuthorized())

        // Ended at 12_000 but still authorized at 13_500 and not at 13_501, which is a 1_500 ms
        // grace with an inclusive end.
        val id = flows.beginFlow(AuthorizedFlowType.CAMERA_PERMISSION_DIALOG, "kamera")
        flows.endFlow(id)
        now = 13_500
        assertTrue(flows.isSystemFlowAuthorized())
        now = 13_501
        assertFalse(flows.isSystemFlowAuthorized())

        // clearAll removes a running flow with no grace at all.
        flows.beginFlow(AuthorizedFlowType.FILE_CHOOSER, "berkas")
        flows.clearAll()
        assertFalse(flows.isSystemFlowAuthorized())
    }

    @Test
    fun anAuthorizedDepartureIsExcusedWhileAnUnexcusedOneCountsOnceAcrossPauseAndStop() {
        var now = 100_000L
        val flows = AuthorizedSystemFlowManager { now }
        val manager = violationManager()
        // The monitor reads the same clock as the flows, so away times use the test's numbers.
        val monitor = ActivityMonitor(flows, manager) { now }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Before the exam is active, leaving counts nothing.
        monitor.onActivityPaused(false)
        assertEquals(0, manager.uiState.value.unexcusedSwitchCount)

        monitor.setExamActive(true)
        // While a camera-capture flow runs, the departure is excused. On resume a single
        // APP_RESUMED entry holds the flow's label and the 4_000 ms spent away.
        flows.beginFlow(AuthorizedFlowType.SYSTEM_CAMERA_CAPTURE, "foto")
        monitor.onActivityPaused(false)
        monitor.onActivityStopped(false)
        now += 4_000
        monitor.onActivityResumed(activity)
        // Clearing the flow after the return makes the next departure unexcused.
        flows.clearAll()
        val excused = manager.awaitLogs(1).single()
        assertEquals(ExamEventType.APP_RESUMED, excused.eventType)
        assertEquals("Kembali dari aktivitas resmi: Kamera Sistem untuk Jawaban", excused.note)
        assertEquals(4_000L, excused.durationMs)

        // Pause, stop and focus loss from one departure count as one switch, not as a focus loss,
        // and they open the warning dialog.
        now += 1_000
        monitor.onActivityPaused(false)
        monitor.onActivityStopped(false)
        monitor.onWindowFocusChanged(activity, false)
        assertEquals(1, manager.uiState.value.unexcusedSwitchCount)
        assertEquals(0, manager.uiState.value.focusLossCount)
        assertTrue(manager.uiState.value.warningDialogVisible)
    }

    @Test
    fun violationsEscalateAndRepeatsOfOneTypeAreDebounced() {
        val manager = violationManager()
        manager.startSession("EXAM-ABCDEF12")
        // The first violation gives WARNING.
        manager.recordUnexcusedFocusLoss()
        assertEquals(ViolationSeverity.WARNING, manager.uiState.value.severity)
        manager.dismissWarningDialog()
        // After the dismissal, multi-window gives ALERT but does not add to focusLossCount, which
        // stays at 1.
        manager.recordMultiWindowDetected()
        assertEquals(ViolationSeverity.ALERT, manager.uiState.value.severity)
        assertEquals(1, manager.uiState.value.focusLossCount)
        // Further violations leave the severity at ALERT.
        manager.recordUnexcusedBackground()
        manager.recordUnexcusedFocusLoss()
        assertEquals(ViolationSeverity.ALERT, manager.uiState.value.severity)

        // The second WEBVIEW_ERROR is dropped as a repeat, while bypassDebounce logs the third.
        // The notes are sorted because storage order is not relied on.
        manager.recordEvent(ExamEventType.WEBVIEW_ERROR, note = "satu")
        manager.recordEvent(ExamEventType.WEBVIEW_ERROR, note = "dua")
        manager.recordEvent(ExamEventType.WEBVIEW_ERROR, note = "tiga", bypassDebounce = true)
        // A second endSession adds nothing, so only one EXAM_ENDED is logged.
        manager.endSession()
        manager.endSession()
        // Logged after the session ended, so the entry carries the "GENERAL" session id.
        manager.recordEvent(ExamEventType.APP_RESUMED)
        val logs = manager.awaitLogs(9)
        assertEquals(listOf("satu", "tiga"), logs.filter { it.eventType == ExamEventType.WEBVIEW_ERROR }.map { it.note }.sortedBy { it })
        assertEquals(1, logs.count { it.eventType == ExamEventType.EXAM_ENDED })
        // The second focus loss was debounced, so only one APP_FOCUS_LOST entry exists.
        assertEquals(1, logs.count { it.eventType == ExamEventType.APP_FOCUS_LOST })
        assertEquals("GENERAL", logs.single { it.eventType == ExamEventType.APP_RESUMED }.sessionId)
        assertFalse(manager.uiState.value.warningDialogVisible)
    }

    @Test
    fun onlyHttpsOnTheAllowedHostsAndDefaultPortMayOpenTheCameraOrTheMainFrame() {
        // Host matching ignores case, and an explicit 443 counts as the default HTTPS port.
        assertTrue(CameraOriginValidator.isCameraOriginAllowed(Uri.parse("https://EXAM-PORTAL.example:443")))
        // Plain http is refused even on the exam host.
        assertFalse(CameraOriginValidator.isCameraOriginAllowed(Uri.parse("http://exam-portal.example")))
        // A non-default port is refused, and so is a host that only starts with the exam host
        // name.
        assertFalse(CameraOriginValidator.isMainFrameNavigationAllowed(Uri.parse("https://exam-portal.example:8443/")))
        assertFalse(CameraOriginValidator.isMainFrameNavigationAllowed(Uri.parse("https://exam-portal.example.evil.example/")))
        // Extra hosts are trimmed and matched without regard to case. The validator keeps this
        // state across tests, so it is reset to empty afterwards.
        CameraOriginValidator.setAdditionalVerifiedHosts(setOf(" Cadangan.Example ", ""))
        assertTrue(CameraOriginValidator.isMainFrameNavigationAllowed(Uri.parse("https://cadangan.example/ujian")))
        CameraOriginValidator.setAdditionalVerifiedHosts(emptySet())
        // Subresources are judged by scheme: secure WebSocket is allowed on any host, plain http
        // is not.
        assertTrue(CameraOriginValidator.isSubresourceAllowed(Uri.parse("wss://cdn.example/socket")))
        assertFalse(CameraOriginValidator.isSubresourceAllowed(Uri.parse("http://cdn.example/a.js")))
    }

    @Test
    fun adminPasswordsVerifyOnlyThemselvesAndAgentsAreCleaned() = runBlocking {
        val hashed = AdminPasswordHelper.hashPassword("guru-rahasia")
        assertTrue(AdminPasswordHelper.verifyPassword("guru-rahasia", hashed.hashBase64, hashed.saltBase64))
        // A change to a single letter's case fails.
        assertFalse(AdminPasswordHelper.verifyPassword("guru-rahasiA", hashed.hashBase64, hashed.saltBase64))
        // A salt that is not valid Base64 yields false rather than an exception.
        assertFalse(AdminPasswordHelper.verifyPassword("guru-rahasia", hashed.hashBase64, "%%%"))
        assertEquals("ab", AdminPasswordHelper.sanitizeBrowserAgent("  a\tb\n\u007F "))
        // Longer agents are cut to 512 characters.
        assertEquals(512, AdminPasswordHelper.sanitizeBrowserAgent("x".repeat(600)).length)

        val settings = SettingsManager(appContext)
        // A blank hash and salt leave the password marked as not configured.
        settings.setAdminPasswordCredentials("", " ")
        assertFalse(settings.settingsFlow.first().isAdminPasswordConfigured)
    }

    @Test
    fun theFileChooserRoutesDocumentsAndFallsBackToPhotosWhenCaptureIsDenied() {
        val launched = mutableListOf<String>()
        val answers = mutableListOf<List<Uri>?>()
        val flows = AuthorizedSystemFlowManager()
        val chooser = ExamFileChooserManager(
            appContext, flows, violationManager(),
            onLaunchSinglePhotoPicker = { launched += "photo" },
            onLaunchMultiplePhotoPicker = { launched += "photos" },
            onLaunchDocumentPicker = { types, multiple -> launched += "docs:${types.toList()}:$multiple" },
            onLaunchSystemCamera = { launched += "camera" },
            onRequestCameraPermissionForCapture = { launched += "permission" },
            onShowMessage = { launched += "message" },
        )
        // Multiple mode, so document picks are launched with multiple set to true.
        fun params(capture: Boolean, vararg types: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        // The cast lets a null result through as null.
        val callback = ValueCallback<Array<Uri>> { answers += (it as Array<Uri>?)?.toList() }

        // From "application/pdf, .docx" only the MIME entry is kept, and the picker launch opens
        // an authorized flow.
        chooser.onShowFileChooser(callback, params(false, "application/pdf, .docx"))
        assertEquals("docs:[application/pdf]:true", launched.last())
        assertTrue(flows.isSystemFlowAuthorized())
        // An empty result answers the page with null.
        chooser.onMultipleUrisResult(emptyList())
        assertEquals(listOf<List<Uri>?>(null), answers)
        chooser.onShowFileChooser(callback, params(false, ".pdf", ".docx"))
        assertEquals("docs:[*/*]:true", launched.last())

        // Capture with camera permission denied asks for the permission, shows a message and then
        // falls back to the single photo picker.
        chooser.onShowFileChooser(callback, params(true, "image/*"))
        chooser.onCameraPermissionResultForCapture(false)
        assertEquals(listOf("permission", "message", "photo"), launched.takeLast(3))
        val picked = Uri.parse("content://media/1")
        chooser.onSingleUriResult(picked)
        assertEquals(listOf(picked), answers.last())
    }

    @Test
    fun aPendingCameraRequestIsDeniedByNavigationAndADismissedRationaleShowsTheBanner() {
        var permissionAsked = 0
        // The lambda counts how often the Android permission is requested.
        val camera = WebViewCameraPermissionManager(appContext, AuthorizedSystemFlowManager(), violationManager()) { permissionAsked++ }
        val audioOnly = FakePermissionRequest("https://exam-portal.example", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        // An audio-only request is denied at once.
        camera.onPermissionRequest(audioOnly)
        assertTrue(audioOnly.denied)

        val first = FakePermissionRequest("https://exam-portal.example", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // A navigation between the system request and its result denies the pending request, so
        // the late grant is not applied. The system is asked once.
        camera.onPermissionRequest(first)
        camera.confirmRationaleAndRequestSystemPermission()
        camera.onPageNavigated()
        camera.onAndroidPermissionResult(true)
        assertTrue(first.denied)
        assertNull(first.granted)
        assertEquals(1, permissionAsked)

        val second = FakePermissionRequest("https://exam-portal.example", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        // Dismissing the rationale denies the request and shows the info banner.
        camera.onPermissionRequest(second)
        camera.dismissRationaleDialog()
        assertTrue(second.denied)
        assertTrue(camera.uiState.value.showInfoBanner)
    }
}
