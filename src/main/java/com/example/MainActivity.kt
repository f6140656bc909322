/*
 * Hosts the Compose UI and forwards activity lifecycle, focus and multi-window events to the
 * ExamViewModel's activityMonitor. The UI tree and the lifecycle callbacks share one ViewModel
 * instance, so the monitor sees events for the same session the screens display. Each callback
 * calls super first and only then notifies the monitor.
 */
package com.example

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.ui.screens.AboutAppScreen
import com.example.ui.screens.BrowserAgentScreen
import com.example.ui.screens.ExamGuideScreen
import com.example.ui.screens.ExamPreparationScreen
import com.example.ui.screens.ExamRulesScreen
import com.example.ui.screens.ExamWebViewScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.PrivacyScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.ViolationLogsScreen
import com.example.ui.theme.CbtSmkppnTheme
import com.example.viewmodel.ExamViewModel
import com.example.viewmodel.StartupSettingsState

/**
 * Main Activity host of Jetpack Compose navigation UI.
 *
 * Anti-kecurangan:
 * - Menghubungkan lifecycle events (onPause, onStop, onResume, onWindowFocusChanged,
 *   onMultiWindowModeChanged) ke ActivityMonitor milik [ExamViewModel].
 * - MainActivity hanya meneruskan event.
 */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels() delegate scopes the ViewModel to this activity, so the same instance and
     * its activityMonitor survive configuration changes such as rotation.
     */
    private val examViewModel: ExamViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CbtSmkppnTheme {
                CbtNavigationRoot(examViewModel = examViewModel)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // isChangingConfigurations is true when the pause comes from a configuration change, and
        // the monitor receives that flag with the event.
        examViewModel.activityMonitor.onActivityPaused(isChangingConfigurations)
    }

    override fun onStop() {
        super.onStop()
        examViewModel.activityMonitor.onActivityStopped(isChangingConfigurations)
    }

    override fun onResume() {
        super.onResume()
        examViewModel.activityMonitor.onActivityResumed(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // hasFocus turns false when another window, such as the notification shade or a system
        // dialog, takes input, even while the activity stays resumed.
        examViewModel.activityMonitor.onWindowFocusChanged(this, hasFocus)
    }

    override fun onMultiWindowModeChanged(
        isInMultiWindowMode: Boolean,
        newConfig: Configuration
    ) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // This callback fires when the user enters or leaves split-screen or freeform mode.
        examViewModel.activityMonitor.onMultiWindowModeChanged(isInMultiWindowMode)
    }
}

/*
 * Builds the app's navigation graph and routes between a splash screen, a one-time onboarding
 * flow, a dashboard and several detail screens. State comes from ExamViewModel flows collected
 * once at the root, so every destination reads the same snapshots and recomposes when they change.
 * Screens receive plain values plus lambdas that call back into the view model and the shared
 * NavController. First launch runs splash, then preparation, then dashboard, and each step pops
 * the one before it. The exam screen is opened from the dashboard and left by popping back to it.
 */
/**
 * startDestination defaults to the splash route; any other value passed in must match one of the
 * routes registered below.
 */
@Composable
fun CbtNavigationRoot(
    examViewModel: ExamViewModel,
    startDestination: String = AppRoutes.ROUTE_SPLASH
) {
    // Remembered so the same controller and back stack survive recomposition; every route below
    // navigates through it.
    val navController = rememberNavController()

    // These are collected here rather than inside each screen, so all destinations share one set
    // of values; collection pauses while the lifecycle is below STARTED.
    val isInternetConnected by examViewModel.isInternetConnected.collectAsStateWithLifecycle()
    val deviceReadiness by examViewModel.deviceReadiness.collectAsStateWithLifecycle()
    val appSettings by examViewModel.appSettings.collectAsStateWithLifecycle()
    val startupSettingsState by examViewModel.startupSettingsState.collectAsStateWithLifecycle()
    val eventLogs by examViewModel.eventLogs.collectAsStateWithLifecycle()

    NavHost(navController = navController, startDestination = startDestination) {
        composable(AppRoutes.ROUTE_SPLASH) {
            // The safe cast gives null for any state other than Loaded, which keeps the splash
            // marked not ready. For example, Loaded with hasCompletedInitialOnboarding true leads
            // to dashboard, while false or null settings lead to preparation.
            val loadedState = startupSettingsState as? StartupSettingsState.Loaded
            SplashScreen(
                isReadyToProceed = loadedState != null,
                onFinished = {
                    // Skip onboarding once it has been completed
                    val nextDestination = if (loadedState?.settings?.hasCompletedInitialOnboarding == true) {
                        AppRoutes.ROUTE_DASHBOARD
                    } else {
                        AppRoutes.ROUTE_PREPARATION
                    }
                    navController.navigate(nextDestination) {
                        // Removing splash inclusively means Back from the next screen leaves the
                        // app instead of showing the splash again.
                        popUpTo(AppRoutes.ROUTE_SPLASH) { inclusive = true }
                    }
                }
            )
        }

        composable(AppRoutes.ROUTE_DASHBOARD) {
            // onStartExamClick starts the exam. It refreshes device status, starts a session in
            // the view model, then opens exam_webview, and launchSingleTop avoids stacking a
            // second copy if that route is already on top.
            HomeScreen(
                isInternetConnected = isInternetConnected,
                deviceReadiness = deviceReadiness,
                logCount = eventLogs.size,
                customBrowserAgent = appSettings.customBrowserAgent,
                onRefreshStatus = { examViewModel.refreshDeviceStatus() },
                onSilentRefreshNetwork = { examViewModel.refreshNetworkStatusOnly() },
                onStartExamClick = {
                    examViewModel.refreshDeviceStatus()
                    examViewModel.startExamSession()
                    navController.navigate(AppRoutes.ROUTE_EXAM_WEBVIEW) { launchSingleTop = true }
                },
                onGuideClick = { navController.navigate(AppRoutes.ROUTE_GUIDE) },
                onRulesClick = { navController.navigate(AppRoutes.ROUTE_RULES) },
                onPrivacyClick = { navController.navigate(AppRoutes.ROUTE_PRIVACY) },
                onAboutClick = { navController.navigate(AppRoutes.ROUTE_ABOUT) },
                onViewLogsClick = { navController.navigate(AppRoutes.ROUTE_LOGS) },
                onBrowserAgentClick = { navController.navigate(AppRoutes.ROUTE_BROWSER_AGENT) }
            )
        }

        composable(AppRoutes.ROUTE_PREPARATION) {
            // onProceedToExam records onboarding as complete. It always enables the pinning
            // prompt and takes camera awareness from the user's choice, then moves to the
            // dashboard.
            ExamPreparationScreen(
                isInternetConnected = isInternetConnected,
                deviceReadiness = deviceReadiness,
                preferScreenPinning = appSettings.preferScreenPinningPrompt,
                onToggleScreenPinning = { examViewModel.setPreferScreenPinningPrompt(it) },
                onRefreshChecklist = { examViewModel.refreshDeviceStatus() },
                onOpenPrivacyPolicy = { navController.navigate(AppRoutes.ROUTE_PRIVACY) },
                onProceedToExam = { cameraAccepted ->
                    examViewModel.completeInitialOnboarding(
                        preferScreenPinning = true,
                        cameraPermissionGranted = cameraAccepted
                    )
                    navController.navigate(AppRoutes.ROUTE_DASHBOARD) {
                        // Together with the splash pop, this leaves dashboard as the only entry,
                        // so Back cannot return to onboarding.
                        popUpTo(AppRoutes.ROUTE_PREPARATION) { inclusive = true }
                    }
                }
            )
        }

        composable(AppRoutes.ROUTE_EXAM_WEBVIEW) {
            // The session, system-flow and violation managers are handed over directly from the
            // view model. Ending the session pops back to dashboard with inclusive false, so
            // dashboard stays on the stack as the visible screen.
            ExamWebViewScreen(
                isInternetConnected = isInternetConnected,
                batteryPercent = deviceReadiness.batteryPercent,
                isCharging = deviceReadiness.isCharging,
                screenPinningEnabled = appSettings.preferScreenPinningPrompt,
                customBrowserAgent = appSettings.customBrowserAgent,
                rememberLoginPassword = appSettings.rememberLoginPassword,
                onLoadCredentials = { examViewModel.loadSavedLoginCredentials() },
                onRememberLoginChanged = { examViewModel.setRememberLoginPassword(it) },
                onSaveCredentials = { username, password -> examViewModel.saveLoginCredentials(username, password) },
                onForgetCredentials = { examViewModel.clearSavedLoginCredentials() },
                examSessionManager = examViewModel.examSessionManager,
                authorizedSystemFlowManager = examViewModel.authorizedSystemFlowManager,
                violationManager = examViewModel.violationManager,
                onRecheckPhysicalState = { examViewModel.refreshDeviceStatus() },
                onRetryNetworkContinue = { examViewModel.refreshNetworkStatusOnly() },
                onEndSession = {
                    examViewModel.endExamSession()
                    navController.popBackStack(AppRoutes.ROUTE_DASHBOARD, inclusive = false)
                }
            )
        }

        composable(AppRoutes.ROUTE_GUIDE) {
            // The informational screens only pop themselves and return to whichever screen opened
            // them.
            ExamGuideScreen(onBack = { navController.popBackStack() })
        }

        composable(AppRoutes.ROUTE_RULES) {
            ExamRulesScreen(onBack = { navController.popBackStack() })
        }

        composable(AppRoutes.ROUTE_PRIVACY) {
            PrivacyScreen(onBack = { navController.popBackStack() })
        }

        composable(AppRoutes.ROUTE_ABOUT) {
            AboutAppScreen(
                deviceReadiness = deviceReadiness,
                onBack = { navController.popBackStack() }
            )
        }

        composable(AppRoutes.ROUTE_LOGS) {
            // This shows the same eventLogs list whose size the dashboard displays as its event
            // count, so clearing here resets that count too.
            ViolationLogsScreen(
                logs = eventLogs,
                onClearLogs = { examViewModel.clearLogs() },
                onBack = { navController.popBackStack() }
            )
        }

        composable(AppRoutes.ROUTE_BROWSER_AGENT) {
            // Admin password setup, verification and change are delegated to the view model.
            // isAdminPasswordConfigured is re-read from the current settings on each
            // recomposition, and originalUserAgent is the custom agent currently saved.
            BrowserAgentScreen(
                originalUserAgent = appSettings.customBrowserAgent,
                isAdminPasswordConfigured = appSettings.isAdminPasswordConfigured,
                onSetupAdminPassword = { pwd -> examViewModel.setupAdminPassword(pwd) },
                onVerifyAdminPassword = { attempt -> examViewModel.verifyAdminPassword(attempt) },
                onChangeAdminPassword = { current, next -> examViewModel.changeAdminPassword(current, next) },
                onSaveUAString = { uaString -> examViewModel.updateCustomBrowserAgent(uaString) },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
