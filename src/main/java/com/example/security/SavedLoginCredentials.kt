/*
 * One remembered login pair, as LoginCredentialStore.load returns it.
 */
package com.example.security

data class SavedLoginCredentials(val username: String, val password: String)
