/*
 * Builds the app's navigation graph and routes between a splash screen, a one-time onboarding
 * flow, a dashboard and several detail screens. State comes from ExamViewModel flows collected
 * once at the root, so every destination reads the same snapshots and recomposes when they change.
 * Screens receive plain values plus lambdas that call back into the view model and the shared
 * NavController. First launch runs splash, then preparation, then dashboard, and each step pops
 * the one before it. The exam screen is opened from the dashboard and left by popping back to it.
 */
package com.example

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
import com.example.viewmodel.ExamViewModel
import com.example.viewmodel.StartupSettingsState

/**
 * startDestination defaults to the splash route; any other value passed in must match one of the
 * routes registered below.
 */
@Composable
fun CbtNavigationRoot(
    examViewModel: ExamViewModel,
    startDestination: String = "splash"
) {
    // Remembered so the same controller and back stack survive recomposition; every route below
    // navigates through it.
    val navController = rememberNavController()

    // These are collected here rather than inside each screen, so all destinations share one set
    // of values; collection pauses while the lifecycle is below STARTED.
    val isInternetConnected by examViewModel.isInternetConnected().collectAsStateWithLifecycle()
    val deviceReadiness by examViewModel.deviceReadiness.collectAsStateWithLifecycle()
    val appSettings by examViewModel.appSettings.collectAsStateWithLifecycle()
    val startupSettingsState by examViewModel.startupSettingsState.collectAsStateWithLifecycle()
    val eventLogs by examViewModel.eventLogs.collectAsStateWithLifecycle()

    NavHost(navController = navController, startDestination = startDestination) {
        composable("splash") {
            // The safe cast gives null for any state other than Loaded, which keeps the splash
            // marked not ready. For example, Loaded with hasCompletedInitialOnboarding true leads
            // to dashboard, while false or null settings lead to preparation.
            val loadedState = startupSettingsState as? StartupSettingsState.Loaded
            SplashScreen(
                isReady = loadedState != null,
                onNavigateNext = {
                    // Skip onboarding once it has been completed
                    val nextDestination = if (loadedState?.settings?.hasCompletedInitialOnboarding == true) {
                        "dashboard"
                    } else {
                        "preparation"
                    }
                    navController.navigate(nextDestination) {
                        // Removing splash inclusively means Back from the next screen leaves the
                        // app instead of showing the splash again.
                        popUpTo("splash") { inclusive = true }
                    }
                }
            )
        }

        composable("dashboard") {
            // The callback named onOpenPreparation starts the exam. It refreshes device status,
            // starts a session in the view model, then opens exam_webview, and launchSingleTop
            // avoids stacking a second copy if that route is already on top.
            HomeScreen(
                isInternetConnected = isInternetConnected,
                deviceReadiness = deviceReadiness,
                eventCount = eventLogs.size,
                customBrowserAgent = appSettings.customBrowserAgent,
                onRefreshHealth = { examViewModel.refreshDeviceStatus() },
                onRetryInternet = { examViewModel.refreshNetworkStatusOnly() },
                onOpenPreparation = {
                    examViewModel.refreshDeviceStatus()
                    examViewModel.startExamSession()
                    navController.navigate("exam_webview") { launchSingleTop = true }
                },
                onOpenGuide = { navController.navigate("guide") },
                onOpenRules = { navController.navigate("rules") },
                onOpenPrivacy = { navController.navigate("privacy") },
                onOpenAbout = { navController.navigate("about") },
                onOpenLogs = { navController.navigate("logs") },
                onOpenBrowserAgent = { navController.navigate("browser_agent") }
            )
        }

        composable("preparation") {
            // onStartExam records onboarding as complete. It always enables the pinning prompt and
            // takes camera awareness from the user's choice, then moves to the dashboard.
            ExamPreparationScreen(
                isInternetConnected = isInternetConnected,
                deviceReadiness = deviceReadiness,
                preferPinning = appSettings.preferScreenPinningPrompt,
                onTogglePinning = { examViewModel.setPreferScreenPinningPrompt(it) },
                onRefreshState = { examViewModel.refreshDeviceStatus() },
                onOpenPrivacy = { navController.navigate("privacy") },
                onStartExam = { cameraAccepted ->
                    examViewModel.completeInitialOnboarding(
                        enableScreenPinningPrompt = true,
                        enableCameraAwareness = cameraAccepted
                    )
                    navController.navigate("dashboard") {
                        // Together with the splash pop, this leaves dashboard as the only entry,
                        // so Back cannot return to onboarding.
                        popUpTo("preparation") { inclusive = true }
                    }
                }
            )
        }

        composable("exam_webview") {
            // The session, system-flow and violation managers are handed over directly from the
            // view model. Ending the session pops back to dashboard with inclusive false, so
            // dashboard stays on the stack as the visible screen.
            ExamWebViewScreen(
                isInternetConnected = isInternetConnected,
                batteryPercent = deviceReadiness.batteryPercent,
                isCharging = deviceReadiness.isCharging(),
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
                    navController.popBackStack("dashboard", inclusive = false)
                }
            )
        }

        composable("guide") {
            // The informational screens only pop themselves and return to whichever screen opened
            // them.
            ExamGuideScreen(onBack = { navController.popBackStack() })
        }

        composable("rules") {
            ExamRulesScreen(onBack = { navController.popBackStack() })
        }

        composable("privacy") {
            PrivacyScreen(onBack = { navController.popBackStack() })
        }

        composable("about") {
            AboutAppScreen(
                deviceReadiness = deviceReadiness,
                onBack = { navController.popBackStack() }
            )
        }

        composable("logs") {
            // This shows the same eventLogs list whose size the dashboard displays as its event
            // count, so clearing here resets that count too.
            ViolationLogsScreen(
                logs = eventLogs,
                onClearLogs = { examViewModel.clearLogs() },
                onBack = { navController.popBackStack() }
            )
        }

        composable("browser_agent") {
            // Admin password setup, verification and change are delegated to the view model.
            // isAdminPasswordConfigured is re-read from the current settings on each
            // recomposition, and originalUserAgent is the custom agent currently saved.
            BrowserAgentScreen(
                originalUserAgent = appSettings.customBrowserAgent,
                isAdminPasswordConfigured = appSettings.isAdminPasswordConfigured(),
                onSetupAdminPassword = { pwd -> examViewModel.setupAdminPassword(pwd) },
                onVerifyAdminPassword = { attempt -> examViewModel.verifyAdminPassword(attempt) },
                onChangeAdminPassword = { current, next -> examViewModel.changeAdminPassword(current, next) },
                onSaveUAString = { uaString -> examViewModel.updateCustomBrowserAgent(uaString) },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
