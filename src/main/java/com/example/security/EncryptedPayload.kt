/*
 * Carries an encrypted value as Base64 text for its IV and ciphertext.
 */
package com.example.security

data class EncryptedPayload(
    val ivBase64: String,
    val ciphertextBase64: String,
)
