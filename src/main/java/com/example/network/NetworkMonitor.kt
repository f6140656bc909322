/*
 * Tracks whether the device's active network reports internet capability and publishes it as a
 * StateFlow plus an optional listener. The initial value, the default-network callback and manual
 * refreshes all pass a Boolean through updateConnectionState, which writes the flow and fires the
 * listener only on a real change. startMonitoring must run before callbacks arrive; stopMonitoring
 * unregisters and drops the listener.
 */
package com.example.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Monitor konektivitas jaringan berbasis ConnectivityManager callback.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Computed during construction, so connectivityManager must stay declared above this line;
     * otherwise the check throws inside its own catch and the flow always starts as false.
     */
    private val _isInternetConnected = MutableStateFlow(checkCurrentConnectivity())
    val isInternetConnected: StateFlow<Boolean> = _isInternetConnected.asStateFlow()

    /**
     * Guards against registering the same callback twice and unregistering one that was never
     * registered.
     */
    private var callbackRegistered = false
    private var onConnectivityChangedListener: ((Boolean) -> Unit)? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateConnectionState(checkCurrentConnectivity())
        }

        override fun onLost(network: Network) {
            updateConnectionState(checkCurrentConnectivity())
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            val hasInternet = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            )
            val isValidated = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )
            // Anggap terhubung jika tervalidasi, memiliki kapabilitas internet, atau jaringan aktif masih terhubung.
            updateConnectionState(isValidated || hasInternet || checkCurrentConnectivity())
        }
    }

    /**
     * Replaces any earlier listener even when already registered, then refreshes; the new listener
     * fires only if the fresh value differs from the one the flow already held.
     */
    fun startMonitoring(onChanged: ((Boolean) -> Unit)? = null) {
        onConnectivityChangedListener = onChanged
        if (!callbackRegistered) {
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
                callbackRegistered = true
            } catch (_: Exception) {
                // Fallback aman: gunakan pemeriksaan sinkron.
                _isInternetConnected.value = checkCurrentConnectivity()
            }
        }
        refreshConnectivity()
    }

    fun stopMonitoring() {
        if (callbackRegistered) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {}
            callbackRegistered = false
        }
        onConnectivityChangedListener = null
    }

    fun refreshConnectivity() {
        updateConnectionState(checkCurrentConnectivity())
    }

    /**
     * Comparing before writing means several callbacks for one network change notify the listener
     * once.
     */
    @Synchronized
    private fun updateConnectionState(connected: Boolean) {
        val previous = _isInternetConnected.value
        _isInternetConnected.value = connected
        if (previous != connected) {
            onConnectivityChangedListener?.invoke(connected)
        }
    }

    /**
     * False when there is no active network, no capabilities for it, or any exception; validation
     * is not required here.
     */
    private fun checkCurrentConnectivity(): Boolean {
        return try {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }
}
