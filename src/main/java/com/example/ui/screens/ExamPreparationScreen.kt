/*
 * Compose screen that gathers the student's consent and the camera permission before the exam
 * opens, then hands the result to its caller. All decisions leave through callbacks: ticking
 * consent reports the pinning choice through onToggleScreenPinning, the start button reports
 * whether the camera was granted through onProceedToExam, and the caller keeps deviceReadiness
 * current through onRefreshChecklist. Only two values live inside the screen: the consent tick,
 * which is saved, and a flag that is true while the system permission dialog is open. Together
 * with deviceReadiness.webViewAvailable, these two values decide whether the start button is
 * enabled.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.core.content.ContextCompat
import com.example.R
import com.example.ui.theme.outlineSubtle
import com.example.ui.theme.pureWhite
import com.example.ui.theme.schoolGreen
import com.example.ui.theme.softCanvas
import com.example.ui.theme.statusWarning
import com.example.viewmodel.DeviceReadinessState

/**
 * Pre-exam screen shown to the student before starting the exam. It lists the
 * exam rules and what happens on the device (app-switch monitoring, browser
 * protection, logging of technical supervision events, camera permission and
 * screen pinning), asks for a single combined consent and links to the
 * Privacy Policy.
 *
 * The "Start exam" button needs a WebView backend, the consent checkbox and no
 * camera permission request in flight. Denying the camera never blocks the exam.
 */
@Composable
fun ExamPreparationScreen(
    isInternetConnected: Boolean,
    deviceReadiness: DeviceReadinessState,
    preferScreenPinning: Boolean,
    onToggleScreenPinning: (Boolean) -> Unit,
    onRefreshChecklist: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onProceedToExam: (Boolean) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // The tick starts from preferScreenPinning, so a student who already chose pinning sees it
    // checked. rememberSaveable reads that argument only on first composition and keeps the value
    // across configuration changes, so a later change to preferScreenPinning does not overwrite
    // what the student clicked.
    var combinedConsentAccepted by rememberSaveable { mutableStateOf(preferScreenPinning) }
    // Plain remember, not saveable: after the activity is recreated this starts false again even
    // if a dialog was open. While it is true, canProceed is false, so the disabled button cannot
    // start a second launch.
    var isRequestingPermission by remember { mutableStateOf(false) }

    // The launcher must be registered during composition, before any click can call launch. The
    // callback runs once per launch with the user's decision, whether the dialog granted or
    // denied.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        isRequestingPermission = false
        // The checklist is refreshed before proceeding, so the caller's readiness state reflects
        // the new permission by the time onProceedToExam runs.
        onRefreshChecklist()
        // Camera is optional: the exam proceeds even if it was denied.
        onProceedToExam(granted)
    }

    // Internet is not required here; a missing connection is only reported
    // as a warning below.
    val canProceed = deviceReadiness.webViewAvailable &&
        combinedConsentAccepted &&
        !isRequestingPermission
    // LocalContext.current can only be read in composable code, so it is captured here for the
    // permission check inside the button's onClick lambda.
    val context = LocalContext.current

    // BackHandler is added only when the caller gives a back action. Without one, system back
    // keeps its default behaviour for this screen.
    if (onBack != null) {
        // While this handler is composed it takes the system back event, so back and the top-bar
        // arrow both run the same onBack.
        BackHandler(onBack = onBack)
    }

    // contentWindowInsets is safeDrawing, so innerPadding covers the top bar and the system bars
    // and cutouts, and the scrolling content is never drawn under them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Persiapan ujian", color = MaterialTheme.colorScheme.onSurface) },
                navigationIcon = {
                    if (onBack != null) {
                        // The arrow is shown under the same non-null check as the BackHandler, so
                        // a screen with no back action shows no arrow either. The test tag lets UI
                        // tests find it.
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.minimumInteractiveComponentSize().testTag("prep_back_button"),
                        ) {
                            // The auto-mirrored arrow flips in right-to-left layouts.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
                        }
                    }
                },
                actions = {
                    IconButton(
                        onClick = onRefreshChecklist,
                        modifier = Modifier.minimumInteractiveComponentSize(),
                    ) {
                        // Manual refresh re-runs onRefreshChecklist. This is the only way, other
                        // than the permission callback, for a changed webViewAvailable to reach
                        // this screen and re-enable the start button.
                        Icon(Icons.Default.Refresh, contentDescription = "Muat ulang status")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pureWhite,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
        containerColor = softCanvas,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // verticalScroll comes before padding, so the padding is inside the scrolled content
            // and scrolls with it instead of staying as a fixed margin.
            Column(
            modifier = Modifier
                .widthIn(max = 700.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 1. Hero Header with Logo and Title
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = pureWhite,
                border = BorderStroke(1.dp, outlineSubtle),
            ) {
                // Header block: logo and title side by side, with a centred notice under them.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The Row centres the logo vertically against the two stacked text lines in
                    // the inner Column.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(id = R.drawable.logo_smkppn),
                            contentDescription = "Logo Sekolah Harapan Jaya",
                            modifier = Modifier.size(56.dp)
                        )
                        // Gap between the 56 dp logo and the title column.
                        Spacer(Modifier.width(12.dp))
                        // Title and subtitle stacked and aligned to the start edge, next to the
                        // logo.
                        Column {
                            // The app title is in the school colour, to match the checkbox and
                            // links below.
                            Text(
                                text = "CBT-Harapan-Jaya",
                                style = MaterialTheme.typography.headlineSmall,
                                color = schoolGreen,
                                textAlign = TextAlign.Start
                            )
                            // Subtitle in the muted onSurfaceVariant colour, below the title.
                            Text(
                                text = "Sekolah Harapan Jaya",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Start
                            )
                        }
                    }
                    // Space between the logo row and the notice text.
                    Spacer(Modifier.height(12.dp))
                    // General notice about following the security rules on mobile devices. It is
                    // display text only and has no logic behind it.
                    Text(
                        text = "Apabila di perangkat ini terdeteksi sebagai smartphone atau perangkat mobile, harap mengikuti seluruh pedoman pengamanan dan tata tertib yang telah ditetapkan berikut.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // 2. Combined Consent Section (Top)
            Text("Persetujuan & Tata Tertib Ujian", style = MaterialTheme.typography.titleMedium)

            // The card holds the terms, the single consent control and the privacy link, so
            // everything the consent covers is shown next to it.
            OutlinedCard(
                shape = MaterialTheme.shapes.medium,
                colors = CardDefaults.outlinedCardColors(containerColor = pureWhite),
                border = BorderStroke(1.dp, outlineSubtle),
            ) {
                // Column inside the card: terms text, consent row, privacy link, spaced 10 dp
                // apart.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The bullet list is one string joined with newline characters and shown as a
                    // single Text, so every line shares one style and wraps as one block.
                    Text(
                        "Dengan mencentang persetujuan di bawah, siswa menyatakan memahami dan menyetujui:\n" +
                            "• Tata tertib pelaksanaan ujian CBT Sekolah Harapan Jaya.\n" +
                            "• Pemantauan perpindahan aplikasi, proteksi browser (Extraordinary CBT Extensions), dan gangguan fokus selama ujian.\n" +
                            "• Pencatatan kejadian teknis pengawasan (tanpa mencatat password atau isi jawaban).\n" +
                            "• Permohonan izin dan penggunaan kamera langsung dari halaman ujian untuk foto jawaban essay apabila diperlukan.\n" +
                            "• Sematkan Layar (Screen Pinning) selama ujian untuk mencegah sentuhan keluar tidak sengaja (pada HP pribadi, sematan layar tetap dapat dilepas melalui tombol/gestur sistem Android).",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The whole row is clickable, not only the checkbox, so tapping the long
                    // consent sentence also toggles it. Clipping comes before clickable so the
                    // ripple follows the rounded corners.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // The new value is computed once and used for both the local state
                                // and the callback, so the two cannot disagree on one tap.
                                val next = !combinedConsentAccepted
                                combinedConsentAccepted = next
                                // Consent and screen pinning are a single choice here: every
                                // toggle is passed to onToggleScreenPinning with the same value as
                                // the tick.
                                onToggleScreenPinning(next)
                            }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The checkbox's own handler does the same two steps as the row click, so
                        // a tap on the box and a tap on the text leave the same state.
                        Checkbox(
                            checked = combinedConsentAccepted,
                            onCheckedChange = { checked ->
                                combinedConsentAccepted = checked
                                onToggleScreenPinning(checked)
                            },
                            modifier = Modifier.testTag("consent_combined"),
                            colors = CheckboxDefaults.colors(checkedColor = schoolGreen),
                        )
                        // Gap between the checkbox and its label.
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "Saya memahami tata tertib ujian CBT Sekolah Harapan Jaya, menyetujui mode sematkan layar, serta menyetujui seluruh ketentuan pelaksanaan dan Kebijakan Privasi.",
                            modifier = Modifier.padding(top = 8.dp), // Lines the text up with the checkbox
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                        )
                    }
                    // Opening the privacy policy does not change consent. The button is aligned to
                    // the end of the card column.
                    TextButton(
                        onClick = onOpenPrivacyPolicy,
                        modifier = Modifier.align(Alignment.End),
                    ) {
                        // The link text uses the school colour, like the title and checkbox.
                        Text("Baca Kebijakan Privasi", color = schoolGreen)
                    }
                }
            }

            // 3. Offline / Internet status warning
            if (!isInternetConnected) {
                // Shown only while isInternetConnected is false. It is advice only: canProceed
                // ignores connectivity, so the button stays enabled offline.
                Text(
                    "Catatan: Koneksi internet belum terdeteksi. Anda tetap dapat menyetujui penggunaan aplikasi dan mengaktifkan izin kamera, lalu hubungkan Wi-Fi/data sebelum memulai ujian.",
                    color = statusWarning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // 4. Start Exam Button (Eksklusif ber-icon Kamera)
            Button(
                onClick = {
                    val cameraGranted = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED

                    if (cameraGranted) {
                        // The permission is already granted, so the dialog is skipped and the exam
                        // opens at once with true. The permission is checked at click time rather
                        // than taken from deviceReadiness, so a grant made in system settings is
                        // seen immediately.
                        onProceedToExam(true)
                    } else {
                        // The flag is set before launch, which disables the button until the
                        // launcher callback clears it.
                        isRequestingPermission = true
                        // The result arrives in the launcher callback, which clears the flag,
                        // refreshes the checklist and proceeds with either result.
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .testTag("prep_start_exam_button"),
                enabled = canProceed,
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = schoolGreen,
                    contentColor = pureWhite,
                ),
            ) {
                // Button content: camera icon, gap, bold label.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon's contentDescription gives screen readers a label for the camera
                    // symbol.
                    Icon(Icons.Default.PhotoCamera, contentDescription = "Akses Kamera", tint = pureWhite)
                    Spacer(Modifier.width(8.dp))
                    // The label names both steps the button takes, the camera request and the move
                    // to the exam.
                    Text("Izinkan Kamera & Lanjut ke Ujian (CBT)", fontWeight = FontWeight.Bold)
                }
            }
            
            // Extra space at the end of the scroll content, so the start button does not sit
            // against the bottom edge when scrolled fully down.
            Spacer(Modifier.height(12.dp))
        }
        }
    }
}
