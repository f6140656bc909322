/*
 * One immutable logged exam event; durationMs and note default to null for events that have no
 * length or remark.
 */
package com.example.logging

data class ExamLogEntry(
    val id: String,
    val sessionId: String,
    val timestampMs: Long,
    val formattedTime: String,
    val eventType: ExamEventType,
    val severity: ViolationSeverity,
    val appState: String,
    val durationMs: Long? = null,
    val androidVersion: String,
    val appVersion: String,
    val note: String? = null
)
