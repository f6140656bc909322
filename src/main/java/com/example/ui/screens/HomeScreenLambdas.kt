/*
 * Holds the home screen's reusable composable slot contents: the school logo, the refresh icon and
 * the start-exam button body. Each lambda is a val on an object, so it is built once when the
 * object initializes, and the same instance is passed on every recomposition.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.schoolGreen

/**
 * Composable lambdas used by the home screen (school logo, refresh icon,
 * START EXAM button body). Each is created once and shared.
 */
internal object HomeScreenLambdas {
    /**
     * The image fills whatever bounds the caller gives, and the padding then insets the drawing
     * area by 6dp on each side, so a 64dp box leaves 52dp for the logo. ContentScale.Fit scales
     * the logo into that area without cropping or distortion, and the test tag lets UI tests find
     * it.
     */
    internal val schoolLogo: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.logo_smkppn),
            contentDescription = stringResource(R.string.cd_school_logo),
            modifier = Modifier
                .fillMaxSize()
                .padding(6.dp)
                .testTag("dashboard_school_logo"),
            contentScale = ContentScale.Fit
        )
    }

    /**
     * Refresh glyph tinted schoolGreen, with a description from a string resource so accessibility
     * services announce it.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.cd_refresh_status),
            tint = schoolGreen
        )
    }

    /**
     * The RowScope receiver fits a Button-style content slot, so the icon, spacer and label line
     * up horizontally. The icon's description is null because the bold label beside it already
     * carries the meaning.
     */
    internal val startExamButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(R.string.btn_start_exam),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
    }
}
