/*
 * Shared test helpers: settings and keystore reset before each test, reading the screen's texts
 * from the Compose semantics tree, and waiting for background work (DataStore, log file) to land.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.PermissionRequest
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.SettingsManager
import com.example.logging.ExamEventType
import com.example.stubs.AndroidKeyStoreStandIn
import com.example.viewmodel.ExamViewModel
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The settings DataStore is a process-wide singleton that outlives one Robolectric test; this
 * empties it (and the keystore stand-in) so each test starts as a fresh install.
 */
fun resetAppState() {
    // lifecycle caches its AndroidViewModelFactory, and with it the first test's Application, in a
    // static field; without this every later ViewModel would live in that first test's files.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    AndroidKeyStoreStandIn.install()
    AndroidKeyStoreStandIn.reset()
    runBlocking { settingsDataStore().edit { it.clear() } }
    // A phone as the exam runs on: a WebView and a camera.
    shadowOf(appContext.packageManager).setSystemFeature("android.software.webview", true)
    shadowOf(appContext.packageManager).setSystemFeature("android.hardware.camera.any", true)
}

@Suppress("UNCHECKED_CAST")
private fun settingsDataStore(): DataStore<Preferences> {
    val holder = Class.forName("com.example.data.SettingsManagerKt")
    val field = holder.getDeclaredField("cbtSettingsDataStore\$delegate").apply { isAccessible = true }
    val delegate = field.get(null) as ReadOnlyProperty<Context, DataStore<Preferences>>
    val property = object : KProperty<Any?> by (::appContext as KProperty<Any?>) {}
    return delegate.getValue(appContext, property)
}

/** A rule that resets settings before the activity rule starts. */
fun freshInstall(before: () -> Unit = {}): TestRule = object : TestWatcher() {
    override fun starting(description: Description) {
        resetAppState()
        before()
    }
}

fun completeOnboarding() = runBlocking {
    SettingsManager(appContext).completeInitialOnboarding(1L, preferScreenPinning = false)
}

/** Every text and content description on screen, in tree order. */
fun AndroidComposeTestRule<*, out ComponentActivity>.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

fun AndroidComposeTestRule<*, out ComponentActivity>.waitForText(text: String, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { screenTexts().any { it.contains(text) } }
}

/** Polls a condition that background threads make true, letting the main looper run meanwhile. */
fun AndroidComposeTestRule<*, out ComponentActivity>.eventually(timeoutMs: Long = 10_000, check: () -> Boolean) {
    waitUntil(timeoutMs) { waitForIdle(); check() }
}

/** The activity's own ExamViewModel, the one the screens and lifecycle callbacks share. */
val AndroidComposeTestRule<*, MainActivity>.viewModel: ExamViewModel
    get() = ViewModelProvider(activity)[ExamViewModel::class.java]

fun AndroidComposeTestRule<*, MainActivity>.loggedTypes(): List<ExamEventType> =
    viewModel.eventLogs.value.map { it.eventType }

/** Sets the active network's internet capability and tells the registered callbacks. */
fun setOnline(online: Boolean) {
    val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
    val network = cm.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    shadowOf(cm).networkCallbacks.toList().forEach {
        if (online) it.onAvailable(network) else it.onLost(network)
    }
}

/** A page's permission request that records how the app answered it. */
class FakePermissionRequest(private val origin: String, private val resources: Array<String>) : PermissionRequest() {
    var granted: List<String>? = null
    var denied = false
    override fun getOrigin(): Uri = Uri.parse(origin)
    override fun getResources() = resources
    override fun grant(resources: Array<out String>) { granted = resources.toList() }
    override fun deny() { denied = true }
}
