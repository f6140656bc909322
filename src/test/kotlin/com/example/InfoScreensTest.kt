/*
 * The dashboard's guide, rules, privacy and about screens, and the privacy link on the first-run
 * preparation screen: each opens its own text and both kinds of back return to where it came from.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val DASHBOARD = "Status Kesiapan Sistem"

/** Waits until [shown] is on screen and [gone] is not, so a half-finished transition never passes. */
private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>.showsOnly(shown: String, gone: String) =
    eventually { screenTexts().let { t -> t.any { shown in it } && t.none { gone in it } } }

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    private val name = TestName()

    // Only the first-run test starts before onboarding; the others start on the dashboard.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(name)
        .around(freshInstall { if (!name.methodName.startsWith("firstRun")) completeOnboarding() })
        .around(compose)

    @Test
    fun infoMenuScreensShowTheirTextAndArrowOrSystemBackReturnsToTheDashboard() {
        compose.waitForText(DASHBOARD)
        compose.onNodeWithTag("toggle_info_section").performClick()
        listOf(
            "guide_button" to "5. Mode Sematkan Layar & Proteksi Browser",
            "rules_button" to "Kewajiban Peserta Ujian",
            "privacy_button" to "7. Izin Aplikasi yang Digunakan",
            "about_button" to "Sistem Operasi: Android 15 (API 35)",
        ).forEachIndexed { i, (button, text) ->
            compose.onNodeWithTag(button).performScrollTo().performClick()
            compose.showsOnly(text, DASHBOARD)
            if (i % 2 == 0) compose.onNodeWithContentDescription("Kembali").performClick()
            else compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.showsOnly(DASHBOARD, text)
        }
    }

    @Test
    fun firstRunPreparationPrivacyLinkOpensThePolicyAndBackReturnsToPreparation() {
        compose.waitForText("Persiapan ujian")
        compose.onNodeWithText("Baca Kebijakan Privasi").performScrollTo().performClick()
        compose.showsOnly("7. Izin Aplikasi yang Digunakan", "Persiapan ujian")
        compose.onNodeWithContentDescription("Kembali").performClick()
        compose.showsOnly("Persiapan ujian", "7. Izin Aplikasi yang Digunakan")
    }
}
