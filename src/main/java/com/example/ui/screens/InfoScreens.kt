/*
 * Renders the read-only information screens of the exam app: a guide, a rules page, an about page
 * and a list of recorded technical events. The three text pages share InfoScaffold, which supplies
 * a top bar with a back arrow and a scrolling, width-capped column. They fill that column with
 * InfoSectionCard blocks of fixed strings, and the about page also adds SchoolInfoBanner and
 * device values. ViolationLogsScreen builds its own Scaffold because it needs a clear action and a
 * lazy list, and it draws each entry with LogEntryCard. Every screen takes onBack from its caller
 * and wires it to both the system back gesture and the toolbar arrow.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.BuildConfig
import com.example.R
import com.example.logging.ExamLogEntry
import com.example.logging.ViolationSeverity
import com.example.ui.theme.outlineSubtle
import com.example.ui.theme.pureWhite
import com.example.ui.theme.schoolCoral
import com.example.ui.theme.schoolCoralContainer
import com.example.ui.theme.schoolGoldContainer
import com.example.ui.theme.schoolGreen
import com.example.ui.theme.schoolGreenContainer
import com.example.ui.theme.softCanvas
import com.example.ui.theme.statusError
import com.example.ui.theme.statusWarning
import com.example.viewmodel.DeviceReadinessState

/**
 * Shows the exam guide: the banner and five numbered section cards of
 * InfoScreensLambdas.guideSections. It holds no state.
 */
@Composable
fun ExamGuideScreen(
    onBack: () -> Unit
) {
    // Registers a system back handler while this screen is composed and routes it to the same
    // onBack as the toolbar arrow, so the gesture and the button cannot diverge. Without it, the
    // back press would fall through to whatever handler sits beneath.
    BackHandler(onBack = onBack)
    InfoScaffold(title = "Panduan Ujian", onBack = onBack, content = InfoScreensLambdas.guideSections)
}

/**
 * Rules page with InfoScreensLambdas.rulesSections, using the same back wiring and scaffold as the guide.
 */
@Composable
fun ExamRulesScreen(
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)
    InfoScaffold(title = "Tata Tertib Ujian", onBack = onBack, content = InfoScreensLambdas.rulesSections)
}

/**
 * About page. It takes DeviceReadinessState only to read androidVersionLabel and webViewVersion
 * for display.
 */
@Composable
fun AboutAppScreen(
    deviceReadiness: DeviceReadinessState,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)
    InfoScaffold(title = "Tentang Aplikasi", onBack = onBack) {
        // Title and subtitle come from string resources, so they follow the app's resource
        // localisation, unlike the hard-coded card texts.
        SchoolInfoBanner(
            title = stringResource(R.string.app_name),
            subtitle = stringResource(R.string.school_name)
        )
        // The two device values are interpolated at composition, so a new DeviceReadinessState
        // from the caller recomposes this card with the new values. Every other line is fixed.
        InfoSectionCard(
            title = "Identitas & Konfigurasi",
            body = "• Nama Aplikasi: com.example.cbtbrowser\n" +
                "• Versi Aplikasi: ${BuildConfig.VERSION_NAME} (Build ${BuildConfig.VERSION_CODE})\n" +
                "• Domain Resmi CBT: https://cbt.school.example\n" +
                "• Sistem Operasi: ${deviceReadiness.androidVersionLabel}\n" +
                "• Kompatibilitas Minimum: Android 7.0 (API 24) — dipilih untuk mendukung WebRTC getUserMedia, NetworkCallback modern, dan proteksi WindowInsets/FLAG_SECURE secara stabil.\n" +
                "• Mesin Browser: ${deviceReadiness.webViewVersion}"
        )
        InfoSectionCard(
            title = "Arsitektur Keamanan",
            body = "• HTTPS wajib & validasi sertifikat SSL ketat (tidak pernah mengabaikan sertifikat tidak valid).\n" +
                "• Proteksi browser Extraordinary CBT Extensions: pemblokiran tab/pop-up baru, blokir URL eksternal, blokir salin/potong/tempel/cetak/unduh, dan blokir pintasan pengembang tanpa mengganggu input jawaban & kamera.\n" +
                "• Validasi hostname persis untuk izin kamera WebRTC (video-only, tanpa mikrofon).\n" +
                "• Pengelola izin sistem resmi (AuthorizedSystemFlowManager) untuk mencegah salah deteksi saat memakai kamera essay."
        )
    }
}

/**
 * Lists recorded exam events with a clear action. The logs are rendered exactly as given and
 * onClearLogs is only invoked, so the caller must empty the list and pass it back for the
 * placeholder to appear.
 */
@Composable
fun ViolationLogsScreen(
    logs: List<ExamLogEntry>,
    onClearLogs: () -> Unit,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)

    // Builds its own Scaffold rather than using InfoScaffold because it needs a toolbar action and
    // a lazy list instead of a scrolling Column.
    Scaffold(
        containerColor = softCanvas,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = InfoScreensLambdas.technicalNotesTitle,
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        InfoScreensLambdas.backIcon()
                    }
                },
                actions = {
                    if (logs.isNotEmpty()) {
                        // The delete action appears only while there is something to clear. The
                        // test tag lets UI tests find this button.
                        IconButton(
                            onClick = onClearLogs,
                            modifier = Modifier.minimumInteractiveComponentSize().testTag("clear_logs_button")
                        ) {
                            InfoScreensLambdas.clearLogsIcon()
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pureWhite)
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopCenter
        ) {
            // An empty list shows a centred placeholder column instead of the list. This is also
            // what appears right after a clear, once the caller supplies the emptied list.
            if (logs.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("Belum ada catatan kejadian teknis.", style = MaterialTheme.typography.titleMedium)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "Log aktivitas teknis seperti mulai ujian, jaringan, kamera resmi, dan peringatan fokus akan tercatat di sini selama ujian berlangsung.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // The list is capped at 720dp wide and centred by the Box's TopCenter alignment,
                // so rows don't stretch on wide screens. reversed() copies the list on each
                // recomposition. Keys are entry ids, which must be unique because LazyColumn
                // rejects duplicate keys; stable keys keep each row tied to its entry when new
                // entries arrive.
                LazyColumn(
                    modifier = Modifier
                        .widthIn(max = 720.dp)
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Newest entries first
                    items(logs.reversed(), key = { it.id }) { entry ->
                        LogEntryCard(entry = entry)
                    }
                }
            }
        }
    }
}

/**
 * Draws one event as a card: a header row with time, event type and a severity pill, then optional
 * note and duration lines.
 */
@Composable
private fun LogEntryCard(entry: ExamLogEntry) {
    // Maps each severity to a background and text colour for the pill. The when is used as an
    // expression, so adding a ViolationSeverity constant fails to compile until it gets a pair
    // here.
    val (bgColor, textColor) = when (entry.severity) {
        ViolationSeverity.INFO -> schoolGreenContainer to schoolGreen
        ViolationSeverity.WARNING -> schoolGoldContainer to statusWarning
        ViolationSeverity.ALERT -> schoolCoralContainer to schoolCoral
        // CRITICAL uses an inline colour literal for its background instead of a theme token.
        ViolationSeverity.CRITICAL -> Color(0xFFFFDAD6) to statusError
    }

    OutlinedCard(
        shape = MaterialTheme.shapes.small,
        colors = CardDefaults.outlinedCardColors(containerColor = pureWhite),
        border = BorderStroke(1.dp, outlineSubtle)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the severity pill to the right edge, whatever the length of the
            // time and type label.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Time and event type are joined by two spaces. eventType.name is the raw enum
                // constant, so renaming a constant changes what users see; the same holds for
                // severity.name in the pill.
                Text(
                    text = "${entry.formattedTime}  ${entry.eventType.name}",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                )

                // RoundedCornerShape(50) means a 50 percent corner radius, which gives a pill
                // shape whatever the text length.
                Surface(shape = RoundedCornerShape(50), color = bgColor) {
                    Text(
                        text = entry.severity.name,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = textColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Null and whitespace-only notes are both skipped, so no empty line is drawn.
            if (!entry.note.isNullOrBlank()) {
                Text(entry.note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }

            // Milliseconds are divided by a Double to keep the fraction: 2500 gives "2.5 detik"
            // and 3000 gives "3.0 detik". A null duration hides the line entirely.
            if (entry.durationMs != null) {
                Text(
                    "Durasi: ${entry.durationMs / 1000.0} detik",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Shared frame for the text-only pages: a top bar with the title and a back arrow, then the
 * content stacked in a scrolling column.
 */
@Composable
internal fun InfoScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit
) {
    // safeDrawing insets make innerPadding include the system bars and cutouts, so content padded
    // with it stays clear of them.
    Scaffold(
        containerColor = softCanvas,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        InfoScreensLambdas.backIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pureWhite)
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopCenter
        ) {
            // Modifier order matters here. widthIn before fillMaxSize caps the width at 720dp while
            // the Box centres the column. Padding after verticalScroll becomes part of the
            // scrolled content, so the margins move with the cards instead of staying fixed.
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The children of content land directly in this Column and are separated by its
                // 12dp spacing. The trailing Spacer adds 8dp, plus one more 12dp gap, below the
                // last card.
                content()
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Header row with the school logo and two lines of text, used at the top of the about page.
 */
@Composable
internal fun SchoolInfoBanner(
    title: String,
    subtitle: String
) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = pureWhite,
        border = BorderStroke(1.dp, outlineSubtle)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo is fitted into a 48dp square, keeping its aspect ratio, and its
            // accessibility description comes from a string resource.
            Image(
                painter = painterResource(R.drawable.logo_smkppn),
                contentDescription = stringResource(R.string.cd_school_logo),
                modifier = Modifier.size(48.dp),
                contentScale = ContentScale.Fit
            )
            // A fixed 12dp gap separates the logo from the text column. The Row's Start
            // arrangement keeps both left-aligned rather than spread across the card.
            Spacer(modifier = Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = title,
                    color = schoolGreen,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * A card with a bold title above the body text. The body is a single Text, so line breaks within
 * it come only from "\n" in the passed string.
 */
@Composable
internal fun InfoSectionCard(title: String, body: String) {
    OutlinedCard(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.outlinedCardColors(containerColor = pureWhite),
        border = BorderStroke(1.dp, outlineSubtle)
    ) {
        // fillMaxWidth makes every card span the column's full width, so cards of different text
        // lengths line up at both edges.
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
