/*
 * The app's Material 3 theme: a light colour scheme built from the school colours and a typography
 * that sets headings in Outfit, body text in Plus Jakarta Sans and small labels in JetBrains Mono
 * (the three fonts in res/font).
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/**
 * Only a light scheme is defined, and any role not named here, such as onSecondaryContainer or
 * surfaceVariant, keeps the lightColorScheme default; onBackground and onSurface share one dark
 * tone.
 */
private val LightColors = lightColorScheme(
    primary = schoolGreen,
    onPrimary = pureWhite,
    primaryContainer = schoolGreenContainer,
    onPrimaryContainer = schoolGreenDark,
    secondary = schoolGold,
    onSecondary = pureWhite,
    secondaryContainer = schoolGoldContainer,
    tertiary = schoolCoral,
    onTertiary = pureWhite,
    tertiaryContainer = schoolCoralContainer,
    error = statusError,
    background = softCanvas,
    onBackground = Color(0xFF1A1C1A),
    surface = pureWhite,
    onSurface = Color(0xFF1A1C1A),
    onSurfaceVariant = Color(0xFF424940),
    outline = outlineSubtle,
)

/**
 * Each family wraps a single Font with default weight and style, so every weight requested from it
 * resolves to that one file.
 */
private val Outfit = FontFamily(Font(R.font.outfit))
private val PlusJakartaSans = FontFamily(Font(R.font.plus_jakarta_sans))
private val JetBrainsMono = FontFamily(Font(R.font.jetbrains_mono))

/**
 * run makes the default Typography the receiver, so each copy keeps that style's size and spacing
 * and swaps only the font family; styles not listed, such as displayLarge or labelLarge, keep the
 * default family.
 */
private val CbtTypography = Typography().run {
    copy(
        displaySmall = displaySmall.copy(fontFamily = Outfit),
        headlineSmall = headlineSmall.copy(fontFamily = Outfit),
        titleLarge = titleLarge.copy(fontFamily = Outfit),
        titleMedium = titleMedium.copy(fontFamily = Outfit),
        titleSmall = titleSmall.copy(fontFamily = Outfit),
        bodyLarge = bodyLarge.copy(fontFamily = PlusJakartaSans),
        bodyMedium = bodyMedium.copy(fontFamily = PlusJakartaSans),
        bodySmall = bodySmall.copy(fontFamily = PlusJakartaSans),
        labelMedium = labelMedium.copy(fontFamily = PlusJakartaSans),
        labelSmall = labelSmall.copy(fontFamily = JetBrainsMono),
    )
}

@Composable
fun CbtSmkppnTheme(content: @Composable () -> Unit) {
    // No shapes are passed, so MaterialTheme.shapes, which the privacy cards use, stay at the
    // Material defaults.
    MaterialTheme(colorScheme = LightColors, typography = CbtTypography, content = content)
}
