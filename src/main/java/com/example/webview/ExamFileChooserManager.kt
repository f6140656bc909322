/*
 * Routes WebView file-input requests to host-supplied photo picker, document picker or system
 * camera launchers, then returns the chosen URIs to the page. onShowFileChooser stores the WebView
 * callback, inspects the chooser parameters and calls one launcher lambda. The host reports back
 * through onSingleUriResult, onMultipleUrisResult, onSystemCameraResult or
 * onCameraPermissionResultForCapture. Each launch opens a flow on AuthorizedSystemFlowManager,
 * which is closed when the result is delivered or the request is cancelled, and ViolationManager
 * logs the opening and the completion. The callback, flow id and capture URI are shared mutable
 * fields, so only one request is live at a time and a new request cancels the old one.
 */
package com.example.webview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.logging.ExamEventType
import com.example.logging.ViolationManager
import com.example.logging.ViolationSeverity
import com.example.security.AuthorizedFlowType
import com.example.security.AuthorizedSystemFlowManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ExamFileChooserManager(
    private val context: Context,
    private val authorizedSystemFlowManager: AuthorizedSystemFlowManager,
    private val violationManager: ViolationManager,
    private val onLaunchSinglePhotoPicker: () -> Unit,
    private val onLaunchMultiplePhotoPicker: () -> Unit,
    private val onLaunchDocumentPicker: (Array<String>, Boolean) -> Unit,
    private val onLaunchSystemCamera: (Uri) -> Unit,
    private val onRequestCameraPermissionForCapture: () -> Unit,
    private val onShowMessage: (String) -> Unit
) {
    /**
     * The WebView callback still awaiting an answer. It is cleared before being invoked, so a
     * request is answered at most once.
     */
    private var pendingCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Id returned by the last beginFlow. endActiveFlow passes it to endFlow and then resets it to
     * null.
     */
    private var activeFlowId: String? = null
    /**
     * Content URI of the temp JPEG handed to the camera. It is returned to the page only when the
     * capture succeeds.
     */
    private var pendingCaptureUri: Uri? = null
    private var pendingCaptureMode: Boolean = false
    private var pendingAllowMultiple: Boolean = false

    /**
     * Dipanggil oleh WebChromeClient.onShowFileChooser saat siswa ingin mengunggah file atau memotret jawaban.
     */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Returning false tells WebView the request was not handled, so there is no callback to
        // answer later.
        if (filePathCallback == null) {
            return false
        }

        // Batalkan callback berkas sebelumnya jika ada yang masih tertunda
        cancelPendingCallback()
        // The cancel call above answers any earlier request with null and ends its flow before
        // this callback replaces it.
        pendingCallback = filePathCallback

        // Analisis parameter pemilih berkas (mode kamera, mode jamak, tipe diterima)
        val isCaptureEnabled = fileChooserParams?.isCaptureEnabled ?: false
        val allowMultiple = (fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        // Accept entries may hold comma-joined values. For example ["image/png, .JPG"] becomes
        // ["image/png", ".jpg"], and null params give an empty list.
        val rawAcceptTypes = fileChooserParams?.acceptTypes
            ?.flatMap { it.split(",") }
            ?.map { it.trim().lowercase() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

        pendingAllowMultiple = allowMultiple
        pendingCaptureMode = isCaptureEnabled

        // Log deteksi file chooser WebView
        violationManager.recordEvent(
            eventType = ExamEventType.FILE_CHOOSER_OPENED,
            severity = ViolationSeverity.INFO,
            appState = "FILE_CHOOSER",
            note = if (isCaptureEnabled) "Pemilih file mode kamera dibuka" else "Pemilih berkas/foto dibuka"
        )

        val isImageOnly = rawAcceptTypes.all { type ->
            type.startsWith("image/") || type == "*/*" || type == ".jpg" || type == ".jpeg" || type == ".png" || type == ".webp"
        }

        // The camera is used only when capture is requested and the types are image-only. A
        // capture request for other types falls through to the document picker.
        if (isCaptureEnabled && isImageOnly) {
            // Buka kamera sistem Android, atau minta izin CAMERA terlebih dahulu
            launchSystemCameraOrRequestPermission()
        } else if (isImageOnly) {
            // Jika tipe berkas hanya gambar, gunakan Android Photo Picker
            activeFlowId = authorizedSystemFlowManager.beginFlow(
                type = AuthorizedFlowType.PHOTO_PICKER,
                reason = "Pemilih foto Android untuk unggah jawaban ujian"
            )

            if (allowMultiple) {
                onLaunchMultiplePhotoPicker()
            } else {
                onLaunchSinglePhotoPicker()
            }
        } else {
            // Pemilih berkas dokumen umum jika tipe berkas bukan gambar (misalnya PDF atau docx)
            activeFlowId = authorizedSystemFlowManager.beginFlow(
                type = AuthorizedFlowType.FILE_CHOOSER,
                reason = "Pemilih berkas untuk formulir halaman CBT"
            )

            val acceptMimeTypes = rawAcceptTypes.filter { it.contains("/") }
                .ifEmpty { listOf("*/*") }
            onLaunchDocumentPicker(acceptMimeTypes.toTypedArray(), allowMultiple)
        }

        // Returning true commits to answering filePathCallback later, through deliverResult or
        // cancelPendingCallback.
        return true
    }

    /**
     * Callback dari Activity saat izin kamera diberikan atau ditolak SAAT pemilih berkas membuka kamera.
     */
    fun onCameraPermissionResultForCapture(granted: Boolean) {
        // Izin kamera selesai, tutup flow izin
        authorizedSystemFlowManager.endFlowsByType(AuthorizedFlowType.CAMERA_PERMISSION_DIALOG)

        // If the request was answered or cancelled while the permission dialog was showing,
        // nothing is launched. The permission flow above is still ended by type.
        if (pendingCallback == null) return

        if (granted) {
            launchSystemCameraInternal()
        } else {
            violationManager.recordEvent(
                eventType = ExamEventType.CAMERA_PERMISSION_DENIED,
                severity = ViolationSeverity.INFO,
                appState = "CAMERA_DENIED",
                note = "Izin kamera ditolak saat input file kamera"
            )
            // After a denial the single photo picker opens even if the page allowed multiple
            // files.
            onShowMessage("Izin kamera ditolak. Anda tetap dapat memilih gambar dari galeri jika tersedia.")

            // Buka pemilih foto secara langsung sebagai cadangan
            activeFlowId = authorizedSystemFlowManager.beginFlow(
                type = AuthorizedFlowType.PHOTO_PICKER,
                reason = "Pemilih foto cadangan setelah izin kamera ditolak"
            )
            onLaunchSinglePhotoPicker()
        }
    }

    /**
     * Callback saat hasil berkas dari Activity dikembalikan.
     */
    fun onSingleUriResult(uri: Uri?) {
        // A null URI means the user backed out, and it reaches the page as null.
        deliverResult(uri?.let { arrayOf(it) })
    }

    fun onMultipleUrisResult(uris: List<Uri>) {
        // An empty selection becomes null, so both cancel paths look the same to the page.
        deliverResult(if (uris.isNotEmpty()) uris.toTypedArray() else null)
    }

    fun onSystemCameraResult(success: Boolean) {
        val uri = pendingCaptureUri
        // For example, success with a stored URI gives a one-element array, while failure gives
        // null even though the temp file exists.
        val result = if (success && uri != null) arrayOf(uri) else null
        
        // Lupakan URI sementara jika pengambilan foto gagal
        if (!success) {
            // After a success the URI stays set until the next cancelPendingCallback clears it.
            pendingCaptureUri = null
        }
        
        deliverResult(result)
    }

    fun cancelPendingCallback() {
        pendingCallback?.let {
            // Exceptions from the callback are swallowed so the state reset below always runs.
            try {
                it.onReceiveValue(null)
            } catch (_: Exception) {}
        }
        pendingCallback = null
        pendingCaptureUri = null
        endActiveFlow()
    }

    /**
     * Membersihkan seluruh file temporer hasil jepretan kamera sistem.
     */
    fun cleanupTempFiles() {
        try {
            val tempDir = File(context.cacheDir, "exam_camera_temp")
            if (tempDir.exists()) {
                // Deletes the files directly inside the folder, including captures whose URIs were
                // already handed to the page. The folder itself is kept.
                tempDir.listFiles()?.forEach { it.delete() }
            }
        } catch (_: Exception) {}
    }

    private fun launchSystemCameraOrRequestPermission() {
        // Checked on every capture, so a permission granted earlier skips the dialog.
        val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            launchSystemCameraInternal()
        } else {
            // The flow is ended by type in onCameraPermissionResultForCapture, or by id if the
            // request is cancelled first.
            activeFlowId = authorizedSystemFlowManager.beginFlow(
                type = AuthorizedFlowType.CAMERA_PERMISSION_DIALOG,
                reason = "Permintaan izin kamera untuk formulir upload CBT"
            )
            // The host must later call onCameraPermissionResultForCapture with the outcome.
            onRequestCameraPermissionForCapture()
        }
    }

    private fun launchSystemCameraInternal() {
        val tempUri = createTempImageUri()
        // Failing to create the file answers the page with null instead of leaving it waiting.
        if (tempUri == null) {
            onShowMessage("Gagal menyiapkan berkas sementara kamera.")
            cancelPendingCallback()
            return
        }

        // Stored before the launch so onSystemCameraResult can return it.
        pendingCaptureUri = tempUri
        activeFlowId = authorizedSystemFlowManager.beginFlow(
            type = AuthorizedFlowType.SYSTEM_CAMERA_CAPTURE,
            reason = "Pengambilan foto jawaban melalui kamera sistem"
        )
        onLaunchSystemCamera(tempUri)
    }

    private fun createTempImageUri(): Uri? {
        return try {
            val cameraDir = File(context.cacheDir, "exam_camera_temp")
            cameraDir.mkdirs()
            // The timestamp only has second precision. createTempFile adds its own unique suffix,
            // so two captures in the same second still get distinct files.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val imageFile = File.createTempFile("essay_${timestamp}_", ".jpg", cameraDir)
            // FileProvider throws if the authority or path is not configured. Any exception here,
            // including a failed mkdirs or file creation, makes the result null.
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                imageFile
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun deliverResult(uris: Array<Uri>?) {
        // The callback is read and the field cleared before invoking it, so a late or repeated
        // result finds nothing to answer.
        val callback = pendingCallback
        pendingCallback = null
        endActiveFlow()

        callback?.let {
            try {
                it.onReceiveValue(uris)
            } catch (_: Exception) {}
        }

        // The completion is logged even when no callback was pending, for example for a result
        // that arrives after a cancel.
        violationManager.recordEvent(
            eventType = ExamEventType.FILE_CHOOSER_COMPLETED,
            severity = ViolationSeverity.INFO,
            appState = "FILE_CHOOSER_DONE",
            note = if (!uris.isNullOrEmpty()) "${uris.size} berkas gambar dipilih untuk diunggah ke halaman CBT" else "Pemilihan berkas dibatalkan oleh siswa"
        )
    }

    private fun endActiveFlow() {
        // endFlow may receive null when no flow is open.
        authorizedSystemFlowManager.endFlow(activeFlowId)
        activeFlowId = null
    }
}
