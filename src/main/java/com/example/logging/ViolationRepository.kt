/*
 * Keeps a capped list of exam log entries in a JSON file in app-private storage and mirrors it in
 * a StateFlow for observers. Every public call switches to the IO dispatcher and takes one mutex,
 * so loads, appends and clears never interleave. An append takes the current list, adds one entry,
 * trims it, rewrites the whole file and then publishes the new list. The flow starts empty until
 * loadLogs or appendLog fills it.
 */
package com.example.logging

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ViolationRepository(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    private val appContext = context.applicationContext
    private val logFile = File(appContext.filesDir, "cbt_exam_logs.json")
    private val mutex = Mutex()
    /**
     * Only replaced as a whole list while the mutex is held, so collectors always see a complete
     * list.
     */
    private val _logs = MutableStateFlow<List<ExamLogEntry>>(emptyList())
    val logs: StateFlow<List<ExamLogEntry>> = _logs.asStateFlow()

    suspend fun loadLogs() = withContext(ioDispatcher) {
        mutex.withLock { _logs.value = readFromDisk() }
    }

    suspend fun appendLog(entry: ExamLogEntry) = withContext(ioDispatcher) {
        mutex.withLock {
            // Use in-memory cache if populated, otherwise load from disk
            val current = if (_logs.value.isEmpty() && logFile.exists()) {
                readFromDisk().toMutableList()
            } else {
                _logs.value.toMutableList()
            }
            current.add(entry)
            // Keeps the newest entries: with 500 stored, adding one gives 501, and takeLast drops
            // the oldest to leave 500.
            val trimmed = if (current.size > MAX_LOG_ENTRIES) {
                current.takeLast(MAX_LOG_ENTRIES)
            } else {
                current
            }
            // The file is written before the flow changes, so if writing throws, observers keep
            // the previous list.
            writeToDisk(trimmed)
            _logs.value = trimmed
        }
    }

    suspend fun clearLogs() = withContext(ioDispatcher) {
        mutex.withLock {
            // Emptying the flow as well lets the next appendLog start from an empty list instead
            // of the old cache.
            if (logFile.exists()) logFile.delete()
            _logs.value = emptyList()
        }
    }

    /**
     * Entries with a missing or unknown eventType, a missing id or a missing timestampMs are
     * skipped, and an unknown severity becomes INFO; any other parse error, such as a file that is
     * not a JSON array, turns the whole file into an empty list.
     */
    private fun readFromDisk(): List<ExamLogEntry> {
        if (!logFile.exists()) return emptyList()
        return try {
            val raw = logFile.readText()
            if (raw.isBlank()) return emptyList()
            val arr = JSONArray(raw)
            val list = mutableListOf<ExamLogEntry>()
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val eventType = runCatching { ExamEventType.valueOf(obj.getString("eventType")) }.getOrNull()
                    ?: continue
                val severity = runCatching { ViolationSeverity.valueOf(obj.getString("severity")) }.getOrNull()
                    ?: ViolationSeverity.INFO
                list.add(
                    ExamLogEntry(
                        id = runCatching { obj.getString("id") }.getOrNull() ?: continue,
                        sessionId = obj.optString("sessionId", ""),
                        timestampMs = runCatching { obj.getLong("timestampMs") }.getOrNull() ?: continue,
                        formattedTime = obj.optString("formattedTime", ""),
                        eventType = eventType,
                        severity = severity,
                        appState = obj.optString("appState", ""),
                        durationMs = if (obj.has("durationMs") && !obj.isNull("durationMs")) obj.getLong("durationMs") else null,
                        androidVersion = obj.optString("androidVersion", ""),
                        appVersion = obj.optString("appVersion", ""),
                        note = if (obj.has("note") && !obj.isNull("note")) obj.getString("note") else null
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A null durationMs or note is left out of the object, and readFromDisk reads the missing key
     * back as null.
     */
    private fun writeToDisk(entries: List<ExamLogEntry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            val obj = JSONObject()
            obj.put("id", e.id)
            obj.put("sessionId", e.sessionId)
            obj.put("timestampMs", e.timestampMs)
            obj.put("formattedTime", e.formattedTime)
            obj.put("eventType", e.eventType.name)
            obj.put("severity", e.severity.name)
            obj.put("appState", e.appState)
            e.durationMs?.let { obj.put("durationMs", it) }
            obj.put("androidVersion", e.androidVersion)
            obj.put("appVersion", e.appVersion)
            e.note?.let { obj.put("note", it) }
            arr.put(obj)
        }
        logFile.writeText(arr.toString())
    }

    companion object {
        /**
         * Upper bound on stored entries; appendLog keeps only the newest this many.
         */
        private const val MAX_LOG_ENTRIES = 500
    }
}
