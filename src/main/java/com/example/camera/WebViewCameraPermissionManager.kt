/*
 * Mediates camera requests from pages in a WebView against Android's runtime camera permission,
 * and publishes dialog and banner state to the UI as a StateFlow. Every public entry point except
 * clearBanner goes through runOnMain, so the mutable fields are only touched on the main thread. A
 * request that still needs the Android permission is parked in a weak reference and tagged with
 * the current navigation generation. Only a request from that same generation can be granted once
 * the result comes back through onAndroidPermissionResult. Any authorized system flow that was
 * opened is ended whenever the pending request is resolved, cancelled or released.
 */
package com.example.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.PermissionRequest
import androidx.core.content.ContextCompat
import com.example.logging.ExamEventType
import com.example.logging.ViolationManager
import com.example.logging.ViolationSeverity
import com.example.security.AuthorizedFlowType
import com.example.security.AuthorizedSystemFlowManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Mengorkestrasi permintaan izin kamera dari halaman CBT (WebView) ketika siswa
 * menekan tombol kamera di dalam halaman soal.
 *
 * Alur:
 *  1. WebView.onPermissionRequest → validasi origin + resource
 *  2. Origin valid & meminta video → bila izin Android sudah ada langsung grant,
 *     bila belum simpan request dan tampilkan rationale dialog
 *  3. Setelah rationale dikonfirmasi → AuthorizedSystemFlowManager menandai transisi izin sistem → minta izin Android
 *  4. Izin Android diberikan → baru grant video ke WebView
 *  5. Izin ditolak / rationale ditolak → tolak request WebView, sesi ujian tetap berjalan
 */
class WebViewCameraPermissionManager(
    private val context: Context,
    private val authorizedSystemFlowManager: AuthorizedSystemFlowManager,
    private val violationManager: ViolationManager,
    private val onRequestAndroidCameraPermission: () -> Unit
) {

    /**
     * UI state is always replaced, either with a copy or with a fresh instance, and is never
     * mutated in place.
     */
    private val _uiState = MutableStateFlow(CameraPermissionDialogState())
    val uiState: StateFlow<CameraPermissionDialogState> = _uiState.asStateFlow()

    /**
     * Held weakly so the manager does not keep a WebView request alive; if the request has been
     * collected, get() returns null and the result path treats it as absent.
     */
    private var pendingRequestRef: WeakReference<PermissionRequest>? = null
    /**
     * Generation captured when the request was parked. For example, a request stored at generation
     * 3 followed by a navigation to generation 4 makes sameGeneration false, and the request is
     * denied instead of granted.
     */
    private var pendingGeneration: Int = 0
    private var currentNavigationGeneration: Int = 0
    /**
     * Id returned by beginFlow, and null while no flow is open; endPermissionFlow passes it to
     * endFlow even when it is null.
     */
    private var activePermissionFlowId: String? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    fun onPermissionRequest(request: PermissionRequest) {
        runOnMain {
            val origin = request.origin
            // Null resources become an empty array, which leaves requestsVideo false so the
            // request is denied further down.
            val resources = request.resources ?: emptyArray()
            // The fallback host is only used in the log message.
            val originHost = origin?.host ?: "unknown"

            violationManager.recordEvent(
                ExamEventType.CAMERA_PERMISSION_REQUESTED,
                ViolationSeverity.INFO,
                "CAMERA_REQUEST",
                null,
                "Permintaan izin WebView dari origin $originHost"
            )

            // The origin is checked before the resources, so a rejected origin is denied whatever
            // it asked for.
            if (!CameraOriginValidator.isCameraOriginAllowed(origin)) {
                val rejectedOrigin = origin?.toString() ?: "null"
                violationManager.recordEvent(
                    ExamEventType.CAMERA_ORIGIN_REJECTED,
                    ViolationSeverity.WARNING,
                    "CAMERA_REJECTED",
                    null,
                    "Origin kamera tidak terverifikasi ditolak: $rejectedOrigin"
                )
                safeDeny(request)
                _uiState.value = _uiState.value.copy(
                    infoMessage = "Permintaan kamera dari domain tidak dikenal ditolak demi keamanan."
                )
                return@runOnMain
            }

            val requestsVideo = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            val requestsAudio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            // Counts any resource other than video capture.
            val requestsOther = resources.any {
                it != PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }

            // This branch only logs; if video is also requested the flow continues, and
            // grantVideoOnly grants nothing else.
            if (requestsAudio || requestsOther) {
                violationManager.recordEvent(
                    ExamEventType.CAMERA_RESOURCE_REJECTED,
                    ViolationSeverity.INFO,
                    "RESOURCE_FILTERED",
                    null,
                    "Resource non-kamera (termasuk mikrofon) ditolak sesuai kebijakan privasi"
                )
            }

            if (!requestsVideo) {
                safeDeny(request)
                return@runOnMain
            }

            // When the Android permission is already held, no dialog is shown.
            if (hasCameraPermission()) {
                grantVideoOnly(request)
            } else {
                // Only one request may be pending: an older one is denied and its flow ended
                // before the new one is stored.
                cancelPendingRequestInternal(denyPending = true)
                pendingRequestRef = WeakReference(request)
                pendingGeneration = currentNavigationGeneration
                // A fresh state rather than a copy, so any earlier banner or message is cleared.
                _uiState.value = CameraPermissionDialogState(
                    showRationaleDialog = true,
                    requestingOrigin = origin?.host ?: "exam.school.example",
                    showInfoBanner = false,
                    infoMessage = null
                )
            }
        }
    }

    fun onPermissionRequestCanceled(request: PermissionRequest) {
        runOnMain {
            val pending = pendingRequestRef?.get()
            // Only the request currently pending is cleared; cancellations of any other request
            // are ignored, and the cancelled request is not denied here.
            if (pending == request) {
                pendingRequestRef = null
                endPermissionFlow()
                _uiState.value = _uiState.value.copy(
                    showRationaleDialog = false
                )
            }
        }
    }

    fun onPageNavigated() {
        runOnMain {
            // Incrementing the counter makes any result for a request parked earlier fail the
            // generation check.
            currentNavigationGeneration++
            cancelPendingRequestInternal(denyPending = true)
            _uiState.value = _uiState.value.copy(
                showRationaleDialog = false
            )
        }
    }

    fun confirmRationaleAndRequestSystemPermission() {
        runOnMain {
            _uiState.value = _uiState.value.copy(
                showRationaleDialog = false
            )
            // The flow is begun before the system dialog is launched, so the switch to the system
            // dialog is already marked as authorized.
            activePermissionFlowId = authorizedSystemFlowManager.beginFlow(
                AuthorizedFlowType.CAMERA_PERMISSION_DIALOG,
                "Dialog izin kamera Android untuk foto jawaban essay"
            )
            // Whoever supplied this callback must later report back through
            // onAndroidPermissionResult, which ends the flow.
            onRequestAndroidCameraPermission()
        }
    }

    fun dismissRationaleDialog() {
        runOnMain {
            _uiState.value = _uiState.value.copy(
                showRationaleDialog = false,
                showInfoBanner = true,
                infoMessage = "Izin kamera belum diberikan. Anda dapat menekan tombol kamera di halaman soal jika ingin mencoba lagi."
            )
            violationManager.recordEvent(
                ExamEventType.CAMERA_PERMISSION_DENIED,
                ViolationSeverity.INFO,
                "CAMERA_DENIED",
                null,
                "Siswa menunda/menolak dialog penjelasan kamera"
            )
            // Denies the parked request and ends any open flow.
            cancelPendingRequestInternal(denyPending = true)
        }
    }

    fun onAndroidPermissionResult(isGranted: Boolean) {
        runOnMain {
            endPermissionFlow()
            val pending = pendingRequestRef?.get()
            val sameGeneration = pendingGeneration == currentNavigationGeneration
            // The reference is cleared before branching, so a result is consumed only once; a
            // repeated call finds null and returns.
            pendingRequestRef = null

            if (pending == null || !sameGeneration) {
                if (pending != null) safeDeny(pending)
                return@runOnMain
            }

            // Rechecks the real permission state instead of relying on isGranted alone.
            if (isGranted && hasCameraPermission()) {
                grantVideoOnly(pending)
            } else {
                safeDeny(pending)
                violationManager.recordEvent(
                    ExamEventType.CAMERA_PERMISSION_DENIED,
                    ViolationSeverity.INFO,
                    "CAMERA_DENIED",
                    null,
                    "Izin kamera Android ditolak siswa; sesi ujian tetap berlanjut"
                )
                _uiState.value = _uiState.value.copy(
                    showInfoBanner = true,
                    infoMessage = "Akses kamera ditolak. Sesi ujian tetap berjalan normal; tekan tombol kamera di soal lagi jika ingin mengizinkan kamera."
                )
            }
        }
    }

    fun clearBanner() {
        // Runs directly on the caller's thread, without going through runOnMain.
        _uiState.value = _uiState.value.copy(showInfoBanner = false, infoMessage = null)
    }

    fun release() {
        runOnMain {
            // Denies any parked request before the state is reset to its defaults.
            cancelPendingRequestInternal(denyPending = true)
            endPermissionFlow()
            _uiState.value = CameraPermissionDialogState()
        }
    }

    /**
     * Public so the host can query the permission state directly.
     */
    fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun grantVideoOnly(request: PermissionRequest) {
        try {
            // Grants only video, even if the page also asked for the microphone.
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            violationManager.recordEvent(
                ExamEventType.CAMERA_PERMISSION_GRANTED,
                ViolationSeverity.INFO,
                "CAMERA_GRANTED",
                null,
                "Izin kamera WebView diberikan (hanya video, tanpa mikrofon)"
            )
            violationManager.recordEvent(
                ExamEventType.CAMERA_CAPTURE_ACTIVITY,
                ViolationSeverity.INFO,
                "CAMERA_ACTIVE",
                null,
                "Kamera aktif langsung di dalam halaman CBT"
            )
            _uiState.value = _uiState.value.copy(showInfoBanner = false, infoMessage = null)
        } catch (_: Exception) {
            // If granting throws, the request is denied so the page still gets an answer.
            safeDeny(request)
        }
    }

    /**
     * Clears the reference before denying, so a repeated call cannot deny the same request twice.
     */
    private fun cancelPendingRequestInternal(denyPending: Boolean) {
        val pending = pendingRequestRef?.get()
        pendingRequestRef = null
        if (denyPending && pending != null) {
            safeDeny(pending)
        }
        endPermissionFlow()
    }

    private fun endPermissionFlow() {
        authorizedSystemFlowManager.endFlow(activePermissionFlowId)
        activePermissionFlowId = null
    }

    /**
     * Best effort: any exception from deny, for example on a request that was already answered, is
     * swallowed.
     */
    private fun safeDeny(request: PermissionRequest) {
        try {
            request.deny()
        } catch (_: Exception) {
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs immediately and state updates are synchronous; from
        // any other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
