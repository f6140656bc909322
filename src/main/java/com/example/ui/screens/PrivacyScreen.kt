/*
 * Renders the privacy-policy page. PrivacyScreen supplies the frame: a top bar with the title and a
 * back arrow over the soft canvas, with the scrolling body taken from
 * PrivacyScreenLambdas. PrivacyPolicySection draws one numbered policy block of that
 * body as an outlined card with a tinted icon next to the title and text. The screen holds no state
 * of its own; onBack comes from the caller and is wired to both the system back gesture and the
 * toolbar arrow.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.outlineSubtle
import com.example.ui.theme.pureWhite
import com.example.ui.theme.schoolGreen
import com.example.ui.theme.schoolGreenContainer
import com.example.ui.theme.softCanvas

/**
 * One policy block: an icon in a tinted square, then a bold title above the body text. The body is
 * a single Text, so its line breaks and bullets come only from the passed string.
 */
@Composable
fun PrivacyPolicySection(icon: ImageVector, title: String, body: String) {
    OutlinedCard(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.outlinedCardColors(containerColor = pureWhite),
        border = BorderStroke(1.dp, outlineSubtle)
    ) {
        // Top alignment keeps the icon level with the title when the body runs over many lines.
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon is decorative, since the title next to it says the same, so it carries no
            // content description.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(schoolGreenContainer, MaterialTheme.shapes.small),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, tint = schoolGreen)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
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
}

/**
 * Privacy-policy page. The title, back icon and scrolling body are the shared lambdas from
 * PrivacyScreenLambdas; this function only arranges them in a Scaffold.
 */
@Composable
fun PrivacyScreen(
    onBack: () -> Unit
) {
    // Routes the system back gesture to the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)

    // safeDrawing insets make the padding handed to scaffoldContent include the system bars and
    // cutouts, and the body applies that padding to its outer Box.
    Scaffold(
        containerColor = softCanvas,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            TopAppBar(
                title = PrivacyScreenLambdas.titleText,
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.minimumInteractiveComponentSize()
                    ) {
                        PrivacyScreenLambdas.backIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pureWhite)
            )
        },
        content = PrivacyScreenLambdas.scaffoldContent
    )
}
