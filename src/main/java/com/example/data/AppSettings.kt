/*
 * Immutable settings snapshot where every field has a default, so a bare AppSettings() is complete
 * and single values change through copy.
 */
package com.example.data

import com.example.security.AdminPasswordHelper

data class AppSettings(
    val privacyNoticeAcknowledgedAtMs: Long = 0L,
    val preferScreenPinningPrompt: Boolean = false,
    val hasCompletedInitialOnboarding: Boolean = false,
    val customBrowserAgent: String = AdminPasswordHelper.DEFAULT_BROWSER_AGENT,
    val adminPasswordHash: String = "ADMIN_PASSWORD_HASH_PLACEHOLDER",
    val adminPasswordSalt: String = "ADMIN_PASSWORD_SALT_PLACEHOLDER",
    val rememberLoginPassword: Boolean = false
) {
    /**
     * True only when both hash and salt are non-blank; a whitespace-only value counts as not
     * configured.
     */
    val isAdminPasswordConfigured: Boolean
        get() = adminPasswordHash.isNotBlank() && adminPasswordSalt.isNotBlank()
}
