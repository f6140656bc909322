/*
 * Implements ViolationReporter without sending anything: both methods ignore their input and
 * always return StoredLocallyOnly.
 */
package com.example.logging

class LocalOnlyViolationReporter : ViolationReporter {
    override suspend fun reportEvent(entry: ExamLogEntry): ReportResult {
        return ReportResult.StoredLocallyOnly
    }

    /**
     * An empty list gets the same result.
     */
    override suspend fun flushPending(entries: List<ExamLogEntry>): ReportResult {
        return ReportResult.StoredLocallyOnly
    }
}
