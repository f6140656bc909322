/*
 * Tracks short-lived authorized flows so callers can ask whether a system flow is currently
 * permitted. Each beginFlow stores a record under a random id with a clamped deadline. endFlow,
 * endFlowsByType and lazy pruning remove records, and each change republishes a snapshot list on
 * activeFlowState. All map access happens under one lock, and expiry is checked against the
 * injected clock rather than a timer. Ending a flow explicitly keeps authorization true for a
 * brief grace window afterwards.
 */
package com.example.security

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthorizedSystemFlowManager(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()
    private val activeFlows = mutableMapOf<String, AuthorizedFlowRecord>()
    private val _activeFlowState = MutableStateFlow<List<AuthorizedFlowRecord>>(emptyList())
    val activeFlowState: StateFlow<List<AuthorizedFlowRecord>> = _activeFlowState.asStateFlow()

    private var lastCompletedFlowAtMs: Long = 0L

    fun beginFlow(type: AuthorizedFlowType, reason: String, timeoutMs: Long = type.defaultTimeoutMs): String {
        val now = clock()
        val flowId = UUID.randomUUID().toString()
        // The timeout is clamped to between 2 s and 5 min: a 500 ms request becomes 2,000 ms, so a
        // flow begun at 10,000 expires at 12,000.
        val expiresAt = now + timeoutMs.coerceIn(2_000L, 5 * 60_000L)
        synchronized(lock) {
            pruneExpiredLocked(now)
            activeFlows[flowId] = AuthorizedFlowRecord(
                id = flowId,
                type = type,
                reason = reason,
                startedAtMs = now,
                expiresAtMs = expiresAt,
            )
            publishStateLocked()
        }
        return flowId
    }

    fun endFlow(flowId: String?) {
        if (flowId == null) return
        val now = clock()
        synchronized(lock) {
            pruneExpiredLocked(now)
            val removed = activeFlows.remove(flowId)
            if (removed != null) {
                // Only a flow still present counts as completed, so an unknown or already-expired
                // id leaves the grace timestamp unchanged.
                lastCompletedFlowAtMs = now
            }
            publishStateLocked()
        }
    }

    fun endFlowsByType(type: AuthorizedFlowType) {
        val now = clock()
        synchronized(lock) {
            pruneExpiredLocked(now)
            val ids = activeFlows.values.filter { it.type == type }.map { it.id }
            if (ids.isNotEmpty()) {
                ids.forEach { activeFlows.remove(it) }
                lastCompletedFlowAtMs = now
            }
            publishStateLocked()
        }
    }

    fun clearAll() {
        synchronized(lock) {
            activeFlows.clear()
            // Resetting to zero also cancels any running grace window.
            lastCompletedFlowAtMs = 0L
            publishStateLocked()
        }
    }

    fun isSystemFlowAuthorized(): Boolean {
        val now = clock()
        synchronized(lock) {
            pruneExpiredLocked(now)
            if (activeFlows.isNotEmpty()) return true
            // Zero means no explicit completion yet. With the 1,500 ms grace, a flow ended at
            // 10,000 still authorizes at 11,500 but not at 11,501.
            return lastCompletedFlowAtMs > 0L && now - lastCompletedFlowAtMs <= POST_FLOW_TRANSITION_GRACE_MS
        }
    }

    fun currentAuthorizedFlowLabel(): String? {
        val now = clock()
        synchronized(lock) {
            pruneExpiredLocked(now)
            // mutableMapOf keeps insertion order, so this is the label of the oldest surviving
            // flow.
            return activeFlows.values.firstOrNull()?.type?.label
        }
    }

    private fun pruneExpiredLocked(nowMs: Long) {
        val iterator = activeFlows.entries.iterator()
        var removedAny = false
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (nowMs >= next.value.expiresAtMs) {
                iterator.remove()
                removedAny = true
            }
        }
        if (removedAny) {
            publishStateLocked()
        }
    }

    private fun publishStateLocked() {
        _activeFlowState.value = activeFlows.values.toList()
    }

    companion object {
        private const val POST_FLOW_TRANSITION_GRACE_MS = 1_500L
    }
}
