/*
 * The technical log job: newest entries first with severity and note, clearing empties the list
 * and the dashboard count, and the JSON file keeps the 500 newest entries across instances.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.logging.ExamEventType
import com.example.logging.ExamLogEntry
import com.example.logging.ViolationRepository
import com.example.logging.ViolationSeverity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TechnicalLogTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall { completeOnboarding() }).around(compose)

    @Test
    fun logScreenShowsNewestFirstAndClearingEmptiesItAndTheDashboardCount() {
        compose.waitForText("Status Kesiapan Sistem")
        val manager = compose.viewModel.violationManager
        // This entry has no explicit severity; it is the only non-WARNING entry, so it supplies
        // the "INFO" text checked later. Its 2500 ms duration is expected to show as "Durasi: 2.5
        // detik".
        manager.recordEvent(ExamEventType.APP_RESUMED, note = "catatan pertama", durationMs = 2500)
        // Waiting for the first entry to land before recording the second fixes their order in the
        // log.
        compose.eventually { compose.viewModel.eventLogs.value.size == 1 }
        manager.recordEvent(ExamEventType.NETWORK_DISCONNECTED, ViolationSeverity.WARNING, note = "catatan kedua")
        compose.eventually { compose.viewModel.eventLogs.value.size == 2 }

        compose.onNodeWithTag("toggle_info_section").performClick()
        // The dashboard's count line reflects both entries once the info section is open.
        compose.waitForText("2 catatan teknis tersimpan lokal di perangkat")
        compose.onNodeWithTag("logs_button").performClick()
        compose.waitForText("Catatan Teknis Ujian")
        val texts = compose.screenTexts()
        // screenTexts lists texts in tree order, so a smaller index means higher on screen: the
        // newer note must come first.
        assertTrue(texts.indexOf("catatan kedua") < texts.indexOf("catatan pertama"))
        assertTrue(texts.containsAll(listOf("WARNING", "INFO", "Durasi: 2.5 detik")))

        compose.onNodeWithTag("clear_logs_button").performClick()
        compose.waitForText("Belum ada catatan kejadian teknis.")
        compose.onNodeWithContentDescription("Kembali").performClick()
        // After clearing, the dashboard's count line is replaced by its empty-state text.
        compose.waitForText("Belum ada catatan aktivitas teknis tersimpan")
        assertEquals(0, compose.viewModel.eventLogs.value.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class ViolationRepositoryTest {
    /**
     * No activity rule is used here, only the reset, so the repository is exercised directly
     * against the app's files.
     */
    @get:Rule
    val fresh = freshInstall()

    /**
     * Builds entry i with timestamp i. Even i carry a 1000 ms duration and note "n$i"; odd i leave
     * both null, so the file round trip covers set and null optional fields.
     */
    private fun entry(i: Int) = ExamLogEntry(
        id = "id-$i", sessionId = "EXAM-1", timestampMs = i.toLong(), formattedTime = "10:00:0$i",
        eventType = ExamEventType.APP_BACKGROUND, severity = ViolationSeverity.ALERT, appState = "BACKGROUND",
        durationMs = if (i % 2 == 0) 1000L else null, androidVersion = "Android 15", appVersion = "2.0.1 (3)",
        note = if (i % 2 == 0) "n$i" else null
    )

    @Test
    fun aLogWrittenByOneRepositoryIsReadBackByANewOneKeepingThe500Newest() = runBlocking {
        // After 501 appends, only the 500 newest remain, so entry(1) is dropped.
        val writer = ViolationRepository(appContext)
        (1..501).forEach { writer.appendLog(entry(it)) }

        // A separate instance starts with nothing in memory, so anything it returns must come from
        // the JSON file.
        val reader = ViolationRepository(appContext)
        reader.loadLogs()
        assertEquals(500, reader.logs.value.size)
        // The stored list runs oldest to newest: entry(2) first and entry(501) last, each equal to
        // what was written.
        assertEquals(entry(2), reader.logs.value.first())
        assertEquals(entry(501), reader.logs.value.last())
    }

    @Test
    fun unknownTypesAndEntriesWithoutIdAreSkippedAndUnknownSeveritiesReadAsInfo() = runBlocking {
        // The repository's log file is written by hand here to feed it content the app itself
        // would not produce.
        val file = File(appContext.filesDir, "cbt_exam_logs.json")
        file.writeText(
            """[{"id":"a","timestampMs":1,"eventType":"NO_SUCH_EVENT","severity":"INFO"},
               {"id":"b","timestampMs":2,"eventType":"EXAM_STARTED","severity":"LOUD"}]"""
        )
        val repository = ViolationRepository(appContext)
        repository.loadLogs()
        // Entry "a" is dropped because its event type is unknown; "b" is kept.
        assertEquals(listOf("b"), repository.logs.value.map { it.id })
        // The unrecognised severity "LOUD" is read as INFO rather than causing the entry to be
        // rejected.
        assertEquals(ViolationSeverity.INFO, repository.logs.value.single().severity)

        // The first object has no severity; the second has no id and must be skipped.
        file.writeText("""[{"id":"b","timestampMs":2,"eventType":"EXAM_STARTED"},{"eventType":"EXAM_STARTED"}]""")
        // Another instance appends to this file, and the id-less entry does not survive its
        // rewrite.
        ViolationRepository(appContext).appendLog(entry(1))
        // The first repository reloads from disk and sees the other instance's write.
        repository.loadLogs()
        // The existing entry "b" stays ahead of the newly appended one.
        assertEquals(listOf("b", "id-1"), repository.logs.value.map { it.id })
    }
}
