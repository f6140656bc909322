/*
 * Gives Context a file-private Preferences DataStore named cbt_smkppn_settings, which the delegate
 * creates once and then reuses.
 */
package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.security.AdminPasswordHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.cbtSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "cbt_smkppn_settings")

/*
 * Keeps app settings in a preferences DataStore and exposes them as one stream of AppSettings.
 * settingsFlow maps every stored snapshot to AppSettings and fills in defaults for absent entries.
 * Each suspend setter runs a single edit transaction on its keys, and the flow re-emits
 * afterwards, so collectors see changes without polling.
 */
class SettingsManager(context: Context) {
    /**
     * Taken from the application context, so this manager never holds a shorter-lived context.
     */
    private val dataStore = context.applicationContext.cbtSettingsDataStore

    private object Keys {
        /**
         * These strings are the names stored on disk, so renaming one makes earlier saved values
         * read as defaults.
         */
        val PRIVACY_ACK_AT_MS = longPreferencesKey("privacy_ack_at_ms")
        val PREFER_SCREEN_PINNING = booleanPreferencesKey("prefer_screen_pinning")
        val HAS_COMPLETED_INITIAL_ONBOARDING = booleanPreferencesKey("has_completed_initial_onboarding")
        val CUSTOM_BROWSER_AGENT = stringPreferencesKey("custom_browser_agent")
        val ADMIN_PASSWORD_HASH = stringPreferencesKey("admin_password_hash")
        val ADMIN_PASSWORD_SALT = stringPreferencesKey("admin_password_salt")
        val REMEMBER_LOGIN_PASSWORD = booleanPreferencesKey("remember_login_password")
    }

    /**
     * An absent timestamp reads as 0L, so a stored 0 looks the same as never acknowledged.
     */
    val settingsFlow: Flow<AppSettings> = dataStore.data
        .map { preferences ->
            val privacyAckAtMs = preferences[Keys.PRIVACY_ACK_AT_MS] ?: 0L
            val preferScreenPinning = preferences[Keys.PREFER_SCREEN_PINNING] ?: false
            val hasCompletedInitialOnboarding = preferences[Keys.HAS_COMPLETED_INITIAL_ONBOARDING] ?: false
            // Only a missing entry falls back here, so an empty stored agent stays empty, unlike
            // the hash and salt below.
            val customBrowserAgent = preferences[Keys.CUSTOM_BROWSER_AGENT]
                ?: AdminPasswordHelper.DEFAULT_BROWSER_AGENT
            // Missing or blank stored credentials read as empty: no password is built in, so an
            // install has none configured until the administrator sets one up.
            val adminPasswordHashBase64 = preferences[Keys.ADMIN_PASSWORD_HASH]?.takeIf { it.isNotBlank() }
                ?: ""
            // The hash and salt fall back independently, so a stored hash with a blank salt also
            // reads as not configured.
            val adminPasswordSaltBase64 = preferences[Keys.ADMIN_PASSWORD_SALT]?.takeIf { it.isNotBlank() }
                ?: ""
            val rememberLoginPassword = preferences[Keys.REMEMBER_LOGIN_PASSWORD] ?: false

            AppSettings(
                privacyNoticeAcknowledgedAtMs = privacyAckAtMs,
                preferScreenPinningPrompt = preferScreenPinning,
                hasCompletedInitialOnboarding = hasCompletedInitialOnboarding,
                customBrowserAgent = customBrowserAgent,
                adminPasswordHash = adminPasswordHashBase64,
                adminPasswordSalt = adminPasswordSaltBase64,
                rememberLoginPassword = rememberLoginPassword
            )
        }

    suspend fun setPrivacyNoticeAcknowledged(timestampMs: Long) {
        dataStore.edit { prefs ->
            prefs[Keys.PRIVACY_ACK_AT_MS] = timestampMs
        }
    }

    suspend fun setPreferScreenPinningPrompt(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[Keys.PREFER_SCREEN_PINNING] = enabled
        }
    }

    /**
     * One edit writes all three keys together, so a reader never sees onboarding completed without
     * its timestamp.
     */
    suspend fun completeInitialOnboarding(timestampMs: Long, preferScreenPinning: Boolean) {
        dataStore.edit { prefs ->
            prefs[Keys.HAS_COMPLETED_INITIAL_ONBOARDING] = true
            prefs[Keys.PRIVACY_ACK_AT_MS] = timestampMs
            prefs[Keys.PREFER_SCREEN_PINNING] = preferScreenPinning
        }
    }

    suspend fun setCustomBrowserAgent(userAgent: String) {
        dataStore.edit { prefs ->
            prefs[Keys.CUSTOM_BROWSER_AGENT] = userAgent
        }
    }

    /**
     * Both values go in one edit, so they always change together; storing blank strings makes
     * settingsFlow report no password configured again.
     */
    suspend fun setAdminPasswordCredentials(hashBase64: String, saltBase64: String) {
        dataStore.edit { prefs ->
            prefs[Keys.ADMIN_PASSWORD_HASH] = hashBase64
            prefs[Keys.ADMIN_PASSWORD_SALT] = saltBase64
        }
    }

    suspend fun setRememberLoginPassword(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[Keys.REMEMBER_LOGIN_PASSWORD] = enabled
        }
    }
}
