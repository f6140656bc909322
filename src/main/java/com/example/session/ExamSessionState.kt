/*
 * Holds one snapshot of an exam session's page, loading, error and banner status; the defaults
 * describe a session that is not running.
 */
package com.example.session

/**
 * Every field is read-only, so each update builds a new instance through copy.
 */
data class ExamSessionState(
    val isExamActive: Boolean = false,
    val sessionId: String = "",
    val startedAtMs: Long = 0L,
    val currentUrl: String = "https://exam.school.example",
    val pageTitle: String = "Online Exam",
    val isPageLoading: Boolean = false,
    val loadingProgress: Int = 0,
    val webViewErrorMessage: String? = null,
    val isServerUnavailableError: Boolean = false,
    val cameraStatusBanner: String? = null,
    val blockedNavigationUrl: String? = null
)
