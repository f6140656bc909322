package com.example.viewmodel

import android.os.Build
import com.example.BuildConfig

/**
 * Kelas data untuk merekam status kesiapan fisik perangkat Android sebelum memulai ujian CBT.
 * Memantau hardware WebView, izin kamera, hardware kamera, persentase baterai, status isi daya, dan metadata perangkat.
 */
data class DeviceReadinessState(
    val webViewAvailable: Boolean = true,
    val webViewVersion: String = "Tersedia",
    val cameraHardwareAvailable: Boolean = true,
    val cameraPermissionGranted: Boolean = false,
    val batteryPercent: Int = 100,
    val isCharging: Boolean = false,
    val androidVersionLabel: String = "Android ${Build.VERSION.RELEASE}",
    val appVersionLabel: String = "v${BuildConfig.VERSION_NAME}"
) {
    /** Menghitung apakah daya baterai dianggap layak melaksanakan ujian (>= 20% atau sedang di-charger). */
    val isBatterySufficient: Boolean get() = batteryPercent >= 20 || isCharging

    /** Apakah perangkat telah memenuhi seluruh syarat minimum ambang batas kesiapan ujian. */
    val isDeviceReady: Boolean get() = webViewAvailable && isBatterySufficient
}
