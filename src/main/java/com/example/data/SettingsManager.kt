/*
 * Gives Context a file-private Preferences DataStore named cbt_smkppn_settings, which the delegate
 * creates once and then reuses.
 */
package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.cbtSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "cbt_smkppn_settings")
