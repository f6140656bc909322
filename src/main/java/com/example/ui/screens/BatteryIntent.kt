/*
 * Reads an ACTION_BATTERY_CHANGED intent into the exam screen's battery states, the same way
 * ExamViewModel reads it: level*100/scale clamped to 0..100 (100 when unknown), and charging when
 * the status is CHARGING or FULL.
 */
package com.example.ui.screens

import android.content.Intent
import android.os.BatteryManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun updateFromBatteryIntent(batteryPercent: MutableIntState, isCharging: MutableState<Boolean>, intent: Intent) {
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
    batteryPercent.intValue = if (level >= 0 && scale > 0) (level * 100f / scale).toInt().coerceIn(0, 100) else 100
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    isCharging.value = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
}
