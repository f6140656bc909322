/*
 * Contract for encrypting and decrypting credential bytes, where null signals failure.
 */
package com.example.security

interface CredentialCipherBackend {
    fun encrypt(plaintext: ByteArray): EncryptedPayload?
    fun decrypt(payload: EncryptedPayload): ByteArray?
}
