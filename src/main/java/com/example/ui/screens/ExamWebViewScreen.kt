/*
 * Hosts the exam page in one WebView and joins it to the session, camera, file-chooser, violation
 * and protection managers. The WebView is created once per screen, locked down by
 * ExtraordinaryCbtExtension before anything loads, given a WebViewClient that keeps the main frame
 * on the allowlist and a WebChromeClient that hands camera and file requests to their managers,
 * then restored from the session's saved state or pointed at the official CBT URL. It sits in a
 * PullToRefreshWebViewContainer, so a pull from the top reloads it. While the screen is shown,
 * exam protection and keep-screen-on are applied and the battery receiver keeps the top bar live;
 * leaving the screen releases all of them and hands the WebView's state back to the session
 * through WebViewDisposer. Banners, dialogs and panels are drawn from the session, camera and
 * violation state flows, and system back only moves back inside the WebView history.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.camera.CameraOriginValidator
import com.example.camera.WebViewCameraPermissionManager
import com.example.logging.ViolationManager
import com.example.security.AuthorizedFlowType
import com.example.security.AuthorizedSystemFlowManager
import com.example.security.ExamProtectionManager
import com.example.security.SavedLoginCredentials
import com.example.session.ExamSessionManager
import com.example.ui.theme.outlineSubtle
import com.example.ui.theme.pureWhite
import com.example.ui.theme.schoolCoral
import com.example.ui.theme.schoolCoralContainer
import com.example.ui.theme.schoolGoldContainer
import com.example.ui.theme.schoolGreen
import com.example.ui.theme.schoolGreenContainer
import com.example.ui.theme.softCanvas
import com.example.ui.theme.statusError
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.statusWarning
import com.example.webview.ExamFileChooserManager
import com.example.webview.ExtraordinaryCbtExtension
import com.example.webview.PullToRefreshWebViewContainer
import kotlinx.coroutines.delay

/**
 * The exam screen. Every value it shows arrives as a parameter or from the managers' state flows,
 * and every way out goes through a callback: onEndSession is the only exit, because system back
 * never leaves the exam. The WebView, the camera permission manager and the file chooser manager
 * are remembered, so they live exactly as long as this screen is composed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExamWebViewScreen(
    isInternetConnected: Boolean,
    batteryPercent: Int,
    isCharging: Boolean,
    screenPinningEnabled: Boolean,
    customBrowserAgent: String,
    rememberLoginPassword: Boolean,
    onLoadCredentials: () -> SavedLoginCredentials?,
    onRememberLoginChanged: (Boolean) -> Unit,
    onSaveCredentials: (String, String) -> Unit,
    onForgetCredentials: () -> Unit,
    examSessionManager: ExamSessionManager,
    authorizedSystemFlowManager: AuthorizedSystemFlowManager,
    violationManager: ViolationManager,
    onRecheckPhysicalState: () -> Unit,
    onRetryNetworkContinue: () -> Unit,
    onEndSession: () -> Unit
) {
    // The screen's context builds the WebView and both managers, supplies the official exam URL
    // string and receives the battery broadcasts.
    val context = LocalContext.current
    // The root view is where keep-screen-on is switched on for the exam and switched back when the
    // screen leaves.
    val rootView = LocalView.current
    // This is null when the context chain holds no Activity; the protection effect then skips
    // protection and screen pinning.
    val activity = remember(context) { context.findActivity() }

    // The WebView callbacks are installed once, so they read these holders to see the latest
    // values instead of the ones from the first composition.
    val currentRememberLoginPassword by rememberUpdatedState(rememberLoginPassword)
    // This is called on every login-page detection, not only the first, so the pair is always read
    // fresh from the caller's store.
    val currentOnLoadCredentials by rememberUpdatedState(onLoadCredentials)
    val currentOnSaveCredentials by rememberUpdatedState(onSaveCredentials)

    // This is set by the lockdown bridge's login-page callback and decides whether the
    // remember-login row is drawn above the WebView.
    var isLoginPage by remember { mutableStateOf(false) }
    // This becomes true when a detected login page finds a stored pair or when the bridge captures
    // one, and false again after "Lupakan"; it decides whether that button shows.
    var hasSavedCredentials by remember { mutableStateOf(false) }
    // Null means no network overlay: LOST shows the offline panel over the WebView, and RESTORED
    // shows the green reconnect strip.
    var networkAlert by remember { mutableStateOf<NetworkAlertType?>(null) }

    // Seeded from the caller, then kept live by the battery receiver registered below.
    val batteryPercentState = remember { mutableIntStateOf(batteryPercent) }
    // Like the percentage, the charging flag is only the caller's first value; after that the
    // battery receiver writes straight into these holders, and later parameter values are ignored.
    val isChargingState = remember { mutableStateOf(isCharging) }

    // The launchers report back into the managers, and the managers launch the launchers, so the
    // managers are declared first and assigned once the launchers exist. A launcher's result
    // callback is refreshed on every composition, so it always reaches the remembered manager.
    lateinit var cameraPermissionManager: WebViewCameraPermissionManager
    // Each composition reassigns both locals to the same remembered instance, so every launcher
    // callback reads the object the WebView clients were built with.
    lateinit var fileChooserManager: ExamFileChooserManager

    // This answers the Android camera permission for a page's camera request, and its result goes
    // back to the camera permission manager.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        cameraPermissionManager.onAndroidPermissionResult(granted)
    }
    // A second permission launcher for the same permission routes its result to the file chooser's
    // capture flow instead of the page camera flow.
    val capturePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        fileChooserManager.onCameraPermissionResultForCapture(granted)
    }
    // The single photo picker reports null when the user backs out, and the chooser manager
    // receives that as is.
    val singlePhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        fileChooserManager.onSingleUriResult(uri)
    }
    // The multi-photo picker reports a list, which is empty when nothing was picked.
    val multiplePhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        fileChooserManager.onMultipleUrisResult(uris)
    }
    // The single document picker takes the MIME type array from the chooser and returns one Uri or
    // null.
    val singleDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        fileChooserManager.onSingleUriResult(uri)
    }
    // The multi-document picker takes the same MIME array and returns a possibly empty list.
    val multipleDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        fileChooserManager.onMultipleUrisResult(uris)
    }
    // The camera writes into the Uri the chooser supplied, and only a success flag comes back.
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        fileChooserManager.onSystemCameraResult(success)
    }

    // With no keys this is built once per screen, so it keeps the context, flow manager and
    // violation manager from the first composition.
    cameraPermissionManager = remember {
        WebViewCameraPermissionManager(
            context = context,
            authorizedSystemFlowManager = authorizedSystemFlowManager,
            violationManager = violationManager,
            onRequestAndroidCameraPermission = {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        )
    }
    // This is also built once; its launch lambdas call the launchers declared above, and its
    // messages surface through the session's blocked-navigation banner.
    fileChooserManager = remember {
        ExamFileChooserManager(
            context = context,
            authorizedSystemFlowManager = authorizedSystemFlowManager,
            violationManager = violationManager,
            onLaunchSinglePhotoPicker = {
                singlePhotoLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            onLaunchMultiplePhotoPicker = {
                multiplePhotoLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            onLaunchDocumentPicker = { mimeTypes, allowMultiple ->
                if (allowMultiple) {
                    // When the page allows several files, the document picker that returns a list
                    // is used.
                    multipleDocumentLauncher.launch(mimeTypes)
                } else {
                    // Otherwise the document picker that returns one Uri or null is used.
                    singleDocumentLauncher.launch(mimeTypes)
                }
            },
            onLaunchSystemCamera = { captureUri ->
                takePictureLauncher.launch(captureUri)
            },
            onRequestCameraPermissionForCapture = {
                capturePermissionLauncher.launch(Manifest.permission.CAMERA)
            },
            // Chooser messages reuse the blocked-action banner instead of a banner of their own.
            onShowMessage = { message ->
                examSessionManager.showBlockedNavigationBanner(message)
            }
        )
    }

    // The remember has no keys, so settings such as customBrowserAgent are read only here; a
    // changed agent applies only when the screen is composed anew.
    val webView = remember {
        WebView(context).also { view ->
            view.settings.javaScriptEnabled = true
            // DOM storage lets the exam page use localStorage and sessionStorage.
            view.settings.domStorageEnabled = true
            // A blank agent keeps the WebView's own user agent string.
            if (customBrowserAgent.isNotBlank()) {
                view.settings.userAgentString = customBrowserAgent
            }

            // Lockdown registers the JavaScript bridge, so it must run before the first load for
            // the bridge to be visible to the page.
            ExtraordinaryCbtExtension.applyWebViewLockdown(
                webView = view,
                sessionManager = examSessionManager,
                violationManager = violationManager,
                shouldSaveLoginCredentials = { currentRememberLoginPassword },
                onLoginPageDetected = { visible ->
                    isLoginPage = visible
                    if (visible) {
                        // The lambda holder is read at call time, so a caller that swaps the load
                        // callback is honoured on the next login page.
                        val saved = currentOnLoadCredentials()
                        // The forget button follows whether the store holds a pair right now, even
                        // if an earlier page had found none.
                        hasSavedCredentials = saved != null
                        if (saved != null) {
                            // The autofill script runs in the current page; the null callback
                            // means its result is not read.
                            view.evaluateJavascript(
                                ExtraordinaryCbtExtension.buildAutofillCredentialsScript(
                                    saved.username,
                                    saved.password
                                ),
                                null
                            )
                        }
                    }
                },
                onCaptureLoginCredentials = { username, password ->
                    currentOnSaveCredentials(username, password)
                    hasSavedCredentials = true
                }
            )

            // Each override forwards WebView events into the session and camera managers, so their
            // state flows drive the Compose UI below.
            view.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning false lets the WebView load normally; subframe requests and null
                    // requests are not checked here.
                    if (request == null || !request.isForMainFrame) return false
                    // Only https pages on the allowlisted hosts may replace the exam page; http
                    // and every other host are refused and reported in the banner.
                    if (CameraOriginValidator.isMainFrameNavigationAllowed(request.url)) return false
                    // The refused URL becomes the banner text, and returning true keeps the
                    // current page in place.
                    examSessionManager.showBlockedNavigationBanner(request.url.toString())
                    return true
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // The session receives the start URL before the camera request is cleared by
                    // the next step.
                    examSessionManager.onPageStarted(url)
                    // A new page voids any camera request parked by the previous one.
                    cameraPermissionManager.onPageNavigated()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The session records the finished URL together with the page title the
                    // WebView reports at that moment.
                    examSessionManager.onPageFinished(url, view?.title)
                    // Injection runs after every finished page, so each newly loaded document gets
                    // the extension script again.
                    ExtraordinaryCbtExtension.injectOnPageFinished(view, url)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Failed images, scripts and frames are ignored; only a failed main document
                    // reaches the session.
                    if (request?.isForMainFrame == true) {
                        // With no description the fixed Indonesian message is used, and false
                        // marks this as not a server outage, so the server panel stays hidden.
                        examSessionManager.onWebViewError(
                            error?.description?.toString() ?: "Halaman ujian gagal dimuat.",
                            false
                        )
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    // A missing response counts as 0, which never reaches the 500 threshold.
                    val statusCode = errorResponse?.statusCode ?: 0
                    // For example, a main-frame 503 sends "Server CBT tidak tersedia (HTTP 503)."
                    // with the outage flag, while a 404 or any subresource error is ignored.
                    if (request?.isForMainFrame == true && statusCode >= 500) {
                        examSessionManager.onWebViewError(
                            "Server CBT tidak tersedia (HTTP $statusCode).",
                            isServerUnavailable = true
                        )
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // An invalid certificate always stops the load; it is never allowed through.
                    handler?.cancel()
                }
            }

            view.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // The 0 to 100 progress value feeds the loading bar, which divides it by 100.
                    examSessionManager.updateLoadingProgress(newProgress)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    // onPageFinished is the session manager's only method that records a title.
                    examSessionManager.onPageFinished(view?.url, title)
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    // Every page permission request goes to the camera manager, which decides
                    // whether to grant it and which dialog or banner to raise.
                    cameraPermissionManager.onPermissionRequest(request)
                }

                override fun onPermissionRequestCanceled(request: PermissionRequest) {
                    // When the page withdraws a request, the manager is told so it can drop
                    // whatever it had pending.
                    cameraPermissionManager.onPermissionRequestCanceled(request)
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // A true result means the manager keeps filePathCallback and must answer it
                    // later; false leaves the chooser to the WebView, which treats it as
                    // cancelled.
                    return fileChooserManager.onShowFileChooser(filePathCallback, fileChooserParams)
                }

                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // New windows and tabs are refused.
                    return false
                }
            }

            // Saved state comes back when the session already held this exam page before the
            // screen was recomposed from scratch.
            val savedState = examSessionManager.getSavedWebViewState()
            if (savedState != null) {
                // Restoring brings back the history and current page instead of starting again at
                // the official URL; the returned history list is not used.
                view.restoreState(savedState)
            } else {
                // A fresh session always starts at the official CBT address from string resources.
                view.loadUrl(context.getString(R.string.cbt_official_url))
            }
        }
    }

    // These flows are collected only while the lifecycle is at least started, so banners and
    // dialogs pause while the app is in the background.
    val sessionState by examSessionManager.sessionState.collectAsStateWithLifecycle()
    val cameraUi by cameraPermissionManager.uiState.collectAsStateWithLifecycle()
    val violationUi by violationManager.uiState.collectAsStateWithLifecycle()

    // Re-reads the device state once when the exam screen is shown.
    LaunchedEffect(Unit) {
        // With Unit as its key, this runs once each time the exam screen enters composition, not
        // on recomposition.
        onRecheckPhysicalState()
    }

    // Exam protection lasts exactly as long as the screen. The pinning prompt is wrapped in an
    // authorized flow so the system confirmation is not counted as leaving the exam.
    DisposableEffect(activity) {
        // Without an Activity nothing is enabled here, but the releaser below is still returned.
        if (activity != null) {
            ExamProtectionManager.enableExamProtection(activity)
            if (screenPinningEnabled) {
                val flowId = authorizedSystemFlowManager.beginFlow(
                    AuthorizedFlowType.SCREEN_PINNING_PROMPT,
                    "Konfirmasi sematkan layar saat ujian dimulai"
                )
                ExamProtectionManager.startScreenPinning(activity)
                // The flow is closed as soon as startScreenPinning returns, in the same call.
                authorizedSystemFlowManager.endFlow(flowId)
            }
        }
        // The releaser is the effect's dispose result, so it runs when the screen leaves or when
        // the activity key changes.
        ExamProtectionReleaser(activity)
    }

    DisposableEffect(rootView) {
        // The earlier flag is kept so that leaving the exam returns the view to its own setting
        // instead of forcing it off.
        val previousKeepScreenOn = rootView.keepScreenOn
        rootView.keepScreenOn = true
        // The restorer is the dispose result that puts the saved flag back.
        KeepScreenOnRestorer(rootView, previousKeepScreenOn)
    }

    DisposableEffect(context) {
        // The receiver writes level and charging into the two state holders, so the top bar
        // updates without any new parameter from the caller.
        val receiver = BatteryReceiver(batteryPercentState, isChargingState)
        // The battery broadcast is sticky, so registering may deliver the current level at once.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The returned object unregisters this same receiver instance on dispose, or when the
        // context key changes.
        BatteryReceiverUnregister(context, receiver)
    }

    // Leaving the screen saves the WebView state for the session, detaches the view, releases the
    // camera and chooser, then deletes the chooser's temporary capture files.
    DisposableEffect(webView) {
        // The disposer is created when the effect starts but does its work only inside onDispose.
        val disposer = WebViewDisposer(webView, examSessionManager, cameraPermissionManager, fileChooserManager)
        onDispose {
            disposer.dispose()
            // Temporary capture files are deleted only after the chooser manager has been
            // released.
            fileChooserManager.cleanupTempFiles()
        }
    }

    // LOST while offline; RESTORED only after a loss, shown briefly, with the page reloaded.
    LaunchedEffect(isInternetConnected) {
        // Going offline cancels a pending RESTORED timer as well, because a key change restarts
        // this effect.
        if (!isInternetConnected) {
            networkAlert = NetworkAlertType.LOST
        } else if (networkAlert == NetworkAlertType.LOST) {
            networkAlert = NetworkAlertType.RESTORED
            // For example, true then false then true shows the offline panel, then the reconnect
            // strip with a reload, then nothing after three seconds.
            webView.reload()
            delay(3000)
            networkAlert = null
        }
    }

    // Back only walks the WebView history; it never leaves the exam.
    BackHandler {
        // At the first history entry back does nothing at all.
        if (webView.canGoBack()) webView.goBack()
    }

    Scaffold(
        containerColor = softCanvas,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = sessionState.pageTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                actions = {
                    Text(
                        text = "Baterai ${batteryPercentState.intValue}%" +
                            if (isChargingState.value) " (Mengisi)" else "",
                        modifier = Modifier.testTag("exam_battery_text"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    TextButton(
                        onClick = onEndSession,
                        modifier = Modifier.testTag("exam_end_button")
                    ) {
                        // This button is the screen's only way out, and it hands the end of the
                        // session to the caller.
                        Text("Akhiri", color = schoolCoral)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = pureWhite)
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The bar shows only while the session reports loading; for example, progress 45 draws
            // as 0.45 of the width.
            if (sessionState.isPageLoading) {
                LinearProgressIndicator(
                    progress = { sessionState.loadingProgress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = schoolGreen
                )
            }

            // The banner stays until closed; closing passes null to the session, which hides it.
            sessionState.blockedNavigationUrl?.let { blocked ->
                ExamBanner(
                    title = "Tindakan diblokir oleh proteksi ujian",
                    message = blocked,
                    containerColor = schoolCoralContainer,
                    contentColor = statusError,
                    testTag = "exam_blocked_banner",
                    onClose = { examSessionManager.showBlockedNavigationBanner(null) }
                )
            }

            // The message is copied to a local so the null check lets a non-null String reach the
            // banner.
            val cameraMessage = cameraUi.infoMessage
            if (cameraUi.showInfoBanner && cameraMessage != null) {
                ExamBanner(
                    title = "Kamera",
                    message = cameraMessage,
                    containerColor = schoolGoldContainer,
                    contentColor = statusWarning,
                    testTag = "exam_camera_banner",
                    onClose = { cameraPermissionManager.clearBanner() }
                )
            }

            // This strip appears only during the three-second RESTORED window set by the network
            // effect.
            if (networkAlert == NetworkAlertType.RESTORED) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = schoolGreenContainer
                ) {
                    Text(
                        text = "Koneksi internet kembali terhubung",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = statusSuccess,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // The row appears only while the bridge reports a login page on screen.
            if (isLoginPage) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = pureWhite,
                    border = BorderStroke(1.dp, outlineSubtle)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The switch shows the caller's value and only reports a toggle, and the
                        // save check reads the latest value through its updated-state holder.
                        Switch(
                            checked = rememberLoginPassword,
                            onCheckedChange = { onRememberLoginChanged(it) },
                            modifier = Modifier.testTag("remember_login_switch")
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = "Ingat login",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // After forgetting, the flag is cleared here at once, because no other
                        // code resets it until the next login page is detected.
                        if (hasSavedCredentials) {
                            TextButton(
                                onClick = {
                                    onForgetCredentials()
                                    hasSavedCredentials = false
                                }
                            ) {
                                Text("Lupakan")
                            }
                        }
                    }
                }
            }

            // The weight gives the WebView all the height left under the bars and banners, and the
            // status panels are centred over it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // The factory runs once per AndroidView and wraps the single remembered WebView in
                // the pull-to-refresh container.
                AndroidView(
                    factory = { viewContext ->
                        PullToRefreshWebViewContainer(viewContext).apply {
                            attachWebView(webView)
                            // A pull reloads the current page, and the container's spinner follows
                            // the session's loading flag through update.
                            onRefreshTriggered = { webView.reload() }
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("exam_webview"),
                    update = { container ->
                        container.isRefreshing = sessionState.isPageLoading
                    }
                )

                // Being offline outranks a server error, so only one panel covers the WebView at a
                // time.
                if (networkAlert == NetworkAlertType.LOST) {
                    ExamStatusPanel(
                        title = stringResource(R.string.network_disconnected_title),
                        body = stringResource(R.string.network_disconnected_body),
                        testTag = "exam_offline_panel",
                        onRetry = onRetryNetworkContinue
                    )
                } else if (sessionState.isServerUnavailableError) {
                    // Retry first clears the session's error, which hides this panel, and then
                    // reloads the page.
                    ExamStatusPanel(
                        title = stringResource(R.string.server_unavailable_title),
                        body = sessionState.webViewErrorMessage,
                        testTag = "exam_server_unavailable_panel",
                        onRetry = {
                            examSessionManager.clearWebViewError()
                            webView.reload()
                        }
                    )
                }
            }
        }
    }

    // The camera manager decides when the rationale shows; dismissing or confirming goes back to
    // it, and the dialog names the requesting origin.
    if (cameraUi.showRationaleDialog) {
        AlertDialog(
            onDismissRequest = { cameraPermissionManager.dismissRationaleDialog() },
            title = { Text("Izin Kamera") },
            text = {
                Text(
                    "Halaman ujian dari ${cameraUi.requestingOrigin} meminta akses kamera untuk " +
                        "foto jawaban. Hanya video yang diizinkan, tanpa mikrofon."
                )
            },
            confirmButton = {
                TextButton(onClick = { cameraPermissionManager.confirmRationaleAndRequestSystemPermission() }) {
                    Text("Izinkan")
                }
            },
            dismissButton = {
                TextButton(onClick = { cameraPermissionManager.dismissRationaleDialog() }) {
                    Text("Nanti Saja")
                }
            }
        )
    }

    // The violation manager controls this dialog, and its one button only dismisses it and returns
    // to the exam.
    if (violationUi.warningDialogVisible) {
        AlertDialog(
            onDismissRequest = { violationManager.dismissWarningDialog() },
            title = { Text(stringResource(R.string.warning_dialog_title)) },
            text = { Text(stringResource(R.string.warning_dialog_body)) },
            confirmButton = {
                TextButton(onClick = { violationManager.dismissWarningDialog() }) {
                    Text(stringResource(R.string.btn_back_to_exam))
                }
            }
        )
    }
}

/**
 * A full-width banner with a bold title, a message and a close button.
 */
@Composable
private fun ExamBanner(
    title: String,
    message: String,
    containerColor: Color,
    contentColor: Color,
    testTag: String,
    onClose: () -> Unit
) {
    // Whether the banner shows is decided by the caller; this only draws it with the given colours
    // and test tag.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        color = containerColor
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the text take the free width while the close button keeps its own
            // space.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = contentColor,
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The close button only calls onClose, and the caller clears its own state to hide the
            // banner.
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "Tutup")
            }
        }
    }
}

/**
 * A centred card over the WebView with a title, an optional body and a retry button.
 */
@Composable
private fun ExamStatusPanel(
    title: String,
    body: String?,
    testTag: String,
    onRetry: () -> Unit
) {
    // The width cap of 420 dp keeps the panel narrow on wide screens, and the padding keeps it off
    // the WebView's edges.
    Surface(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .padding(24.dp)
            .testTag(testTag),
        shape = MaterialTheme.shapes.large,
        color = pureWhite,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, outlineSubtle)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = statusError,
                style = MaterialTheme.typography.titleMedium
            )
            // With a null body only the title and button show, which can happen when the session
            // holds no error message.
            if (body != null) {
                Text(
                    text = body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = schoolGreen, contentColor = pureWhite)
            ) {
                Text(stringResource(R.string.btn_retry))
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain down to the hosting Activity, or returns null if there is none.
 */
private fun Context.findActivity(): Activity? {
    // For example, a theme wrapper around the Activity fails the check once, then its base context
    // is the Activity, which is returned.
    var current: Context = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        // Each step unwraps one layer, and the walk ends when a context that is not a
        // ContextWrapper is reached.
        current = current.baseContext
    }
    // Reached only when no wrapper in the chain was an Activity.
    return null
}
