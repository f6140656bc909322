/*
 * On dispose, sets the root view's keepScreenOn flag back to the value captured when the effect
 * started.
 */
package com.example.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnRestorer(
    private val rootComposeView: View,
    private val previousKeepScreenOn: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        rootComposeView.keepScreenOn = previousKeepScreenOn
    }
}
