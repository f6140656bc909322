/*
 * Lists the system flow kinds that may be excused, each with a default timeout in milliseconds and
 * a display label.
 */
package com.example.security

/**
 * Kategori alur sistem Android resmi yang diizinkan (whitelist) meski aplikasi sementara
 * berada di balik window baru. Setiap tipe memiliki batas waktu bawaan dan label.
 */
enum class AuthorizedFlowType(
    val defaultTimeoutMs: Long,
    val label: String
) {
    /**
     * Timeouts range from 15 seconds for the keyboard to three minutes for camera capture and the
     * pickers.
     */
    CAMERA_PERMISSION_DIALOG(60_000L, "Dialog Izin Kamera"),
    SYSTEM_CAMERA_CAPTURE(180_000L, "Kamera Sistem untuk Jawaban"),
    PHOTO_PICKER(180_000L, "Pemilih Foto Jawaban"),
    FILE_CHOOSER(180_000L, "Pemilih Berkas Gambar"),
    SYSTEM_DIALOG(30_000L, "Dialog Sistem Android"),
    SOFT_KEYBOARD(15_000L, "Keyboard Android"),
    SCREEN_PINNING_PROMPT(30_000L, "Konfirmasi Sematkan Layar");
}
