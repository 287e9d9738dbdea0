package net.alvorix.academyapp.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import kotlinx.coroutines.delay

/**
 * Staggered entrance for list items: each item's progress animates from 0 to 1
 * after a 70 ms per-index delay (index clamped at 9). Keyed on [active] and the
 * item index; with [reduced] there is no delay and the animation is shorter.
 */
class ListEntrance(private val active: Boolean, private val reduced: Boolean) {
    /** Entrance progress for the item at [index] (1 = fully shown). */
    @Composable
    fun progressFor(index: Int): Float {
        // Starts shown when inactive, so items rendered without an entrance appear at full
        // progress and do not animate.
        val shown = remember { mutableStateOf(!active) }
        val entered = remember { mutableStateOf(false) }
        LaunchedEffect(active, index) {
            // Deactivating resets an item that has entered to hidden, so the next activation
            // replays the entrance; an item composed inactive stays shown.
            if (!active) {
                if (entered.value) shown.value = false
                return@LaunchedEffect
            }
            // For example, index 3 waits 210 ms, and index 12 waits 630 ms, the same as index 9.
            if (!reduced) delay(staggerDelayMs(index).toLong())
            shown.value = true
            entered.value = true
        }
        val progress by animateFloatAsState(
            targetValue = if (shown.value) 1f else 0f,
            animationSpec = tween(
                durationMillis = if (reduced) 120 else 180,
                easing = SentinelEase
            ),
            label = "listEntrance$index"
        )
        return progress
    }
}
