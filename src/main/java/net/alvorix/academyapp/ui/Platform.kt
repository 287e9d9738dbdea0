package net.alvorix.academyapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import kotlinx.coroutines.delay
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.DesktopStore

enum class AppPhase { BOOT, LOCKED, AUTH, PENDING_CONFIRM, MAIN }

/**
 * Entry order fixes ordinal and the order of entries, which anything iterating Tab follows.
 */
enum class Tab(val icon: ImageVector, val labelRes: Int) {
    HOME(Icons.Filled.Home, 40),
    TRACKS(Icons.AutoMirrored.Filled.List, 41),
    CERTS(Icons.Filled.Star, 42),
    SETTINGS(Icons.Filled.Settings, 43),
}

/** The program's store: session, PIN, device id and preferences. */
internal val prefsStore: DesktopStore by lazy { DesktopStore() }

/** The Reduce motion setting; reading it recomposes when it changes. */
@Composable
fun rememberReducedMotion(): Boolean = MotionPrefs.enabled

/** The view model of the window, closed when the window's composition goes away. */
@Composable
fun rememberAcademyViewModel(): AcademyViewModel {
    // remember keeps one view model for this composition; prefsStore is lazy and top-level, so
    // every window shares the same store.
    val vm = remember { AcademyViewModel(AcademyApi(), prefsStore) }
    // Keyed on vm, which never changes after remember, so dispose runs only when the composition
    // leaves.
    DisposableEffect(vm) {
        val handle = ViewModelDisposeHandle(vm)
        onDispose { handle.dispose() }
    }
    return vm
}

/** On the desktop: a session that runs out while the window is open sends the user to sign in. */
@Composable
fun PlatformLifecycleEffects(vm: AcademyViewModel) {
    LaunchedEffect(vm) {
        while (true) {
            // The first check waits a full minute; the loop ends when the effect is cancelled,
            // since delay suspends.
            delay(60_000)
            vm.checkSession()
        }
    }
}

/** On the desktop, Escape is back while [enabled]. */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // The dispatcher calls the latest onBack without being re-registered when only the callback
    // changes.
    val currentOnBack by rememberUpdatedState(onBack)
    // Keyed on enabled, so toggling it removes the old dispatcher and adds a new one.
    DisposableEffect(enabled) {
        val dispatcher = KeyEventDispatcher { e ->
            if (enabled && e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ESCAPE) {
                // Returning true consumes Escape, so later dispatchers and the focused component
                // never see it.
                currentOnBack(); true
            } else false
        }
        val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        manager.addKeyEventDispatcher(dispatcher)
        onDispose { manager.removeKeyEventDispatcher(dispatcher) }
    }
}

/** Opens an address in the system browser; a machine without one ignores it. */
@Composable
fun rememberUrlOpener(): (String) -> Unit {
    val handler = LocalUriHandler.current
    // The lambda is rebuilt only when the handler changes; runCatching drops any failure from
    // openUri.
    return remember(handler) { { url -> runCatching { handler.openUri(url) } } }
}
