/*
 * The exam screen's jobs through MainActivity: the locked-down browser, leaving the exam, camera
 * requests, file inputs and the page's protection reports, driven through the clients and bridge
 * the screen installs on its WebView.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.example.data.SettingsManager
import com.example.logging.ExamEventType
import com.example.logging.ViolationSeverity
import com.example.webview.ExtraordinaryCbtJsBridge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opens the exam from the dashboard and returns the exam WebView. */
fun AndroidComposeTestRule<*, MainActivity>.startExam(): WebView {
    // Waits for the dashboard so the start button exists before it is clicked.
    waitForText("Status Kesiapan Sistem")
    onNodeWithTag("start_exam_button").performClick()
    // Lets the exam screen compose and attach its WebView before the view tree is searched.
    waitForIdle()
    // Depth-first search from the given view, in child order, returning the first WebView found,
    // or null when the subtree holds none.
    fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // A missing WebView makes the !! throw, which fails the calling test.
    return find(activity.window.decorView)!!
}

/**
 * The object the exam screen registered as a JavaScript interface under "AndroidCbtExtension". The
 * cast fails if nothing, or some other type, was registered.
 */
val WebView.bridge get() = shadowOf(this).getJavascriptInterface("AndroidCbtExtension") as ExtraordinaryCbtJsBridge

/**
 * A main-frame GET with a user gesture and no redirect, so shouldOverrideUrlLoading can judge it
 * by its URL alone.
 */
private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * File chooser parameters in single-file mode with one accept type and an optional capture flag,
 * as a page's file input would send them.
 */
private class PageFileChooserParams(private val accept: String, private val capture: Boolean = false) : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(accept)
    override fun isCaptureEnabled() = capture
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent()
}

@RunWith(RobolectricTestRunner::class)
class ExamBrowserTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall {
        completeOnboarding()
        // A custom agent is stored before launch so the test can check that the exam WebView
        // adopts it.
        runBlocking { SettingsManager(appContext).setCustomBrowserAgent("SekolahCBT/7") }
    }).around(compose)

    // The entries of the running session only.
    private fun severitiesOf(type: ExamEventType) = compose.viewModel.eventLogs.value
        .filter { it.eventType == type && it.sessionId == compose.viewModel.examSessionState.value.sessionId }
        .map { it.severity }

    @Test
    fun theExamPageLoadsLockedDownOnTheExamHostUntilTheSessionEnds() {
        val webView = compose.startExam()
        val shadow = shadowOf(webView)
        // The first load goes to the exam host, the same value PackagedResourcesTest reads from
        // cbt_official_url.
        assertEquals("https://exam-portal.example", shadow.lastLoadedUrl)
        assertEquals("SekolahCBT/7", webView.settings.userAgentString)
        // Infix and binds tighter than !=, so this tests whether the FLAG_SECURE bit is set on the
        // window.
        assertTrue(compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertNotNull(shadow.getJavascriptInterface("AndroidCbtExtension"))

        // A finished page on a foreign host must not get the extension script. Nothing has been
        // evaluated yet in this test, so the last script is still null.
        shadow.webViewClient.onPageFinished(webView, "https://evil.example/")
        assertNull(shadow.lastEvaluatedJavascript)
        // On the exam host the injected script runs, recognisable by its loaded-marker name.
        shadow.webViewClient.onPageFinished(webView, "https://exam-portal.example/soal")
        assertTrue(shadow.lastEvaluatedJavascript.contains("__extraordinaryCbtAndroidExtLoaded"))

        // False lets the WebView load a same-host page. True blocks a foreign one, records its URL
        // in the session state and shows the banner.
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(webView, request("https://exam-portal.example/2")))
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, request("https://evil.example/x")))
        assertEquals("https://evil.example/x", compose.viewModel.examSessionState.value.blockedNavigationUrl)
        compose.onNodeWithTag("exam_blocked_banner").assertExists()

        // Ending the exam returns to the dashboard and logs EXAM_ENDED.
        compose.onNodeWithTag("exam_end_button").performClick()
        compose.waitForText("Status Kesiapan Sistem")
        compose.eventually { ExamEventType.EXAM_ENDED in compose.loggedTypes() }
    }

    @Test
    fun leavingTheExamWarnsThenAlertsUnlessAFileChooserIsOpen() {
        val webView = compose.startExam()
        val title = appContext.getString(R.string.warning_dialog_title)
        // Moving the scenario to CREATED and then back to RESUMED takes the activity through pause
        // and stop and back again, as when the user leaves the app and returns.
        fun leaveAndReturn() {
            compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
        }

        // The first unexcused departure shows the warning dialog and is logged with WARNING
        // severity.
        leaveAndReturn()
        compose.onNodeWithText(title).assertExists()
        compose.eventually { severitiesOf(ExamEventType.APP_BACKGROUND) == listOf(ViolationSeverity.WARNING) }
        compose.onNodeWithText("KEMBALI KE UJIAN").performClick()
        compose.onNodeWithText(title).assertDoesNotExist()

        // Repeats of one event type are debounced (RulesTest), so this gap keeps the second
        // departure from being dropped as a repeat.
        Thread.sleep(800)
        leaveAndReturn()
        // The second departure escalates to ALERT, so both severities appear in order.
        compose.eventually {
            severitiesOf(ExamEventType.APP_BACKGROUND) == listOf(ViolationSeverity.WARNING, ViolationSeverity.ALERT)
        }
        compose.onNodeWithText("KEMBALI KE UJIAN").performClick()

        // An open file chooser begins an authorized flow, so the next departure is logged as a
        // return from an official activity rather than as a third APP_BACKGROUND, and no dialog
        // appears.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, {}, PageFileChooserParams("application/pdf"))
        Thread.sleep(800)
        leaveAndReturn()
        compose.eventually {
            compose.viewModel.eventLogs.value.any { it.note.orEmpty().startsWith("Kembali dari aktivitas resmi") }
        }
        assertEquals(2, severitiesOf(ExamEventType.APP_BACKGROUND).size)
        compose.onNodeWithText(title).assertDoesNotExist()
    }

    @Test
    fun onlyTheExamHostGetsTheCameraAndOnlyItsVideo() {
        val webView = compose.startExam()
        val chrome = shadowOf(webView).webChromeClient

        // A foreign origin is denied at once and logged as CAMERA_ORIGIN_REJECTED, with no dialog.
        val foreign = FakePermissionRequest("https://evil.example", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(foreign)
        assertTrue(foreign.denied)
        compose.eventually { ExamEventType.CAMERA_ORIGIN_REJECTED in compose.loggedTypes() }

        // The exam origin first gets the rationale dialog, and the request stays undecided until
        // the user answers it.
        val exam = FakePermissionRequest("https://exam-portal.example", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(exam)
        compose.onNodeWithText("Izin Kamera").assertExists()
        assertNull(exam.granted)
        assertFalse(exam.denied)
        // The app already holds CAMERA when Allow is tapped. The grant then covers only video, and
        // the requested audio is left out.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Izinkan").performClick()
        compose.waitForIdle()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), exam.granted)
    }

    @Test
    fun fileInputsOpenThePhotoPickerOrTheCameraAndAnswerThePage() {
        // Granted before launch so the capture path can open the camera without asking.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.CAMERA)
        val webView = compose.startExam()
        val chrome = shadowOf(webView).webChromeClient
        val activity = shadowOf(compose.activity)
        // One entry per callback answer, with null kept as null, so the order of answers can be
        // compared.
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }

        // Without capture an image input opens the picker through startActivityForResult.
        // Returning true tells the WebView the app will answer the callback.
        assertTrue(chrome.onShowFileChooser(webView, callback, PageFileChooserParams("image/*")))
        val picker = activity.nextStartedActivityForResult.intent
        val photo = Uri.parse("content://media/picker/0/42")
        // Feeding the picked photo back must pass it to the page as a one-element list.
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        compose.waitForIdle()
        assertEquals(listOf(listOf(photo)), answers)

        // With capture set, the system camera is launched instead, with EXTRA_OUTPUT pointing into
        // the app's FileProvider authority.
        chrome.onShowFileChooser(webView, callback, PageFileChooserParams("image/*", capture = true))
        val camera = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The single-argument getParcelableExtra is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString()
        assertTrue(output, output.startsWith("content://com.example.cbtbrowser.fileprovider/"))
        // A cancelled capture answers the page with null, which is appended after the earlier
        // photo answer.
        activity.receiveResult(camera, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertEquals(listOf(listOf(photo), null), answers)
    }

    @Test
    fun theBridgeReportsListedBlockedActionsOnly() {
        val bridge = compose.startExam().bridge
        // An action name that is not on the list is ignored and sets no blocked state.
        bridge.onRestrictedAction("steal_answers", "x")
        assertNull(compose.viewModel.examSessionState.value.blockedNavigationUrl)

        // A listed action shows the banner and logs exactly one EXTENSION_BLOCKED_ACTION. The
        // earlier unknown name added none.
        bridge.onRestrictedAction("print_blocked", "x")
        compose.onNodeWithTag("exam_blocked_banner").assertExists()
        compose.eventually { ExamEventType.EXTENSION_BLOCKED_ACTION in compose.loggedTypes() }
        assertEquals(1, compose.loggedTypes().count { it == ExamEventType.EXTENSION_BLOCKED_ACTION })
    }
}
