/*
 * The app's start command under Robolectric, its host here: `mvn -B -q test -Dtest=AppStart`
 * (see README). It launches MainActivity with the stand-ins from stubs/ installed, as on a fresh
 * install, and prints the text of each screen it shows while it moves from the splash to the next
 * screen. Its name does not end in Test, so the normal test run leaves it out.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall()).around(compose)

    @Test
    fun start() {
        compose.mainClock.autoAdvance = false
        var shown = emptyList<String>()
        repeat(60) {
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            val texts = compose.screenTexts()
            if (texts.isNotEmpty() && texts != shown) {
                shown = texts
                println("---- screen ----")
                texts.forEach { println("  $it") }
            }
            val splashGone = "CBT EXAMPLE SCHOOL" !in texts
            if (splashGone && ("Persiapan ujian" in texts || "Status Kesiapan Sistem" in texts)) return
            Thread.sleep(20)
        }
    }
}
