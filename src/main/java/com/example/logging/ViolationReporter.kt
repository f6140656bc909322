package com.example.logging

/**
 * Antarmuka pelaporan peristiwa pelanggaran ujian.
 */
interface ViolationReporter {
    /**
     * Melaporkan satu peristiwa.
     */
    suspend fun reportEvent(entry: ExamLogEntry): ReportResult

    /**
     * Melaporkan sekumpulan log yang masih tertunda.
     */
    suspend fun flushPending(entries: List<ExamLogEntry>): ReportResult
}
