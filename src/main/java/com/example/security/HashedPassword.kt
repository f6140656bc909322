/*
 * Holds a password hash and its salt, both as Base64 strings.
 */
package com.example.security

data class HashedPassword(val hashBase64: String, val saltBase64: String)
