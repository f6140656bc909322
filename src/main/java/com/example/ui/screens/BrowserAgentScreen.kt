/*
 * Renders the admin page for the custom browser agent. The page stays locked behind the
 * administrator password: with none configured it first shows a form to create one, otherwise a
 * field that must pass onVerifyAdminPassword. Once unlocked it shows the browser agent field with a
 * save button and a form to change the password. All checks and storage happen in the callbacks;
 * this file only keeps the typed text, the unlocked flag and the last error or status message,
 * which are lost when the screen leaves composition.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.security.AdminPasswordHelper
import com.example.ui.theme.outlineSubtle
import com.example.ui.theme.pureWhite
import com.example.ui.theme.schoolGreen
import com.example.ui.theme.statusError
import com.example.ui.theme.statusSuccess

/**
 * Password-protected editor for the custom browser agent. The unlocked flag lives only in this
 * composition, so leaving the screen locks it again. originalUserAgent seeds the text field and
 * reseeds it whenever the caller passes a new value.
 */
@Composable
fun BrowserAgentScreen(
    originalUserAgent: String,
    isAdminPasswordConfigured: Boolean,
    onSetupAdminPassword: (String) -> Boolean,
    onVerifyAdminPassword: (String) -> Boolean,
    onChangeAdminPassword: (String, String) -> Boolean,
    onSaveUAString: (String) -> String,
    onBack: () -> Unit
) {
    BackHandler(onBack = onBack)

    var isUnlocked by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var statusText by remember { mutableStateOf<String?>(null) }

    var adminPassword by remember { mutableStateOf("") }
    var setupPassword by remember { mutableStateOf("") }
    var setupRepeat by remember { mutableStateOf("") }
    var userAgentText by remember(originalUserAgent) { mutableStateOf(originalUserAgent) }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }

    // Every action shows exactly one message, so setting one clears the other.
    fun showError(message: String) {
        errorText = message
        statusText = null
    }
    fun showStatus(message: String) {
        statusText = message
        errorText = null
    }

    InfoScaffold(title = "Admin Browser Agent", onBack = onBack) {
        // The unlocked check comes first, so a freshly created password keeps the page
        // open even before isAdminPasswordConfigured turns true.
        when {
            isUnlocked -> {
                BrowserAgentCard(title = "Browser Agent Kustom") {
                    OutlinedTextField(
                        value = userAgentText,
                        onValueChange = { userAgentText = it },
                        label = { Text("Browser agent") },
                        modifier = Modifier.fillMaxWidth().testTag("browser_agent_field")
                    )
                    // The field takes the cleaned value back, so it shows exactly what
                    // was stored.
                    AdminButton("Simpan Browser Agent", "browser_agent_save_button") {
                        val cleaned = onSaveUAString(userAgentText)
                        userAgentText = cleaned
                        showStatus("Browser agent disimpan: $cleaned")
                    }
                }
                BrowserAgentCard(title = "Ubah Password Administrator") {
                    AdminPasswordField(
                        value = currentPassword,
                        onValueChange = { currentPassword = it },
                        label = "Password saat ini",
                        tag = "admin_current_password_field"
                    )
                    AdminPasswordField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        label = "Password baru",
                        tag = "admin_new_password_field"
                    )
                    AdminButton("Ubah Password", "admin_change_password_button") {
                        if (onChangeAdminPassword(currentPassword, newPassword)) {
                            currentPassword = ""
                            newPassword = ""
                            showStatus("Password administrator berhasil diubah.")
                        } else {
                            showError(
                                "Gagal mengubah password. Periksa password saat ini dan " +
                                    "pastikan password baru minimal " +
                                    "${AdminPasswordHelper.MIN_ADMIN_PASSWORD_LENGTH} karakter."
                            )
                        }
                    }
                }
            }
            !isAdminPasswordConfigured -> {
                BrowserAgentCard(title = "Buat Password Administrator") {
                    AdminPasswordField(
                        value = setupPassword,
                        onValueChange = { setupPassword = it },
                        label = "Password baru",
                        tag = "admin_setup_password_field"
                    )
                    AdminPasswordField(
                        value = setupRepeat,
                        onValueChange = { setupRepeat = it },
                        label = "Ulangi password",
                        tag = "admin_setup_repeat_field"
                    )
                    AdminButton("Simpan Password", "admin_setup_button") {
                        when {
                            setupPassword.length < AdminPasswordHelper.MIN_ADMIN_PASSWORD_LENGTH ->
                                showError(
                                    "Password minimal " +
                                        "${AdminPasswordHelper.MIN_ADMIN_PASSWORD_LENGTH} karakter."
                                )
                            setupPassword != setupRepeat ->
                                showError("Ulangan password tidak sama.")
                            onSetupAdminPassword(setupPassword) -> {
                                isUnlocked = true
                                showStatus("Password administrator berhasil dibuat.")
                            }
                            else -> showError("Password administrator gagal disimpan.")
                        }
                    }
                }
            }
            else -> {
                // An empty field goes to onVerifyAdminPassword too, which refuses it like
                // any wrong password.
                BrowserAgentCard(title = "Masukkan Password Administrator") {
                    AdminPasswordField(
                        value = adminPassword,
                        onValueChange = { adminPassword = it },
                        label = "Password administrator",
                        tag = "admin_password_field"
                    )
                    AdminButton("Buka", "admin_unlock_button") {
                        if (onVerifyAdminPassword(adminPassword)) {
                            isUnlocked = true
                            errorText = null
                        } else {
                            showError("Password administrator salah.")
                        }
                    }
                }
            }
        }

        errorText?.let {
            Text(
                it,
                modifier = Modifier.testTag("admin_error_text"),
                color = statusError,
                style = MaterialTheme.typography.bodySmall
            )
        }
        statusText?.let {
            Text(
                it,
                modifier = Modifier.testTag("admin_status_text"),
                color = statusSuccess,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * A white outlined card with a bold title above the given content.
 */
@Composable
private fun BrowserAgentCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.outlinedCardColors(containerColor = pureWhite),
        border = BorderStroke(1.dp, outlineSubtle)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            content()
        }
    }
}

/**
 * Single-line field that masks its text and asks for a password keyboard.
 */
@Composable
private fun AdminPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/**
 * Full-width button in the school green, tagged for UI tests.
 */
@Composable
private fun AdminButton(text: String, tag: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        colors = ButtonDefaults.buttonColors(containerColor = schoolGreen, contentColor = pureWhite)
    ) {
        Text(text)
    }
}
