/*
 * Disposable-effect result that unregisters the battery receiver when the effect leaves
 * composition.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class BatteryReceiverUnregister(
    private val context: Context,
    private val batteryReceiver: BatteryReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching absorbs the exception thrown when the receiver is not registered, so dispose
        // never throws.
        runCatching {
            context.unregisterReceiver(batteryReceiver)
        }
    }
}
