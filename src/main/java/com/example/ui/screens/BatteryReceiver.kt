/*
 * Forwards every broadcast it receives to updateFromBatteryIntent, which writes the battery level
 * and charging state into the two Compose states held here.
 */
package com.example.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class BatteryReceiver(
    private val batteryPercent: MutableIntState,
    private val isCharging: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        updateFromBatteryIntent(batteryPercent, isCharging, intent)
    }
}
