/*
 * Keeps the exam-violation log and the warning state shown to the user during one exam session.
 * Public record methods choose a severity, update the counters in uiState and pass the event to
 * recordEvent. recordEvent drops repeats of the same event type that arrive within 700 ms and
 * builds an entry. In a coroutine on the injected scope, it appends the entry to the repository
 * before handing it to the reporter. startSession must run first so entries carry the session id
 * and the debounce registry and counters start empty, and endSession returns everything to the
 * default state.
 */
package com.example.logging

import android.os.Build
import com.example.BuildConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pusat pencatatan pelanggaran selama sesi ujian.
 *
 * Bertanggung jawab atas:
 * - Logika eskalasi level peringatan berjenjang (WARNING vs ALERT).
 * - Pembuatan dan penyimpanan peristiwa secara lokal melalui [ViolationRepository].
 * - Pelaporan peristiwa di latar belakang tanpa memblokir UI via [ViolationReporter].
 */
class ViolationManager(
    private val repository: ViolationRepository,
    private val reporter: ViolationReporter = LocalOnlyViolationReporter(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) {

    // Status state UI untuk menjaga dan mengontrol UX keamanan
    private val _uiState = MutableStateFlow(ViolationUiState())
    /**
     * This is a read-only view for the UI, and every change goes through copy() on _uiState so
     * untouched fields keep their values.
     */
    val uiState: StateFlow<ViolationUiState> = _uiState.asStateFlow()

    // Daftar log dari repositori
    val logs: StateFlow<List<ExamLogEntry>> = repository.logs

    // ID sesi ujian yang sedang aktif
    private var currentSessionId: String = ""

    // Debounce timer registry untuk mencegah spam log yang nyaris selalu bersamaan
    private val lastEventTimestampByType = mutableMapOf<ExamEventType, Long>()

    // Formatter waktu manusiawi untuk log
    private val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    init {
        // Muat log yang ada ke memori
        scope.launch {
            // Loading runs in a coroutine on the injected scope, so the constructor returns
            // without waiting for it.
            repository.loadLogs()
        }
    }

    /**
     * Memulai sesi ujian baru dan mereset state eskalasi lokal.
     */
    fun startSession(sessionId: String) {
        currentSessionId = sessionId
        // Clearing the debounce timestamps lets the new session's first events through even if the
        // same type fired less than 700 ms earlier in the previous session.
        lastEventTimestampByType.clear()
        _uiState.value = ViolationUiState()

        // Mencatat dimulainya sesi secara eksplisit tanpa debounce
        recordEvent(
            eventType = ExamEventType.EXAM_STARTED,
            severity = ViolationSeverity.INFO,
            appState = "EXAM_ACTIVE",
            note = "Sesi ujian dimulai",
            bypassDebounce = true
        )
    }

    /**
     * Menghentikan sesi berjalan saat ujian disubmit atau ditutup secara sukarela.
     */
    fun endSession() {
        // EXAM_ENDED is logged only while a session id is set, so a second endSession call adds no
        // entry.
        if (currentSessionId.isNotEmpty()) {
            recordEvent(
                eventType = ExamEventType.EXAM_ENDED,
                severity = ViolationSeverity.INFO,
                appState = "EXAM_ENDED",
                note = "Sesi ujian diakhiri oleh pengguna",
                bypassDebounce = true
            )
        }
        // The debounce registry is not cleared here because startSession clears it.
        currentSessionId = ""
        _uiState.value = ViolationUiState()
    }

    /**
     * Menyembunyikan dialog peringatan dari UI tanpa mereset level eskalasi hitungan peringatan.
     */
    fun dismissWarningDialog() {
        // Only the dialog flag changes, while the switch count, the focus-loss count and the
        // severity stay, so the next violation keeps escalating from where it was.
        _uiState.value = _uiState.value.copy(
            warningDialogVisible = false
        )
    }

    /**
     * Mencatat aplikasi ujian yang berpindah ke latar belakang tanpa izin,
     * menaikkan hitungan perpindahan dan menampilkan dialog peringatan.
     */
    fun recordUnexcusedBackground() {
        val currentSwitches = _uiState.value.unexcusedSwitchCount
        val nextSwitches = currentSwitches + 1

        // Eskalasi keparahan peringatan:
        // Peringatan 1 (WARNING), Peringatan 2+ (ALERT)
        val nextSeverity = if (nextSwitches >= 2) {
            // For example, the first unexcused switch goes from 0 to 1 and yields WARNING, the
            // second goes to 2 and yields ALERT, and every later one stays ALERT.
            ViolationSeverity.ALERT
        } else {
            ViolationSeverity.WARNING
        }

        // If the 700 ms debounce drops this entry, the counter and the dialog below are still
        // updated.
        recordEvent(
            eventType = ExamEventType.APP_BACKGROUND,
            severity = nextSeverity,
            appState = "BACKGROUND",
            note = "Aplikasi ujian berpindah ke latar belakang tanpa izin sistem resmi",
            bypassDebounce = false
        )

        _uiState.value = _uiState.value.copy(
            warningDialogVisible = true,
            severity = nextSeverity,
            unexcusedSwitchCount = nextSwitches
        )

        // This bypasses the debounce so every shown dialog is logged, even when two arrive within
        // 700 ms.
        recordEvent(
            eventType = ExamEventType.WARNING_DISPLAYED,
            severity = nextSeverity,
            appState = "WARNING_SHOWN",
            note = "Dialog peringatan ditampilkan ($nextSeverity)",
            bypassDebounce = true
        )
    }

    /**
     * Mencatat hilangnya fokus jendela tanpa izin dan menaikkan hitungan kehilangan fokus.
     */
    fun recordUnexcusedFocusLoss() {
        val currentFocusLoss = _uiState.value.focusLossCount
        val nextFocusLoss = currentFocusLoss + 1

        val nextSeverity = when {
            // Any earlier unexcused switch makes every focus loss an ALERT. Otherwise the first
            // two losses are WARNING and the third is ALERT, for example when focusLossCount goes
            // from 2 to 3.
            _uiState.value.unexcusedSwitchCount > 0 || nextFocusLoss >= 3 -> ViolationSeverity.ALERT
            else -> ViolationSeverity.WARNING
        }

        recordEvent(
            eventType = ExamEventType.APP_FOCUS_LOST,
            severity = nextSeverity,
            appState = "FOCUS_LOST",
            note = "Aplikasi kehilangan fokus tanpa aktivitas sistem resmi",
            bypassDebounce = false
        )

        // Unlike recordUnexcusedBackground, no WARNING_DISPLAYED entry is written here.
        _uiState.value = _uiState.value.copy(
            warningDialogVisible = true,
            severity = nextSeverity,
            focusLossCount = nextFocusLoss
        )
    }

    /**
     * Merekam deteksi mode layar terpisah (split-screen).
     */
    fun recordMultiWindowDetected() {
        recordEvent(
            eventType = ExamEventType.MULTI_WINDOW_DETECTED,
            severity = ViolationSeverity.ALERT,
            appState = "MULTI_WINDOW",
            note = "Mode layar terpisah (split-screen) terdeteksi",
            bypassDebounce = false
        )
        // This raises the dialog with ALERT but leaves both counters unchanged, so it does not
        // feed the escalation of later switches or focus losses.
        _uiState.value = _uiState.value.copy(
            warningDialogVisible = true,
            severity = ViolationSeverity.ALERT
        )
    }

    /**
     * Merekam log peristiwa kembalinya ke foreground beserta durasi jeda background (Catatan Durasi).
     */
    fun recordAppResumed(backgroundDurationMs: Long?, authorizedReason: String?) {
        // A non-null authorizedReason changes only the note text, and the severity stays INFO
        // either way.
        val noteStr = if (authorizedReason != null) {
            "Kembali dari aktivitas resmi: $authorizedReason"
        } else {
            "Siswa kembali ke aplikasi ujian"
        }

        // backgroundDurationMs may be null, in which case it is stored as null in durationMs.
        recordEvent(
            eventType = ExamEventType.APP_RESUMED,
            severity = ViolationSeverity.INFO,
            appState = "FOREGROUND",
            durationMs = backgroundDurationMs,
            note = noteStr,
            bypassDebounce = false
        )
    }

    /**
     * Merekam log pemulihan fokus layar (Focus Restored).
     */
    fun recordFocusRestored() {
        recordEvent(
            eventType = ExamEventType.APP_FOCUS_RESTORED,
            severity = ViolationSeverity.INFO,
            appState = "FOREGROUND_FOCUSED",
            note = "Fokus aplikasi kembali pulih",
            bypassDebounce = false
        )
    }

    /**
     * Pencatat log umum: membuat entri, menyimpannya ke repositori lalu melaporkannya.
     */
    fun recordEvent(
        eventType: ExamEventType,
        severity: ViolationSeverity = ViolationSeverity.INFO,
        appState: String = "FOREGROUND",
        durationMs: Long? = null,
        note: String? = null,
        bypassDebounce: Boolean = false
    ) {
        val now = System.currentTimeMillis()

        // Mekanisme Debounce: Cegah rentetan log serupa dalam waktu denyut instan kurang dari 700ms
        if (!bypassDebounce) {
            val lastTimestamp = lastEventTimestampByType[eventType]
            // The debounce works per event type. With events of one type at 0, 500 and 900 ms, the
            // one at 500 is dropped because 500 < 700, and the one at 900 passes because the gap
            // is measured from 0, the last recorded time.
            if (lastTimestamp != null && (now - lastTimestamp < EVENT_DEBOUNCE_MS)) {
                return
            }
        }
        // Only recorded events stamp the time, so a dropped event does not extend the window.
        lastEventTimestampByType[eventType] = now

        // A random UUID gives each entry its own id, independent of session and time.
        val entryId = UUID.randomUUID().toString()
        // Entries logged while no session id is set are filed under "GENERAL".
        val sessionId = if (currentSessionId.isNotBlank()) currentSessionId else "GENERAL"
        val timeString = timeFormatter.format(Date(now))
        val deviceInfo = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val versionApp = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

        // The entry is built on the calling thread before the coroutine starts, so its timestamp
        // is the call time even if saving happens later.
        val entry = ExamLogEntry(
            id = entryId,
            sessionId = sessionId,
            timestampMs = now,
            formattedTime = timeString,
            eventType = eventType,
            severity = severity,
            appState = appState,
            durationMs = durationMs,
            androidVersion = deviceInfo,
            appVersion = versionApp,
            note = note
        )

        // Simpan dan laporkan di latar belakang melalui scope
        scope.launch {
            // 1. Simpan peristiwa ke repositori lokal terlebih dahulu
            repository.appendLog(entry)

            // 2. Laporkan peristiwa setelah tersimpan, tanpa memblokir UI
            reporter.reportEvent(entry)
        }
    }

    /**
     * Menghapus seluruh log di repositori.
     */
    suspend fun clearAllLogs() {
        // This suspends until the repository finishes clearing, and unlike recording, the caller
        // supplies the coroutine.
        repository.clearLogs()
    }

    companion object {
        /**
         * This is the minimum gap, in milliseconds, between two recorded events of the same type,
         * and calls with bypassDebounce set ignore it.
         */
        private const val EVENT_DEBOUNCE_MS = 700L
    }
}
