/*
 * Decides which URIs may receive camera access, load in the main frame, or load as subresources.
 * It checks them against an allowlist made of one fixed host plus extra hosts set at runtime.
 * Camera and main-frame checks both require https, a default or 443 port, and an allowlisted host.
 * Subresources only need an https or wss host, or a blob or data scheme.
 */
package com.example.camera

import android.net.Uri

/**
 * Validates camera permission origins and WebView navigation against an allowlist.
 *
 * Default allowed host: [OFFICIAL_CBT_HOST]
 *
 * Optional additional hosts can be set via [setAdditionalVerifiedHosts].
 * Camera origins and main-frame navigation outside this allowlist are denied.
 */
object CameraOriginValidator {

    const val OFFICIAL_CBT_HOST = "exam-portal.example"
    const val OFFICIAL_CBT_URL = "https://$OFFICIAL_CBT_HOST"

    @Volatile
    private var additionalVerifiedHosts: Set<String> = emptySet()

    /**
     * Each call replaces the previous extras, trimming and lowercasing them and dropping blanks,
     * so {" A.Example ", ""} becomes {"a.example"}.
     */
    fun setAdditionalVerifiedHosts(hosts: Set<String>) {
        additionalVerifiedHosts = hosts
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * The set is rebuilt on every call, so the fixed official host stays allowed even when no
     * extras are set.
     */
    fun getAllowedMainHosts(): Set<String> {
        return buildSet {
            add(OFFICIAL_CBT_HOST)
            addAll(additionalVerifiedHosts)
        }
    }

    fun isCameraOriginAllowed(origin: Uri?): Boolean {
        if (origin == null) return false
        val scheme = origin.scheme?.lowercase() ?: return false
        if (scheme != "https") return false
        val host = origin.host?.lowercase() ?: return false
        if (host.isEmpty()) return false
        val port = origin.port
        if (port != -1 && port != 443) return false
        return host in getAllowedMainHosts()
    }

    fun isMainFrameNavigationAllowed(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https") return false
        val host = uri.host?.lowercase() ?: return false
        if (host.isEmpty()) return false
        val port = uri.port
        if (port != -1 && port != 443) return false
        return host in getAllowedMainHosts()
    }

    fun isSubresourceAllowed(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme?.lowercase() ?: return false
        // Subresources skip the allowlist, so any non-blank https or wss host is accepted, and
        // blob or data URIs carry no host and always pass.
        return when (scheme) {
            "https", "wss" -> {
                val host = uri.host?.lowercase()
                !host.isNullOrBlank()
            }
            "blob", "data" -> true
            else -> false
        }
    }

    fun isHttpInsecure(uri: Uri?): Boolean {
        // The comparison ignores case, and a null URI or missing scheme yields false.
        return uri?.scheme?.lowercase() == "http"
    }
}
