/*
 * Holds the privacy-policy screen's composable content as ready-built lambdas: the scrollable body
 * a scaffold hosts, the top-bar title and the back-arrow icon. The body receives the scaffold's
 * inner padding. It then lays out a header card and seven numbered policy sections in one
 * scrolling column. All visible text is fixed Indonesian strings; only the logo and the two
 * accessibility descriptions come from resources. The only state is the body's remembered scroll
 * position, and callers pass these values wherever a slot lambda is expected.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.FolderDelete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.outlineSubtle
import com.example.ui.theme.pureWhite
import com.example.ui.theme.schoolGreen

/**
 * Each property is initialized once, when the object is first used, so every caller receives the
 * same lambda instance rather than a new one per call.
 */
internal object PrivacyScreenLambdas {
    /**
     * The inner padding goes on the outer Box, ahead of the column's own padding, so content
     * clears the scaffold's bars; without it the header card would sit under the top bar.
     */
    val scaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopCenter
        ) {
            // rememberScrollState keeps the scroll offset across recompositions and configuration
            // changes. Padding comes after verticalScroll, so the 16dp top and bottom insets
            // scroll with the content instead of staying pinned. spacedBy(12.dp) puts a gap
            // between every pair of children, so the sections carry no spacers of their own.
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header card: a white surface in the theme's medium shape with a 1dp subtle
                // outline, visually separating the title block from the policy sections.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = pureWhite,
                    border = BorderStroke(1.dp, outlineSubtle)
                ) {
                    // fillMaxWidth stretches the card across the column, and the 14dp padding
                    // insets the logo and text from the outline.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // ContentScale.Fit shows the whole logo inside the 48dp square without
                        // cropping. The description comes from a string resource so screen readers
                        // can announce it.
                        Image(
                            painter = painterResource(id = R.drawable.logo_smkppn),
                            contentDescription = stringResource(R.string.cd_school_logo),
                            modifier = Modifier.size(48.dp),
                            contentScale = ContentScale.Fit
                        )
                        // Keeps 12dp between the logo and the text block.
                        Spacer(Modifier.width(12.dp))
                        // Stacks the green title over a smaller subtitle in the surface-variant
                        // color.
                        Column {
                            Text(
                                "Perlindungan Data Pribadi Siswa",
                                color = schoolGreen,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                "Prinsip izin minimal untuk HP Android pribadi (BYOD)",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                // Each section takes an icon, a title and a body string. Numbering lives inside
                // the title text, so reordering or inserting sections means renumbering the titles
                // by hand. "\n" and "•" inside the body build the line breaks and bullets, and
                // "\n\n" starts a new paragraph.
                PrivacyPolicySection(
                    icon = Icons.Default.Visibility,
                    title = "1. Aktivitas yang Dicatat",
                    body = "Selama sesi ujian aktif, aplikasi mencatat kejadian teknis berikut secara lokal:\n" +
                            "• Waktu mulai dan berakhirnya sesi ujian.\n" +
                            "• Perpindahan aplikasi ke latar belakang, kehilangan fokus jendela, atau mode layar terpisah (split-screen).\n" +
                            "• Status permintaan izin kamera (diminta/disetujui/ditolak), pemilih berkas, gangguan jaringan, dan error WebView.\n\n" +
                            "Aplikasi TIDAK PERNAH mencatat password siswa, isi soal, isi jawaban, kontak, SMS, lokasi GPS, audio mikrofon, atau daftar aplikasi lain di HP Anda."
                )
                // Monitoring purpose; a single paragraph with no bullets.
                PrivacyPolicySection(
                    icon = Icons.Default.Shield,
                    title = "2. Tujuan Pemantauan",
                    body = "Pemantauan aktivitas hanya digunakan untuk menjaga ketertiban dan kejujuran pelaksanaan ujian sekolah, serta membedakan gangguan teknis (seperti koneksi terputus atau izin kamera resmi) dari perpindahan aplikasi tanpa alasan resmi."
                )
                // Camera-use statement; like every section here it is plain text and is not
                // derived from any permission logic in this file.
                PrivacyPolicySection(
                    icon = Icons.Default.CameraAlt,
                    title = "3. Penggunaan Kamera",
                    body = "Permohonan izin kamera diajukan pada persetujuan awal penggunaan aplikasi agar fitur foto jawaban essay di halaman ujian CBT langsung siap digunakan (atau dapat diminta ulang saat fitur kamera dipakai jika sebelumnya ditolak). Mikrofon (RECORD_AUDIO) tidak pernah diminta atau digunakan, dan kamera tidak pernah aktif di latar belakang."
                )
                // Photo-upload statement; the link appears only as text and is not clickable here.
                PrivacyPolicySection(
                    icon = Icons.Default.CloudUpload,
                    title = "4. Pengiriman Foto Jawaban",
                    body = "Foto jawaban essay diambil langsung melalui halaman resmi https://exam.school.example dan dikirim langsung ke server CBT sekolah menggunakan sesi login resmi Anda. Aplikasi tidak mengirim foto ke server pihak ketiga mana pun."
                )
                // Temporary-file handling, described in text only.
                PrivacyPolicySection(
                    icon = Icons.Default.FolderDelete,
                    title = "5. Penyimpanan File Sementara",
                    body = "Apabila formulir unggah HTML menggunakan kamera sistem, berkas foto sementara disimpan di folder cache privat aplikasi dan dibersihkan setelah sesi ujian berakhir. Untuk pemilihan gambar galeri, aplikasi menggunakan Android Photo Picker tanpa meminta izin akses penuh penyimpanan HP."
                )
                // Lists the on-device restrictions the app claims to apply on personal phones.
                PrivacyPolicySection(
                    icon = Icons.Default.Lock,
                    title = "6. Batasan Keamanan pada HP Pribadi",
                    body = "Pada perangkat pribadi siswa (BYOD), aplikasi menerapkan FLAG_SECURE (blokir tangkapan layar standar Android), layar penuh imersif, dan deteksi perpindahan fokus. Mekanisme ini tidak mengklaim penguncian mutlak perangkat keras, tidak meminta hak Device Administrator, dan tidak dapat mencegah pemotretan menggunakan perangkat eksternal lain."
                )
                // Section 7 names exactly three permissions; the list is hard-coded, so it only
                // stays accurate if it is edited alongside any permission change.
                PrivacyPolicySection(
                    icon = Icons.Default.PrivacyTip,
                    title = "7. Izin Aplikasi yang Digunakan",
                    body = "Aplikasi hanya menggunakan 3 izin Android: INTERNET, ACCESS_NETWORK_STATE, dan CAMERA (khusus jawaban essay). Tidak ada akses lokasi, kontak, mikrofon, overlay, ataupun layanan aksesibilitas."
                )
                // Adds 8dp after the last section. Together with the 12dp arrangement gap and the
                // 16dp bottom padding, the end of the scroll area gets 36dp of space.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
    /**
     * Top-bar title, written inline rather than taken from a string resource, unlike the logo and
     * back-button descriptions.
     */
    val titleText: @Composable () -> Unit = {
        Text("Kebijakan Privasi")
    }
    /**
     * The auto-mirrored arrow flips to point the other way in right-to-left layouts. This lambda
     * draws only the icon and attaches no click handling.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.cd_back_button)
        )
    }
}
