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
import com.example.ui.theme.CbtSmkppnTheme
import com.example.viewmodel.ExamViewModel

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
                CbtNavigationRoot(viewModel = examViewModel)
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
