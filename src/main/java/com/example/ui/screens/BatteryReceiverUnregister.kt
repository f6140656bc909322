/*
 * Disposable-effect result that unregisters the battery receiver when the effect leaves
 * composition.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class BatteryReceiverUnregister(
    private val scope: DisposableEffectScope,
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
