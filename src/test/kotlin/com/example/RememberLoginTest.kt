/*
 * Remembering the exam site's login: captured through the exam page's bridge, stored encrypted,
 * filled into the next login page, and wiped when the option is turned off.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.data.SettingsManager
import com.example.security.LoginCredentialStore
import com.example.security.SavedLoginCredentials
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RememberLoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall {
        completeOnboarding()
        // Remember-login is switched on before launch, so a login submitted through the bridge is
        // kept.
        runBlocking { SettingsManager(appContext).setRememberLoginPassword(true) }
    }).around(compose)

    /**
     * The raw preferences file the credential store writes to, read to inspect exactly what is on
     * disk.
     */
    private val prefs get() = appContext.getSharedPreferences("cbt_remembered_login_secure", Context.MODE_PRIVATE)

    @Test
    fun aSubmittedLoginIsStoredEncryptedFilledInNextTimeAndWipedWhenTurnedOff() {
        val webView = compose.startExam()
        // The bridge reports a submitted login, and the view model must then load back the same
        // pair.
        webView.bridge.onLoginFormSubmitted("siswa01", "rahasia")
        compose.waitForIdle()
        assertEquals(SavedLoginCredentials("siswa01", "rahasia"), compose.viewModel.loadSavedLoginCredentials())
        // Every stored value is joined into one string, and neither the username nor the password
        // may appear in it as plain text.
        val stored = prefs.all.values.joinToString()
        assertFalse(stored, "siswa01" in stored || "rahasia" in stored)

        // When the page reports that its login form is visible, the app evaluates a script holding
        // the saved username as a quoted string literal.
        webView.bridge.onLoginPageVisibilityChanged(true)
        compose.waitForIdle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"siswa01\""))

        // Turning the switch off erases the saved pair, so loading returns null.
        compose.onNodeWithTag("remember_login_switch").performClick()
        compose.waitForIdle()
        assertNull(compose.viewModel.loadSavedLoginCredentials())
    }

    @Test
    fun theStoreRefusesEmptyFieldsAndRejectsATamperedCiphertext() {
        val store = LoginCredentialStore(appContext)
        // A blank username or password is refused with false and nothing is stored, so load
        // returns null.
        assertFalse(store.save("", "rahasia"))
        assertFalse(store.save("siswa01", ""))
        assertNull(store.load())

        assertTrue(store.save("siswa01", "rahasia"))
        // The ciphertext is kept under login_ct.
        val ct = prefs.getString("login_ct", null)!!
        // Swaps only the first character between 'A' and 'B', keeping the length. A new store
        // instance must then reject the stored value and return null.
        prefs.edit().putString("login_ct", (if (ct[0] == 'A') "B" else "A") + ct.substring(1)).commit()
        assertNull(LoginCredentialStore(appContext).load())
    }
}
