package net.alvorix.academyapp.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.alvorix.academyapp.ui.theme.SentinelGreen

/** The app's standard easing curve: a fast start that settles gently. */
val SentinelEase = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

/** State for a pressable element: its interaction source and current scale. */
class PressState(val interaction: MutableInteractionSource, val scale: Float)

/**
 * Sinks the element to a 0.95 scale over 120 ms while it is pressed.
 * Reduced motion keeps the scale at 1.
 */
@Composable
fun rememberPressable(reduced: Boolean): PressState {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduced) 0.95f else 1f,
        animationSpec = tween(durationMillis = 120, easing = SentinelEase),
        label = "pressSink",
    )
    // Forces 1 even if the animation is mid-flight when reduced motion turns on.
    return PressState(interaction, if (reduced) 1f else scale)
}

@Composable
fun rememberListEntrance(active: Boolean, reduced: Boolean) =
    remember(active, reduced) { ListEntrance(active, reduced) }

/** Applies the entrance alpha for the item at [index]. */
@Composable
fun Modifier.listEntrance(entrance: ListEntrance, index: Int): Modifier {
    val alpha = entrance.progressFor(index)
    // Skip the layer entirely once settled.
    return if (alpha == 1f) this else graphicsLayer(alpha = alpha, clip = true)
}

/**
 * Horizontal shake over 360 ms following the keyframe table from
 * [shakeKeyframeTimes] and [shakeKeyframeOffsets], scaled by [travel].
 * The caller bumps [trigger] to replay; returns the horizontal offset in px.
 * Under reduced motion the x value is instead a dip going 1 → 0.7 → 1.
 */
@Composable
fun rememberShakeOffset(trigger: Int, reduced: Boolean, travel: Dp = 8.dp): Offset {
    val amplitudePx = with(LocalDensity.current) { travel.toPx() }
    // Starts settled so the first composition shows the resting offset rather than the start of a
    // shake.
    var t by remember { mutableStateOf(1f) } // 1 = settled
    LaunchedEffect(trigger) {
        // A trigger of 0 means never played, so t stays at 1 and the element rests at the final
        // keyframe.
        if (trigger > 0) {
            t = 0f
            for (i in 1..36) {
                t = i / 36f
                // 360 / 36 = 10 ms per step, so 36 steps add up to about 360 ms plus frame
                // latency.
                delay(360 / 36L)
            }
            t = 1f
        }
    }
    if (reduced) {
        // fade down to 0.7, then back up
        val dip = if (t < 0.5f) 1f - (t * 0.6f) else 0.7f + (t - 0.5f) * 0.6f
        return Offset(dip, 0f)
    }
    val times = shakeKeyframeTimes()
    val offs = shakeKeyframeOffsets()
    val p = t.coerceIn(0f, 1f)
    var i = 0
    // Stops at times.size - 2 so times[i + 1] and offs[i + 1] stay in range; the tables need at
    // least two entries, and the offsets need as many as the times.
    while (i < times.size - 2 && p > times[i + 1]) i++
    val span = (times[i + 1] - times[i]).takeIf { it > 0f } ?: 1f
    // Linear blend within the current keyframe span; a zero-width span is treated as width 1 so
    // the division never hits zero.
    val seg = ((p - times[i]) / span).coerceIn(0f, 1f)
    return Offset((offs[i] + (offs[i + 1] - offs[i]) * seg) * amplitudePx, 0f)
}

/**
 * Maps animation time to the drawn-length fraction of the tick: rises to
 * 0.38 by t = 0.38, holds until t = 0.60, then runs to 1.
 */
fun tickDrawnFraction(t: Float): Float {
    val p = t.coerceIn(0f, 1f)
    return when {
        // Example: t = 0.19 gives 0.19, and t = 0.8 gives 0.38 + 0.62 × 0.5 = 0.69.
        p <= 0.38f -> 0.38f * (p / 0.38f)        // first part of the stroke
        p < 0.60f -> 0.38f                       // hold
        else -> 0.38f + 0.62f * ((p - 0.60f) / (1f - 0.60f)) // rest of the stroke
    }
}

/**
 * A check mark that draws itself over 470 ms whenever [playKey] changes.
 * Reduced motion shows the mark complete at once.
 */
@Composable
fun DrawnTick(
    modifier: Modifier = Modifier,
    color: Color = SentinelGreen,
    playKey: Int = 1,
    reduced: Boolean = false,
) {
    // Keyed on playKey so a new key resets the stroke to empty before the effect replays it.
    var fraction by remember(playKey) { mutableStateOf(if (reduced) 1f else 0f) }
    LaunchedEffect(playKey, reduced) {
        if (reduced) {
            fraction = 1f
            return@LaunchedEffect
        }
        fraction = 0f
        val steps = 28 // 16 ms per step
        for (i in 1..steps) {
            fraction = tickDrawnFraction(i / steps.toFloat())
            // Integer division gives 470 / 28 = 16 ms per step, so the run takes about 448 ms
            // before the final snap to 1.
            delay(470 / steps.toLong())
        }
        fraction = 1f
    }
    Canvas(modifier) {
        val a = Offset(size.width * 0.10f, size.height * 0.55f)
        val b = Offset(size.width * 0.40f, size.height * 0.86f)
        val c = Offset(size.width * 0.92f, size.height * 0.16f)
        val first = (b - a).getDistance()
        val second = (c - b).getDistance()
        // Fraction of the combined two-segment length; for example, 0.5 may land on either segment
        // depending on their lengths.
        val drawn = (first + second) * fraction
        val path = Path().apply {
            moveTo(a.x, a.y)
            if (drawn <= first) {
                // Guards against division by zero when the canvas has no size.
                val f = if (first == 0f) 0f else drawn / first
                lineTo(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)
            } else {
                lineTo(b.x, b.y)
                val f = if (second == 0f) 0f else (drawn - first) / second
                lineTo(b.x + (c.x - b.x) * f, b.y + (c.y - b.y) * f)
            }
        }
        drawPath(path, color, style = Stroke(width = size.width * 0.09f, cap = StrokeCap.Round))
    }
}
