/*
 * Remembers one username and password pair in private SharedPreferences, encrypted through a
 * pluggable CredentialCipherBackend. save packs both values into a small JSON object, encrypts its
 * UTF-8 bytes and stores the IV and ciphertext strings under two keys. load reverses these steps
 * and returns null on a missing key, failed decryption, unparsable JSON or an empty field. Each
 * save overwrites the previous pair.
 */
package com.example.security

import android.content.Context
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class LoginCredentialStore(
    context: Context,
    private val cipherBackend: CredentialCipherBackend = AndroidKeystoreCredentialCipher(),
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    fun save(username: String, password: String): Boolean {
        val cleanUsername = username.trim()
        // The username is trimmed but the password is kept exactly, so a password with leading or
        // trailing spaces is stored unchanged.
        if (cleanUsername.isEmpty() || password.isEmpty()) return false

        val envelope = JSONObject().apply {
            put("u", cleanUsername)
            put("p", password)
        }
        val payload = cipherBackend.encrypt(envelope.toString().toByteArray(StandardCharsets.UTF_8))
            ?: return false

        prefs.edit()
            .putString(KEY_IV, payload.ivBase64)
            .putString(KEY_CIPHERTEXT, payload.ciphertextBase64)
            .apply()
        return true
    }

    fun load(): SavedLoginCredentials? {
        val iv = prefs.getString(KEY_IV, null) ?: return null
        val ciphertext = prefs.getString(KEY_CIPHERTEXT, null) ?: return null
        val plain = cipherBackend.decrypt(
            EncryptedPayload(iv, ciphertext),
        ) ?: return null

        return try {
            val json = JSONObject(String(plain, StandardCharsets.UTF_8))
            val username = json.optString("u", "")
            val password = json.optString("p", "")
            if (username.isEmpty() || password.isEmpty()) null
            else SavedLoginCredentials(username = username, password = password)
        } catch (_: Exception) {
            null
        }
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_IV)
            .remove(KEY_CIPHERTEXT)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "cbt_remembered_login_secure"
        private const val KEY_IV = "login_iv"
        private const val KEY_CIPHERTEXT = "login_ct"
    }
}
