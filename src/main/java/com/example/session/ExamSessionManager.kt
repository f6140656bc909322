/*
 * Keeps the current exam session in a StateFlow that observers collect, and replaces the whole
 * ExamSessionState on every event. startNewSession and endSession reset it, while the page, error
 * and banner callbacks copy the latest value with a few fields changed. A saved WebView Bundle is
 * held beside the flow rather than inside it, so changing it notifies no collector. That bundle is
 * dropped at each session start and end.
 */
package com.example.session

import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale
import java.util.UUID

class ExamSessionManager {
    private val _sessionState = MutableStateFlow(ExamSessionState())
    /**
     * Read-only view for collectors; only this class writes the value.
     */
    val sessionState: StateFlow<ExamSessionState> = _sessionState.asStateFlow()

    /**
     * Cleared on start and end, so a new session never gets the previous session's page back.
     */
    private var savedWebViewBundle: Bundle? = null

    fun startNewSession(): String {
        // The first 8 characters of a UUID string are hex digits, so "3f2a9c1b…" becomes
        // "EXAM-3F2A9C1B"; Locale.ROOT keeps the uppercasing the same whatever the device
        // language.
        val uuid = UUID.randomUUID().toString().take(8).uppercase(Locale.ROOT)
        val newSessionId = "EXAM-$uuid"
        savedWebViewBundle = null
        _sessionState.value = ExamSessionState(
            isExamActive = true,
            sessionId = newSessionId,
            startedAtMs = System.currentTimeMillis(),
            isPageLoading = true,
            loadingProgress = 0,
            currentUrl = "https://exam.school.example",
            pageTitle = "Online Exam",
            webViewErrorMessage = null,
            isServerUnavailableError = false,
            cameraStatusBanner = null,
            blockedNavigationUrl = null
        )
        return newSessionId
    }

    fun endSession() {
        savedWebViewBundle = null
        // Restores every default, including isExamActive = false.
        _sessionState.value = ExamSessionState()
    }

    /**
     * A report of 100 clears isPageLoading, and so does a report of 0.
     */
    fun updateLoadingProgress(progress: Int) {
        // Loading counts as in progress only strictly between 0 and 100 percent.
        _sessionState.value = _sessionState.value.copy(
            loadingProgress = progress,
            isPageLoading = progress in 1..99
        )
    }

    /**
     * Starting a load hides any earlier error; a null url keeps the previous one.
     */
    fun onPageStarted(url: String?) {
        _sessionState.value = _sessionState.value.copy(
            isPageLoading = true,
            currentUrl = url ?: _sessionState.value.currentUrl,
            webViewErrorMessage = null,
            isServerUnavailableError = false
        )
    }

    /**
     * A null or blank title keeps the previous title rather than showing an empty one.
     */
    fun onPageFinished(url: String?, title: String?) {
        _sessionState.value = _sessionState.value.copy(
            isPageLoading = false,
            loadingProgress = 100,
            currentUrl = url ?: _sessionState.value.currentUrl,
            pageTitle = if (!title.isNullOrBlank()) title else _sessionState.value.pageTitle
        )
    }

    /**
     * Leaves loadingProgress at its last reported value.
     */
    fun onWebViewError(description: String, isServerUnavailable: Boolean) {
        _sessionState.value = _sessionState.value.copy(
            isPageLoading = false,
            webViewErrorMessage = description,
            isServerUnavailableError = isServerUnavailable
        )
    }

    fun clearWebViewError() {
        _sessionState.value = _sessionState.value.copy(
            webViewErrorMessage = null,
            isServerUnavailableError = false
        )
    }

    fun showCameraBanner(message: String?) {
        // Passing null removes the banner.
        _sessionState.value = _sessionState.value.copy(cameraStatusBanner = message)
    }

    fun showBlockedNavigationBanner(url: String?) {
        // Passing null removes the blocked-navigation banner.
        _sessionState.value = _sessionState.value.copy(blockedNavigationUrl = url)
    }

    fun getSavedWebViewState(): Bundle? = savedWebViewBundle

    fun saveWebViewBundle(bundle: Bundle) {
        savedWebViewBundle = bundle
    }
}
