/*
 * Releases exam lockdown when the effect is disposed by stopping screen pinning and then disabling
 * exam protection, and does nothing if the activity is null.
 */
package com.example.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.example.security.ExamProtectionManager

class ExamProtectionReleaser(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.let {
            ExamProtectionManager.stopScreenPinning(it)
            ExamProtectionManager.disableExamProtection(it)
        }
    }
}
