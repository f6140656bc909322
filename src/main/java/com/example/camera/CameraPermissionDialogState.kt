package com.example.camera

/**
 * UI state for the camera permission delegate.
 */
data class CameraPermissionDialogState(
    val showRationaleDialog: Boolean = false,
    val requestingOrigin: String = CameraOriginValidator.OFFICIAL_CBT_HOST,
    val showInfoBanner: Boolean = false,
    val infoMessage: String? = null
)
