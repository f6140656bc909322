package com.example.camera

/**
 * UI state for the camera permission delegate.
 */
data class CameraPermissionDialogState(
    val showRationaleDialog: Boolean = false,
    val originHost: String = CameraOriginValidator.OFFICIAL_CBT_HOST,
    val showDeniedBanner: Boolean = false,
    val statusMessage: String? = null
)
