/*
 * Backs the exam screens with one object that owns the settings store, network monitor, violation
 * logging chain, activity monitor and session manager, and exposes their state as StateFlows.
 * Device readiness (WebView, camera, battery, OS) is read synchronously into a MutableStateFlow
 * and re-read on demand. Starting a session gets an id from ExamSessionManager, empties the
 * authorized-flow manager, opens the violation session and arms the activity monitor. Ending a
 * session runs these steps roughly in reverse and then refreshes readiness. Settings writes run in
 * viewModelScope coroutines, so methods that return a value return before their write is stored.
 */
package com.example.viewmodel

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.data.AppSettings
import com.example.data.SettingsManager
import com.example.logging.ExamEventType
import com.example.logging.ExamLogEntry
import com.example.logging.LocalOnlyViolationReporter
import com.example.logging.ViolationManager
import com.example.logging.ViolationRepository
import com.example.logging.ViolationSeverity
import com.example.logging.ViolationUiState
import com.example.network.NetworkMonitor
import com.example.security.ActivityMonitor
import com.example.security.AdminPasswordHelper
import com.example.security.AuthorizedSystemFlowManager
import com.example.security.LoginCredentialStore
import com.example.security.SavedLoginCredentials
import com.example.session.ExamSessionManager
import com.example.session.ExamSessionState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel holding exam session, violation logging, settings and device readiness state.
 */
class ExamViewModel(application: Application) : AndroidViewModel(application) {

    // Device hardware readiness state
    private val _deviceReadiness = MutableStateFlow(readDeviceReadiness())
    /**
     * Read-only view. Only refreshDeviceStatus and refreshNetworkStatusOnly replace its value.
     */
    val deviceReadiness: StateFlow<DeviceReadinessState> = _deviceReadiness.asStateFlow()

    /**
     * Builds a fresh snapshot on each call from the application context alone, which is why it can
     * run from the property initializer above before the later properties exist.
     */
    private fun readDeviceReadiness(): DeviceReadinessState {
        val appContext = getApplication<Application>()
        val packageManager = appContext.packageManager

        // getCurrentWebViewPackage is only called from API 26 (O) up. runCatching turns a throw
        // into null, so older devices and failures fall back to the system-feature check below.
        val webViewPackage: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { WebView.getCurrentWebViewPackage() }.getOrNull()
        } else {
            null
        }

        // WebView counts as present if either the package lookup returned a package or the feature
        // flag is declared.
        val hasWebView = webViewPackage != null ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)

        // Uses the package versionName when known. Otherwise it uses a label that only says
        // whether WebView was found.
        val webViewVersion = webViewPackage?.versionName
            ?: if (hasWebView) "Sistem WebView Aktif" else "Tidak Terdeteksi"

        // The camera.any feature covers a front or back camera.
        val hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        // Reflects only the grant at the moment of reading, so a later grant shows up after the
        // next refresh.
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        // Battery calculation
        val batteryStatus: Intent? = runCatching {
            // A null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null. A throw is also turned into null.
            appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // The percentage is level*100/scale, truncated and clamped to 0..100, so level 45 with
        // scale 50 gives 90. An unknown level (-1, also used when there is no intent) or a
        // non-positive scale reads as 100.
        val batteryLevel = if (level >= 0 && scale > 0) {
            (level * 100f / scale).toInt().coerceIn(0, 100)
        } else {
            100
        }

        // A full battery counts as charging. An unknown status (-1) counts as not charging.
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        // Produces text such as "Android 13 (API 33)".
        val androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val appVersionName = "Versi ${BuildConfig.VERSION_NAME}"

        return DeviceReadinessState(
            webViewAvailable = hasWebView,
            webViewVersion = webViewVersion,
            cameraHardwareAvailable = hasCamera,
            cameraPermissionGranted = hasCameraPermission,
            batteryPercent = batteryLevel,
            isCharging = isCharging,
            androidVersionLabel = androidVersion,
            appVersionLabel = appVersionName
        )
    }

    val settingsManager = SettingsManager(application)
    val networkMonitor = NetworkMonitor(application)
    
    // Violation Layers Initialization
    val violationRepository = ViolationRepository(application)
    val violationReporter = LocalOnlyViolationReporter()
    /**
     * Takes the repository and reporter declared just above and is handed viewModelScope, so any
     * coroutine it starts there is cancelled when this ViewModel is cleared.
     */
    val violationManager = ViolationManager(violationRepository, violationReporter, viewModelScope)
    val authorizedSystemFlowManager = AuthorizedSystemFlowManager()
    /**
     * Shares the same flow manager and violation manager instances that startExamSession and
     * endExamSession reset, so those resets apply to what the monitor uses.
     */
    val activityMonitor = ActivityMonitor(authorizedSystemFlowManager, violationManager)
    val examSessionManager = ExamSessionManager()

    /**
     * These pass through the owning objects' flows unchanged.
     */
    val isInternetConnected: StateFlow<Boolean> = networkMonitor.isInternetConnected
    val examSessionState: StateFlow<ExamSessionState> = examSessionManager.sessionState
    val violationUiState: StateFlow<ViolationUiState> = violationManager.uiState
    val eventLogs: StateFlow<List<ExamLogEntry>> = violationManager.logs

    /**
     * Eagerly starts collecting at construction. Until settings first emit, the UI sees Loading,
     * which lets it tell "not read yet" apart from default values.
     */
    val startupSettingsState: StateFlow<StartupSettingsState> = settingsManager.settingsFlow
        .map<AppSettings, StartupSettingsState> { StartupSettingsState.Loaded(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, StartupSettingsState.Loading)

    val loginCredentialStore = LoginCredentialStore(application)

    /**
     * Same source, but seeded with AppSettings() defaults. verifyAdminPassword reads its current
     * value, so before the first emission it sees those defaults.
     */
    val appSettings: StateFlow<AppSettings> = settingsManager.settingsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /**
     * Runs after every property initializer above it, so the monitor, session manager and
     * violation manager already exist.
     */
    init {
        // The session flag is checked when each callback fires. Going offline is logged as a
        // WARNING and reconnecting as INFO, and changes outside an active session are not logged.
        networkMonitor.startMonitoring { isOnline ->
            if (examSessionManager.sessionState.value.isExamActive) {
                if (isOnline) {
                    violationManager.recordEvent(
                        eventType = ExamEventType.NETWORK_RECONNECTED,
                        severity = ViolationSeverity.INFO,
                        appState = "NETWORK_ONLINE",
                        note = "Koneksi internet kembali terhubung",
                    )
                } else {
                    violationManager.recordEvent(
                        eventType = ExamEventType.NETWORK_DISCONNECTED,
                        severity = ViolationSeverity.WARNING,
                        appState = "NETWORK_OFFLINE",
                        note = "Koneksi internet terputus saat sesi ujian",
                    )
                }
            }
        }

        // Refresh hardware diagnostics on init
        refreshDeviceStatus()
    }

    /**
     * Replaces the readiness snapshot, then asks the network monitor to re-check so
     * isInternetConnected can update too.
     */
    fun refreshDeviceStatus() {
        _deviceReadiness.value = readDeviceReadiness()
        networkMonitor.refreshConnectivity()
    }

    /**
     * Runs the same two steps as refreshDeviceStatus.
     */
    fun refreshNetworkStatusOnly() {
        _deviceReadiness.value = readDeviceReadiness()
        networkMonitor.refreshConnectivity()
    }

    fun startExamSession() {
        val sessionId = examSessionManager.startNewSession()
        // The flow manager is emptied before the violation session opens with the new id, so the
        // new session starts with nothing carried over in it.
        authorizedSystemFlowManager.clearAll()
        violationManager.startSession(sessionId)
        // The monitor is armed last, after the violation manager has the session id.
        activityMonitor.setExamActive(true)

        // Store the privacy notice acknowledgement time
        viewModelScope.launch {
            // Fire-and-forget write of the current epoch milliseconds. startExamSession does not
            // wait for it.
            settingsManager.setPrivacyNoticeAcknowledged(System.currentTimeMillis())
        }
    }

    fun endExamSession() {
        // The monitor is turned off first, then the flow manager and violation session are closed,
        // the session state ends, and readiness is re-read.
        activityMonitor.setExamActive(false)
        authorizedSystemFlowManager.clearAll()
        violationManager.endSession()
        examSessionManager.endSession()
        refreshDeviceStatus()
    }

    fun dismissWarningDialog() {
        violationManager.dismissWarningDialog()
    }

    fun setPreferScreenPinningPrompt(enabled: Boolean) {
        viewModelScope.launch {
            settingsManager.setPreferScreenPinningPrompt(enabled)
        }
    }

    fun completeInitialOnboarding(preferScreenPinning: Boolean, cameraPermissionGranted: Boolean) {
        viewModelScope.launch {
            // Inside one coroutine the onboarding write finishes first, then the camera result is
            // logged, then readiness is refreshed so its cameraPermissionGranted reflects any grant
            // just made.
            settingsManager.completeInitialOnboarding(System.currentTimeMillis(), preferScreenPinning)
            
            // Log camera permission status from the initial setup
            violationManager.recordEvent(
                eventType = if (cameraPermissionGranted) ExamEventType.CAMERA_PERMISSION_GRANTED 
                       else ExamEventType.CAMERA_PERMISSION_DENIED,
                severity = ViolationSeverity.INFO,
                appState = "INITIAL_SETUP",
                note = if (cameraPermissionGranted) "Persetujuan awal aplikasi dan izin kamera disetujui"
                          else "Persetujuan awal aplikasi selesai (izin kamera ditolak pengguna)"
            )
            
            refreshDeviceStatus()
        }
    }

    fun clearLogs() {
        viewModelScope.launch {
            violationManager.clearAllLogs()
        }
    }

    fun setupAdminPassword(newPassword: String): Boolean {
        // Passwords shorter than 6 characters return false and store nothing.
        if (newPassword.length < AdminPasswordHelper.MIN_ADMIN_PASSWORD_LENGTH) return false
        val hashedResult = AdminPasswordHelper.hashPassword(newPassword)
        // Hashing happens on the caller's thread, but the Base64 hash and salt are stored later in
        // a coroutine, so true means the password was accepted, not yet stored.
        viewModelScope.launch {
            settingsManager.setAdminPasswordCredentials(hashedResult.hashBase64, hashedResult.saltBase64)
        }
        return true
    }

    fun verifyAdminPassword(candidate: String): Boolean {
        val settings = appSettings.value
        // With no password configured, every candidate is rejected.
        if (!settings.isAdminPasswordConfigured) return false
        return AdminPasswordHelper.verifyPassword(
            candidatePassword = candidate,
            expectedHashBase64 = settings.adminPasswordHash,
            saltBase64 = settings.adminPasswordSalt
        )
    }

    fun changeAdminPassword(currentPassword: String, newPassword: String): Boolean {
        // The new password's length is checked before the current one is verified. If either check
        // fails, nothing is stored.
        if (newPassword.length < AdminPasswordHelper.MIN_ADMIN_PASSWORD_LENGTH) return false
        if (!verifyAdminPassword(currentPassword)) return false
        val hashedResult = AdminPasswordHelper.hashPassword(newPassword)
        viewModelScope.launch {
            settingsManager.setAdminPasswordCredentials(hashedResult.hashBase64, hashedResult.saltBase64)
        }
        return true
    }

    fun updateCustomBrowserAgent(rawUserAgent: String): String {
        // The sanitized value is returned at once so the caller can show exactly what will be
        // stored.
        val clean = AdminPasswordHelper.sanitizeBrowserAgent(rawUserAgent)
        viewModelScope.launch {
            settingsManager.setCustomBrowserAgent(clean)
        }
        return clean
    }

    fun setRememberLoginPassword(enabled: Boolean) {
        // Turning the option off wipes the stored credentials right away, before the flag write.
        // Turning it on only sets the flag.
        if (!enabled) {
            loginCredentialStore.clear()
        }
        viewModelScope.launch {
            settingsManager.setRememberLoginPassword(enabled)
        }
    }

    fun saveLoginCredentials(username: String, password: String) {
        val saved = loginCredentialStore.save(username, password)
        // The remember flag is set to true only when the store reports a successful save.
        if (saved) {
            viewModelScope.launch {
                settingsManager.setRememberLoginPassword(true)
            }
        }
    }

    fun clearSavedLoginCredentials() {
        // Credentials are removed synchronously, and the flag is then set to false asynchronously.
        loginCredentialStore.clear()
        viewModelScope.launch {
            settingsManager.setRememberLoginPassword(false)
        }
    }

    fun loadSavedLoginCredentials(): SavedLoginCredentials? {
        // Returns null when the store has nothing to give.
        return loginCredentialStore.load()
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the monitor so the listener registered in init no longer fires after this
        // ViewModel is cleared.
        networkMonitor.stopMonitoring()
    }
}
