/*
 * Holds one authorized flow's id, type, reason and start, expiry and completion times.
 */
package com.example.security

data class AuthorizedFlowRecord(
    val id: String,
    val type: AuthorizedFlowType,
    val reason: String,
    val startedAtMs: Long,
    val expiresAtMs: Long,
    val completedAtMs: Long? = null
)
