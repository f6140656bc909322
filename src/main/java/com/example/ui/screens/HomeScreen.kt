/*
 * Draws a scrollable readiness dashboard for an exam app: a header with logo and refresh button, a
 * grid of status cards, a collapsible list of menu entries and a start button. HomeScreen keeps no
 * data of its own except the scroll position and the expanded flag. Every status value arrives as
 * a parameter, and every tap leaves at once through a callback, so the caller owns refreshing and
 * navigation. StatusGrid turns the inputs into StatusCardData records and lays them out through
 * StatusCard, while DashboardMenuButton draws each menu entry. While the screen is composed, a
 * background loop calls onSilentRefreshNetwork every fifteen seconds.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Web
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.outlineSubtle
import com.example.ui.theme.pureWhite
import com.example.ui.theme.schoolCoral
import com.example.ui.theme.schoolGold
import com.example.ui.theme.schoolGreen
import com.example.ui.theme.schoolGreenDark
import com.example.ui.theme.softCanvas
import com.example.ui.theme.statusError
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.statusWarning
import com.example.viewmodel.DeviceReadinessState
import kotlinx.coroutines.delay

/**
 * The cards change only when the caller passes new isInternetConnected, deviceReadiness and
 * logCount values, because nothing here reads them itself. onSilentRefreshNetwork and
 * onBrowserAgentClick default to no-op lambdas, so a caller may leave them out.
 */
@Composable
fun HomeScreen(
    isInternetConnected: Boolean,
    deviceReadiness: DeviceReadinessState,
    logCount: Int,
    customBrowserAgent: String = "YOUR_BROWSER_AGENT",
    onRefreshStatus: () -> Unit,
    onSilentRefreshNetwork: () -> Unit = {},
    onStartExamClick: () -> Unit,
    onGuideClick: () -> Unit,
    onRulesClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    onAboutClick: () -> Unit,
    onViewLogsClick: () -> Unit,
    onBrowserAgentClick: () -> Unit = {}
) {
    // Hoist scroll state dan root Box layout yang adaptif
    val scrollState = rememberScrollState()
    // rememberSaveable keeps the expanded flag across activity recreation, such as rotation, so
    // the info section does not collapse on its own; it starts collapsed.
    var showInfoMenu by rememberSaveable { mutableStateOf(false) }

    // Otomatis memeriksa koneksi internet langsung pada status kesiapan sistem di latar belakang setiap 15 detik secara mulus
    LaunchedEffect(Unit) {
        // Keyed on Unit, the loop starts once when HomeScreen enters composition, and
        // recomposition does not restart it. Leaving composition cancels the coroutine at the
        // delay call. It keeps calling the onSilentRefreshNetwork captured on the first
        // composition.
        while (true) {
            // The first silent refresh runs 15000 ms after the screen appears, not at once;
            // nothing in this loop refreshes on entry.
            delay(15000)
            onSilentRefreshNetwork()
        }
    }

    // The background is applied before the inset padding, so the canvas colour also fills behind
    // the system bars and cutouts, while the content is kept inside the safe-drawing area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(softCanvas)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter
    ) {
        // Modifier order matters here. widthIn(max = 720.dp) followed by fillMaxSize makes the
        // column as wide as the screen up to 720 dp, and the Box centres it. verticalScroll comes
        // before padding, so the padding scrolls with the content. On a 1000 dp wide screen, the
        // column is 720 dp, which leaves 680 dp for content after 20 dp on each side.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Header aplikasi
            Surface(
                shape = MaterialTheme.shapes.large,
                color = pureWhite,
                shadowElevation = 2.dp,
                border = BorderStroke(1.dp, outlineSubtle)
            ) {
                // The logo and spacer have fixed widths and the title takes weight(1f), so the
                // title absorbs all leftover width and pushes the refresh button to the end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Logo aplikasi
                    Surface(
                        modifier = Modifier.size(64.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = pureWhite,
                        border = BorderStroke(1.dp, outlineSubtle)
                    ) {
                        HomeScreenLambdas.schoolLogo()
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    Text(
                        text = stringResource(R.string.app_name),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("dashboard_app_name"),
                        color = schoolGreen,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    // minimumInteractiveComponentSize enlarges the touch target to the Material
                    // minimum even though the icon is 24 dp. This button calls onRefreshStatus,
                    // while the timed loop uses the separate silent callback.
                    IconButton(
                        onClick = onRefreshStatus,
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .testTag("dashboard_refresh_button")
                    ) {
                        HomeScreenLambdas.refreshIcon()
                    }
                }
            }

            // Status Grid for System Readiness
            Text(
                text = "Status Kesiapan Sistem",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium
            )
            // Only connectivity and device readiness feed the grid; logCount and
            // customBrowserAgent only change menu subtitles.
            StatusGrid(isInternetConnected, deviceReadiness)

            // clip comes before clickable, so the ripple follows the 12 dp rounded corners. The
            // padding after clickable lies inside the clickable area, so the whole padded row
            // responds to taps and toggles showInfoMenu.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .minimumInteractiveComponentSize()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { showInfoMenu = !showInfoMenu }
                    .padding(horizontal = 4.dp, vertical = 10.dp)
                    .testTag("toggle_info_section"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Informasi & Ketentuan Ujian",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )
                // The arrow direction and its spoken description both switch on showInfoMenu, so
                // they always match the current state.
                Icon(
                    imageVector = if (showInfoMenu) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    // Deskripsi pintasan toggle untuk TalkBack disesuaikan secara deskriptif
                    contentDescription = if (showInfoMenu) "Sembunyikan informasi & ketentuan ujian" else "Tampilkan informasi & ketentuan ujian",
                    tint = schoolGreen
                )
            }

            // When showInfoMenu is false, AnimatedVisibility removes the entries from composition
            // after the exit animation. Their test tags can only be found after the section is
            // opened.
            AnimatedVisibility(
                visible = showInfoMenu,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // All six entries share one layout and differ only in icon, accent, text and
                // callback. The last entry's subtitle depends on customBrowserAgent: an empty or
                // whitespace-only string gives the system-default label, and any other value,
                // including the parameter's default, gives the custom label.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    DashboardMenuButton(
                        icon = Icons.AutoMirrored.Filled.MenuBook,
                        accentColor = schoolGreen,
                        title = stringResource(R.string.btn_exam_guide),
                        subtitle = "Langkah login, pengerjaan soal, dan kamera essay",
                        testTag = "guide_button",
                        onClick = onGuideClick
                    )
                    DashboardMenuButton(
                        icon = Icons.Filled.Gavel,
                        accentColor = schoolCoral,
                        title = stringResource(R.string.btn_exam_rules),
                        subtitle = "Aturan pelaksanaan ujian dan deteksi gangguan",
                        testTag = "rules_button",
                        onClick = onRulesClick
                    )
                    DashboardMenuButton(
                        icon = Icons.Filled.PrivacyTip,
                        accentColor = schoolGold,
                        title = stringResource(R.string.btn_privacy_policy),
                        subtitle = "Transparansi pencatatan teknis dan privasi HP siswa",
                        testTag = "privacy_button",
                        onClick = onPrivacyClick
                    )
                    DashboardMenuButton(
                        icon = Icons.Filled.Info,
                        accentColor = schoolGreenDark,
                        title = stringResource(R.string.btn_about_app),
                        subtitle = "Identitas resmi CBT, versi aplikasi, dan info teknis",
                        testTag = "about_button",
                        onClick = onAboutClick
                    )
                    // A logCount of 0 shows the empty-state text. Any other value takes the else
                    // branch; for example, 3 gives "3 catatan teknis tersimpan lokal di
                    // perangkat".
                    DashboardMenuButton(
                        icon = Icons.Filled.History,
                        accentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        title = "CATATAN TEKNIS UJIAN",
                        subtitle = if (logCount == 0) {
                            "Belum ada catatan aktivitas teknis tersimpan"
                        } else {
                            "$logCount catatan teknis tersimpan lokal di perangkat"
                        },
                        testTag = "logs_button",
                        onClick = onViewLogsClick
                    )
                    // Setel Browser WebView secara kustom dengan gerbang keamanan admin
                    DashboardMenuButton(
                        icon = Icons.Filled.AdminPanelSettings,
                        accentColor = schoolGreen,
                        title = stringResource(R.string.btn_browser_agent_admin),
                        subtitle = if (customBrowserAgent.isBlank()) "Default sistem • Dilindungi password administrator" else "Kustom • Dilindungi password administrator",
                        testTag = "browser_agent_button",
                        onClick = onBrowserAgentClick
                    )
                }
            }

            // The start button sits outside the collapsible section, so it is always visible. It
            // has no enabled condition, so onStartExamClick fires whatever the status cards show.
            Button(
                onClick = onStartExamClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .testTag("start_exam_button"),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = schoolGreen,
                    contentColor = pureWhite
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp),
                content = HomeScreenLambdas.startExamButtonContent
            )

            // This spacer adds to the column's 16 dp spacing and 16 dp bottom padding, which
            // leaves 40 dp below the button at the end of the scroll.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Builds all six card records on every recomposition from the two inputs, then picks a one- or
 * two-column layout from the width it is given.
 */
@Composable
private fun StatusGrid(
    isInternetConnected: Boolean,
    deviceReadiness: DeviceReadinessState
) {
    // List order fixes display order. In two-column mode the cards pair as internet with server,
    // WebView with device, and camera with versions. The first two cards depend only on
    // isInternetConnected, so they always turn green or red together.
    val items = listOf(
        StatusCardData(
            icon = if (isInternetConnected) Icons.Filled.Wifi else Icons.Filled.WifiOff,
            title = "Koneksi Internet",
            value = if (isInternetConnected) "Terhubung" else "Terputus",
            badgeColor = if (isInternetConnected) statusSuccess else statusError,
            tag = "status_internet"
        ),
        StatusCardData(
            icon = if (isInternetConnected) Icons.Filled.CloudDone else Icons.Filled.CloudOff,
            title = "Server CBT",
            value = if (isInternetConnected) "Domain Resmi Siap" else "Menunggu Koneksi",
            badgeColor = if (isInternetConnected) statusSuccess else statusError,
            tag = "status_server"
        ),
        StatusCardData(
            icon = Icons.Filled.Web,
            title = "Status WebView",
            value = deviceReadiness.webViewVersion,
            badgeColor = if (deviceReadiness.webViewAvailable) statusSuccess else statusError,
            tag = "status_webview"
        ),
        StatusCardData(
            icon = Icons.Filled.PhoneAndroid,
            title = "Kesiapan Perangkat",
            value = "Baterai ${deviceReadiness.batteryPercent}%" + if (deviceReadiness.isCharging) " (Mengisi)" else "",
            badgeColor = if (deviceReadiness.isDeviceReady) statusSuccess else statusWarning,
            tag = "status_device"
        ),
        StatusCardData(
            icon = Icons.Filled.CameraAlt,
            title = "Status Kamera",
            value = when {
                // Missing hardware is checked first, so the permission flag is ignored when no
                // camera is found. Example: hardware present and permission not granted gives
                // "Siap (Izin saat dipakai)" with a success badge, because the badge looks only at
                // the hardware flag.
                !deviceReadiness.cameraHardwareAvailable -> "Kamera tidak terdeteksi"
                deviceReadiness.cameraPermissionGranted -> "Siap (Izin aktif)"
                else -> "Siap (Izin saat dipakai)"
            },
            badgeColor = if (deviceReadiness.cameraHardwareAvailable) statusSuccess else statusWarning,
            tag = "status_camera"
        ),
        StatusCardData(
            icon = Icons.Filled.BatteryChargingFull,
            title = "Sistem & Aplikasi",
            value = "${deviceReadiness.androidVersionLabel} • ${deviceReadiness.appVersionLabel}",
            badgeColor = schoolGreen,
            tag = "status_versions"
        )
    )

    // Dua kolom mulai lebar 420dp, satu kolom untuk layar yang lebih sempit
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // maxWidth is the constraint after the column's 40 dp of horizontal padding. A 440 dp wide
        // screen gives 400 dp and one column; a 460 dp screen gives 420 dp and two columns.
        if (maxWidth >= 420.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // chunked(2) groups the list in order into lists of at most two, one Row each.
                items.chunked(2).forEach { rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each card gets weight(1f), so a pair splits the row width equally after
                        // the 10 dp gap.
                        rowItems.forEach { item ->
                            StatusCard(item, Modifier.weight(1f))
                        }
                        // Only a last chunk with one item reaches this. The spacer fills the empty
                        // half, so the lone card keeps the same width as paired cards instead of
                        // stretching across the row.
                        if (rowItems.size == 1) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        } else {
            // In the narrow layout the cards stack full width in list order, 10 dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items.forEach { item ->
                    StatusCard(item, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Holds everything one card needs; tag also serves as the card's test tag.
 */
private data class StatusCardData(
    val icon: ImageVector,
    val title: String,
    val value: String,
    val badgeColor: Color,
    val tag: String
)

/**
 * The caller's modifier comes first and testTag is chained onto it, so the weight or fillMaxWidth
 * chosen by StatusGrid decides the card's width.
 */
@Composable
private fun StatusCard(
    data: StatusCardData,
    modifier: Modifier = Modifier
) {
    OutlinedCard(
        modifier = modifier.testTag(data.tag),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.outlinedCardColors(containerColor = pureWhite),
        border = BorderStroke(1.dp, outlineSubtle)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Badge ikon dengan warna sesuai status
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(data.badgeColor.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // The description is null because the title and value texts next to it carry the
                // meaning. The badge box uses the same badgeColor at 12% alpha, so the icon and
                // its background always share one hue.
                Icon(
                    imageVector = data.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = data.badgeColor
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title is limited to one line and the value to two, both ending in an
                // ellipsis. A long WebView version string therefore adds at most two lines. Cards
                // in one row align to the top and can differ in height.
                Text(
                    text = data.title,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // SemiBold is copied onto bodyMedium, so only the weight changes and the theme's
                // size and line height stay.
                Text(
                    text = data.value,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * Draws one tappable menu card with a tinted icon, a title, a subtitle and a trailing arrow; a tap
 * anywhere on the card calls onClick.
 */
@Composable
private fun DashboardMenuButton(
    icon: ImageVector,
    accentColor: Color,
    title: String,
    subtitle: String,
    testTag: String,
    onClick: () -> Unit
) {
    // clip comes before clickable, so the ripple takes the card's medium shape. The click is set
    // on the modifier, so the whole card, grown to the minimum touch size, is the target.
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .minimumInteractiveComponentSize()
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick)
            .testTag(testTag),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.outlinedCardColors(containerColor = pureWhite),
        border = BorderStroke(1.dp, outlineSubtle)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kotak ikon berwarna aksen
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accentColor.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // As in StatusCard, the 12% alpha accent box and the tinted icon share one colour,
                // and the description is null because the texts carry the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = accentColor
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            // weight(1f) lets the text column take the free width and keeps the arrow at the end.
            // Title and subtitle have no maxLines, so long text wraps and makes the card taller.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The AutoMirrored arrow flips in right-to-left layouts. It is decorative, so its
            // description is null.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
