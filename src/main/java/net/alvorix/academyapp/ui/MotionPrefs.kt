/*
 * Keeps the Reduce Motion flag in Compose state, read through enabled and written through set,
 * which also persists it.
 */
package net.alvorix.academyapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The app-wide Reduce Motion setting, persisted under `reduce_motion`. */
internal object MotionPrefs {
    /**
     * Read from the store once, on first access; only the stored value "1" counts as enabled.
     */
    private var state by mutableStateOf(prefsStore.pref("reduce_motion") == "1")
    @JvmStatic
    val enabled: Boolean get() = state
    fun set(value: Boolean) {
        state = value
        prefsStore.setPref("reduce_motion", if (value) "1" else "0")
    }
}
