/*
 * Screen state for violation warnings: dialog visibility, its severity, event counts and latest
 * message.
 */
package com.example.logging

data class ViolationUiState(
    val warningDialogVisible: Boolean = false,
    val severity: ViolationSeverity = ViolationSeverity.WARNING,
    val unexcusedSwitchCount: Int = 0,
    val focusLossCount: Int = 0,
    val lastEventMessage: String? = null
)
