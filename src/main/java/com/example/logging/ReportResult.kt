/*
 * Closed set of reporter outcomes, so a when over them needs no else branch.
 */
package com.example.logging

sealed class ReportResult {
    data object StoredLocallyOnly : ReportResult()
    data object SentToServer : ReportResult()
    data class Failed(val reason: String) : ReportResult()
}
