package net.alvorix.academyapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.onSizeChanged
import kotlin.random.Random
import net.alvorix.academyapp.data.ConfettiPiece
import net.alvorix.academyapp.data.confettiBurst
import net.alvorix.academyapp.data.confettiStep
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelGreenDim
import net.alvorix.academyapp.ui.theme.sentinelGreenSoft
import net.alvorix.academyapp.ui.theme.sentinelText

private val CONFETTI_COLORS = listOf(
    sentinelGreen,
    sentinelGreenDim,
    sentinelGreenSoft,
    sentinelText,
)

/**
 * Certificate-page confetti: a one-shot burst of brand-green rectangles.
 * Seeded once the canvas knows its measured size (`onSizeChanged`), so
 * `confettiBurst` is fed real dimensions. Clears its own pieces once the
 * burst has run for 3.2 seconds, so the `withFrameMillis` loop below ends.
 * Plays nothing when `reduced` is set or there is no `triggerKey`.
 * The pure `net.alvorix.academyapp.data` functions do the
 * physics; this is only the display.
 */
@Composable
fun CertificateConfetti(triggerKey: Any?, reduced: Boolean) {
    if (reduced || triggerKey == null) return

    // Keyed on `triggerKey`, so a new key resets the pieces and seeding and lets the burst play
    // again.
    var pieces by remember(triggerKey) { mutableStateOf<List<ConfettiPiece>>(emptyList()) }
    var seeded by remember(triggerKey) { mutableStateOf(false) }

    // Keying on `seeded` restarts the effect when the burst is seeded; before that the effect
    // returns at once.
    LaunchedEffect(triggerKey, seeded) {
        // The frame loop only runs once the burst has been seeded.
        if (!seeded) return@LaunchedEffect
        var lastFrame = -1L
        var elapsed = 0f
        while (elapsed < 3.2f) {
            withFrameMillis { frame ->
                val dt = if (lastFrame < 0) 0.016f else ((frame - lastFrame) / 1000f).coerceIn(0f, 0.05f)
                lastFrame = frame
                elapsed += dt
                pieces = pieces.map { confettiStep(it, dt) }
            }
        }
        // Clearing the list leaves the canvas with nothing to draw once the burst ends.
        pieces = emptyList()
    }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                if (!seeded && size.width > 0) {
                    // Pieces start at the horizontal centre, 18% down from the top; the 18 passed
                    // here is the burst size.
                    pieces = confettiBurst(size.width / 2f, size.height * 0.18f, 18, Random)
                    seeded = true
                }
            },
    ) {
        for (p in pieces) {
            // Each rectangle turns about its own centre, which is why the top-left is offset by
            // half its size.
            rotate(degrees = p.angleDeg, pivot = Offset(p.x, p.y)) {
                drawRect(
                    color = CONFETTI_COLORS[p.colorIndex % CONFETTI_COLORS.size],
                    topLeft = Offset(p.x - p.widthPx / 2f, p.y - p.heightPx / 2f),
                    size = Size(p.widthPx, p.heightPx),
                )
            }
        }
    }
}
