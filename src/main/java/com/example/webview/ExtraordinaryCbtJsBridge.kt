/*
 * Relays events from page JavaScript in a WebView to the exam session. A restricted-action report
 * becomes a banner plus a logged warning. Login-page detection is forwarded as a flag, and
 * submitted login fields are passed on only when the saving predicate allows it. Callbacks default
 * to no-ops and saving defaults to off, so a bridge built with only the two managers records
 * violations and ignores login events.
 */
package com.example.webview

import android.webkit.JavascriptInterface
import com.example.logging.ExamEventType
import com.example.logging.ViolationManager
import com.example.logging.ViolationSeverity
import com.example.session.ExamSessionManager

class ExtraordinaryCbtJsBridge(
    private val sessionManager: ExamSessionManager,
    private val violationManager: ViolationManager,
    private val shouldSaveLoginCredentials: () -> Boolean = { false },
    private val onLoginPageDetected: (Boolean) -> Unit = {},
    private val onCaptureLoginCredentials: (String, String) -> Unit = { _, _ -> }
) {
    @JavascriptInterface
    fun onRestrictedAction(actionKey: String?, message: String?) {
        // Null or unlisted action keys return silently, so page script can raise only the five
        // listed kinds.
        val safeType = actionKey?.takeIf { it in ALLOWED_ACTIONS } ?: return
        // Each listed key maps to fixed text, so the banner and log never show the page-supplied
        // message for those keys.
        val safeDetails = when (safeType) {
            "popup_blocked" -> "Pembukaan tab atau pop-up baru diblokir oleh proteksi CBT."
            "external_url_blocked" -> "Tautan ke luar domain resmi CBT diblokir."
            "print_blocked" -> "Fitur cetak halaman diblokir selama ujian."
            "clipboard_blocked" -> "Salin/tempel teks dinonaktifkan selama ujian."
            "shortcut_blocked" -> "Pintasan browser diblokir selama ujian."
            else -> message?.take(100) ?: "Tindakan diblokir oleh proteksi CBT."
        }
        sessionManager.showBlockedNavigationBanner(safeDetails)
        // The app state is the key uppercased, so "print_blocked" is logged as "PRINT_BLOCKED".
        violationManager.recordEvent(
            eventType = ExamEventType.EXTENSION_BLOCKED_ACTION,
            severity = ViolationSeverity.WARNING,
            appState = safeType.uppercase(),
            note = safeDetails
        )
    }

    @JavascriptInterface
    fun onLoginPageVisibilityChanged(hasPasswordField: Boolean) {
        onLoginPageDetected(hasPasswordField)
    }

    @JavascriptInterface
    fun onLoginFormSubmitted(username: String?, password: String?) {
        // The predicate is read on every submit, so changing the setting takes effect on the next
        // form.
        if (!shouldSaveLoginCredentials()) return
        // The username is trimmed and the password is not. Both are capped at 256 characters, and
        // a null value becomes empty and is then rejected below.
        val cleanUsername = username?.trim().orEmpty().take(256)
        val cleanPassword = password.orEmpty().take(256)
        if (cleanUsername.isNotEmpty() && cleanPassword.isNotEmpty()) {
            onCaptureLoginCredentials(cleanUsername, cleanPassword)
        }
    }

    companion object {
        private val ALLOWED_ACTIONS = setOf(
            "popup_blocked",
            "print_blocked",
            "external_url_blocked",
            "clipboard_blocked",
            "shortcut_blocked"
        )
    }
}
