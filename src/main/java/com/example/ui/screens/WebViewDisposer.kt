/*
 * Tears down the exam WebView when its effect is disposed. It snapshots the view's state for the
 * session manager, detaches the view, then releases camera and file-chooser resources.
 */
package com.example.ui.screens

import android.os.Bundle
import android.webkit.WebView
import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult
import com.example.camera.WebViewCameraPermissionManager
import com.example.session.ExamSessionManager
import com.example.webview.ExamFileChooserManager

class WebViewDisposer(
    private val webView: WebView,
    private val sessionManager: ExamSessionManager,
    private val cameraPermissionManager: WebViewCameraPermissionManager,
    private val fileChooserManager: ExamFileChooserManager,
) : DisposableEffectResult {
    override fun dispose() {
        val bundle = Bundle()
        // saveState fills the fresh bundle with the WebView's back/forward history before the
        // bundle is handed to the session manager.
        webView.saveState(bundle)
        sessionManager.saveWebViewBundle(bundle)
        (webView.parent as? ViewGroup)?.removeView(webView)
        cameraPermissionManager.release()
        // Cancelling the pending file-chooser callback leaves no chooser request waiting on the
        // detached WebView.
        fileChooserManager.cancelPendingCallback()
    }
}
