/*
 * The admin browser-agent screen behind the administrator password: setting one up on a fresh
 * install, unlocking, saving a cleaned agent and changing the password.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import com.example.data.SettingsManager
import com.example.security.AdminPasswordHelper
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

/**
 * Robolectric runs MainActivity and its Compose UI on the JVM, so the settings written in setup
 * and the screen's own writes go to the test's local storage.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserAgentTest {
    /**
     * The compose rule launches MainActivity. It is the inner link of the chain below, so the
     * activity starts only after the install setup has stored its settings.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Hashed once for each test instance. Its hash and salt are stored as the starting
     * credentials, and the hash is compared again after the change to prove that a new hash was
     * written.
     */
    private val stored = AdminPasswordHelper.hashPassword("guru-rahasia")

    /**
     * The install rule is the outer link, so onboarding and the stored admin credentials exist
     * before the compose rule opens the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall {
        completeOnboarding()
        // Writing the credentials directly means the screen opens in unlock mode rather than in
        // the setup mode covered by the second test class.
        runBlocking { SettingsManager(appContext).setAdminPasswordCredentials(stored.hashBase64, stored.saltBase64) }
    }).around(compose)

    /**
     * Blocks on the first value the settings flow emits, so each call reads what is stored at that
     * moment. That makes it usable inside eventually while a save is still in progress.
     */
    private fun settings() = runBlocking { SettingsManager(appContext).settingsFlow.first() }

    @Test
    fun passwordUnlocksTheEditorWhichSavesACleanAgentAndChangesThePassword() {
        compose.waitForText("Status Kesiapan Sistem")
        // The browser-agent entry sits in the collapsible info section, so the section is expanded
        // and the button scrolled into view first.
        compose.onNodeWithTag("toggle_info_section").performClick()
        compose.onNodeWithTag("browser_agent_button").performScrollTo().performClick()

        // A wrong password must show the error text and must not reveal the editor.
        compose.onNodeWithTag("admin_password_field").performTextInput("guru-salah")
        compose.onNodeWithTag("admin_unlock_button").performClick()
        compose.onNodeWithTag("admin_error_text").assertTextEquals("Password administrator salah.")
        compose.onNodeWithTag("browser_agent_field").assertDoesNotExist()

        // Replacement rather than input, so the wrong text already in the field is overwritten
        // instead of extended.
        compose.onNodeWithTag("admin_password_field").performTextReplacement("guru-rahasia")
        compose.onNodeWithTag("admin_unlock_button").performClick()
        // A successful unlock removes the password field from the tree.
        compose.onNodeWithTag("admin_password_field").assertDoesNotExist()

        // Worked case: "  My\tAgent  " loses its outer spaces and the tab, which gives "MyAgent",
        // the same cleaning that RulesTest checks on sanitizeBrowserAgent.
        compose.onNodeWithTag("browser_agent_field").performTextReplacement("  My\tAgent  ")
        compose.onNodeWithTag("browser_agent_save_button").performClick()
        // Saving is asynchronous, so the stored value is polled until it appears.
        compose.eventually { settings().customBrowserAgent == "MyAgent" }
        // The field itself must now show the cleaned value, read from its EditableText semantics,
        // and not the raw text that was typed.
        assertEquals(AnnotatedString("MyAgent"), compose.onNodeWithTag("browser_agent_field")
            .fetchSemanticsNode().config[SemanticsProperties.EditableText])

        // The change-password form sits below the editor, so each field is scrolled to before it
        // is typed into.
        compose.onNodeWithTag("admin_current_password_field").performScrollTo().performTextInput("guru-rahasia")
        compose.onNodeWithTag("admin_new_password_field").performScrollTo().performTextInput("guru-baru-2")
        compose.onNodeWithTag("admin_change_password_button").performScrollTo().performClick()
        compose.onNodeWithTag("admin_status_text").assertTextEquals("Password administrator berhasil diubah.")
        // The new hash reaches the view model's settings asynchronously. Once it differs, the new
        // password must verify and the old one must not.
        compose.eventually { compose.viewModel.appSettings.value.adminPasswordHash != stored.hashBase64 }
        assertTrue(compose.viewModel.verifyAdminPassword("guru-baru-2"))
        assertFalse(compose.viewModel.verifyAdminPassword("guru-rahasia"))
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowserAgentSetupTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall { completeOnboarding() }).around(compose)

    @Test
    fun aFreshInstallHasNoAdminPasswordUntilOneIsSetUp() {
        compose.waitForText("Status Kesiapan Sistem")
        compose.onNodeWithTag("toggle_info_section").performClick()
        compose.onNodeWithTag("browser_agent_button").performScrollTo().performClick()

        // With no stored password the unlock field is absent and the setup fields appear instead.
        compose.onNodeWithTag("admin_password_field").assertDoesNotExist()
        compose.onNodeWithTag("admin_setup_password_field").performTextInput("guru-baru-1")
        compose.onNodeWithTag("admin_setup_repeat_field").performTextInput("guru-baru-1")
        compose.onNodeWithTag("admin_setup_button").performClick()
        compose.onNodeWithTag("admin_status_text").assertTextEquals("Password administrator berhasil dibuat.")
        // Creating the password unlocks the editor at once, without a separate unlock step.
        compose.onNodeWithTag("browser_agent_field").assertExists()
        // Waits for the configured flag to reach the view model before it checks the new password.
        compose.eventually { compose.viewModel.appSettings.value.isAdminPasswordConfigured }
        assertTrue(compose.viewModel.verifyAdminPassword("guru-baru-1"))
    }
}
