/*
 * Derives and checks PBKDF2-HMAC-SHA256 password hashes as Base64 strings and cleans browser agent
 * text. hashPassword derives a 256-bit key over 120,000 iterations with a fresh 16-byte salt
 * unless one is given; verifyPassword decodes the stored salt, reruns hashPassword with it and
 * compares the bytes.
 */
package com.example.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Hashing kata sandi Admin menggunakan PBKDF2WithHmacSHA256 berbasis android.util.Base64.
 */
object AdminPasswordHelper {
    private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
    private const val ITERATIONS = 120_000
    private const val KEY_LENGTH_BITS = 256
    private const val SALT_LENGTH_BYTES = 16

    const val DEFAULT_ADMIN_HASH_BASE64 = ""
    const val DEFAULT_ADMIN_SALT_BASE64 = ""
    const val DEFAULT_BROWSER_AGENT = "B!smill4h"
    const val MIN_ADMIN_PASSWORD_LENGTH = 6
    const val MAX_BROWSER_AGENT_LENGTH = 512

    private val secureRandom = SecureRandom()

    fun generateSalt(): ByteArray = ByteArray(SALT_LENGTH_BYTES).apply { secureRandom.nextBytes(this) }

    fun hashPassword(password: String, salt: ByteArray = generateSalt()): HashedPassword {
        val passwordChars = password.toCharArray()
        return try {
            val spec = PBEKeySpec(passwordChars, salt, ITERATIONS, KEY_LENGTH_BITS)
            val factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
            val hashBytes = factory.generateSecret(spec).encoded
            spec.clearPassword()
            HashedPassword(
                hashBase64 = Base64.encodeToString(hashBytes, Base64.NO_WRAP),
                saltBase64 = Base64.encodeToString(salt, Base64.NO_WRAP)
            )
        } finally {
            // The char copy is zeroed even when derivation throws; the source String itself cannot
            // be cleared.
            passwordChars.fill('\u0000')
        }
    }

    fun verifyPassword(
        candidatePassword: String,
        expectedHashBase64: String,
        saltBase64: String
    ): Boolean {
        return try {
            // Empty or blank input returns false before hashing; malformed Base64 and provider
            // errors are caught and also give false.
            if (candidatePassword.isEmpty() || expectedHashBase64.isBlank() || saltBase64.isBlank()) return false
            val salt = Base64.decode(saltBase64, Base64.NO_WRAP)
            val expectedBytes = Base64.decode(expectedHashBase64, Base64.NO_WRAP)
            val computedHashBytes = hashPassword(candidatePassword, salt).hashBase64
                .let { Base64.decode(it, Base64.NO_WRAP) }

            // Returns false on a length mismatch, and its timing does not depend on where the
            // bytes differ.
            MessageDigest.isEqual(computedHashBytes, expectedBytes)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Drops chars below 0x20 and DEL, trims, then caps at 512; for example "  a\tb\n" becomes
     * "ab".
     */
    fun sanitizeBrowserAgent(raw: String): String {
        return raw
            .filter { it.code >= 0x20 && it != '\u007F' }
            .trim()
            .take(MAX_BROWSER_AGENT_LENGTH)
    }
}
