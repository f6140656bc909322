/*
 * Encrypts and decrypts bytes with an AES-256-GCM key held in the Android Keystore under a fixed
 * alias, returning the IV and ciphertext as Base64. Both directions first call getOrCreateKey,
 * which loads the key or generates it on first use. Every failure, from keystore access to a bad
 * tag, comes back as null instead of an exception.
 */
package com.example.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeystoreCredentialCipher : CredentialCipherBackend {
    companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "cbt_smkppn_login_aes_gcm_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
    }

    private fun getOrCreateKey(): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
            // An entry under the alias that is not a SecretKey is treated as absent, so a new key
            // is generated.
            val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            if (existingKey != null) {
                existingKey
            } else {
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
                // Randomized encryption is required, so the provider rather than the caller
                // chooses each encryption IV.
                val parameterSpec = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build()
                keyGenerator.init(parameterSpec)
                keyGenerator.generateKey()
            }
        } catch (_: Exception) {
            null
        }
    }

    override fun encrypt(plaintext: ByteArray): EncryptedPayload? {
        val key = getOrCreateKey() ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed; the generated one is read from cipher.iv and must be kept with the
            // ciphertext, or decrypt cannot work.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val ciphertext = cipher.doFinal(plaintext)
            EncryptedPayload(
                ivBase64 = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
                ciphertextBase64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
            )
        } catch (_: Exception) {
            null
        }
    }

    override fun decrypt(payload: EncryptedPayload): ByteArray? {
        val key = getOrCreateKey() ?: return null
        return try {
            val iv = Base64.decode(payload.ivBase64, Base64.NO_WRAP)
            val ciphertext = Base64.decode(payload.ciphertextBase64, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must match what encryption produced; doFinal checks the tag and
            // throws on any tampering or wrong IV, which becomes null.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(GCM_TAG_BITS, iv)
            )
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            null
        }
    }
}
