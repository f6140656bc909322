/*
 * The start, onboarding, dashboard, start-exam and connectivity jobs, through MainActivity as the
 * app joins them.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.data.SettingsManager
import com.example.logging.ExamEventType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The reset rule is the outer link of the chain, so its `starting` callback runs before the
     * compose rule launches MainActivity. The app therefore always starts from emptied settings
     * and keystore, plus whatever the lambda adds.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall {
        // The camera permission is granted before launch, so the app can already see it when the
        // consent step runs.
        shadowOf(appContext as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
    }).around(compose)

    @Test
    fun firstRunGoesFromSplashToPreparationAndConsentOpensTheDashboard() {
        compose.onNodeWithTag("splash_app_title").assertExists()
        // The splash title exists right at launch, but the preparation screen only appears after
        // the splash moves on, so the test waits for its text.
        compose.waitForText("Persiapan ujian")

        compose.onNodeWithTag("consent_combined").performClick()
        compose.onNodeWithTag("prep_start_exam_button").performClick()
        compose.waitForText("Status Kesiapan Sistem")

        // Logging happens off the main thread, so the check polls rather than asserting at once.
        compose.eventually { ExamEventType.CAMERA_PERMISSION_GRANTED in compose.loggedTypes() }
        // A fresh SettingsManager reads the same DataStore the app wrote, proving the consent was
        // persisted and not only held in memory.
        val settings = runBlocking { SettingsManager(appContext).settingsFlow.first() }
        assertTrue(settings.hasCompletedInitialOnboarding)
        assertTrue(settings.preferScreenPinningPrompt)
    }
}

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall {
        completeOnboarding()
        // Level 45 of scale 50 is 45 * 100 / 50 = 90, which the dashboard must show as "Baterai
        // 90%".
        appContext.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
        )
    }).around(compose)

    @Test
    fun laterStartsGoStraightToTheDashboardWithItsCardsAndMenu() {
        compose.waitForText("Status Kesiapan Sistem")
        // Onboarding was completed before launch, so the preparation screen is skipped entirely.
        assertFalse(compose.screenTexts().contains("Persiapan ujian"))
        compose.onNodeWithTag("status_device").assertExists()
        assertTrue(compose.screenTexts().contains("Baterai 90%"))

        // The menu buttons live in a collapsible section and exist only after it is opened.
        compose.onNodeWithTag("toggle_info_section").performClick()
        listOf("guide_button", "rules_button", "privacy_button", "about_button", "logs_button", "browser_agent_button")
            .forEach { compose.onNodeWithTag(it).assertExists() }
    }

    @Test
    fun startingAnExamOpensTheExamScreenWithANewSession() {
        compose.waitForText("Status Kesiapan Sistem")
        compose.onNodeWithTag("start_exam_button").performClick()
        compose.onNodeWithTag("exam_webview").assertExists()

        val sessionId = compose.viewModel.examSessionState.value.sessionId
        // The whole id must be "EXAM-" plus eight uppercase hex digits. The id itself is the
        // failure message.
        assertTrue(sessionId, Regex("EXAM-[0-9A-F]{8}").matches(sessionId))
        compose.eventually { ExamEventType.EXAM_STARTED in compose.loggedTypes() }
        // The newest log entry carries the session id of the exam that was just started.
        assertEquals(sessionId, compose.viewModel.eventLogs.value.last().sessionId)
    }

    @Test
    fun connectivityChangesAreLoggedOnlyDuringAnExam() {
        compose.waitForText("Status Kesiapan Sistem")
        // No exam is running yet, so neither change may produce a NETWORK_ event.
        setOnline(true)
        setOnline(false)
        // Lets any work the callbacks posted run before checking that nothing was logged.
        compose.waitForIdle()
        assertFalse(compose.loggedTypes().any { it.name.startsWith("NETWORK_") })

        compose.onNodeWithTag("start_exam_button").performClick()
        compose.eventually { ExamEventType.EXAM_STARTED in compose.loggedTypes() }
        // Once the exam has started, regaining the internet is logged as NETWORK_RECONNECTED and
        // losing it as NETWORK_DISCONNECTED.
        setOnline(true)
        compose.eventually { ExamEventType.NETWORK_RECONNECTED in compose.loggedTypes() }
        setOnline(false)
        compose.eventually { ExamEventType.NETWORK_DISCONNECTED in compose.loggedTypes() }
    }
}
