/*
 * The school's colour palette as Compose colours. The four brand colours match res/values/colors.xml
 * (school_green, school_green_dark, school_gold, school_coral); the containers, canvas, outline and
 * status colours are their light companions used by the screens.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val schoolGreen = Color(0xFF1B6B3A)
val schoolGreenDark = Color(0xFF0F4A27)
val schoolGreenContainer = Color(0xFFD3EEDC)
val schoolGold = Color(0xFFC99A1E)
val schoolGoldContainer = Color(0xFFFFF0C7)
val schoolCoral = Color(0xFFD9534F)
val schoolCoralContainer = Color(0xFFFFE0DC)
val pureWhite = Color(0xFFFFFFFF)
val softCanvas = Color(0xFFF5F7F4)
val outlineSubtle = Color(0xFFDDE3DC)
val statusSuccess = Color(0xFF2E7D32)
val statusWarning = Color(0xFFB26A00)
val statusError = Color(0xFFC62828)
