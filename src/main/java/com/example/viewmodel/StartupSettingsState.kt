/*
 * Defines startup settings state: loading, or loaded with AppSettings attached.
 */
package com.example.viewmodel

import com.example.data.AppSettings

sealed interface StartupSettingsState {
    data object Loading : StartupSettingsState
    data class Loaded(val settings: AppSettings) : StartupSettingsState
}
