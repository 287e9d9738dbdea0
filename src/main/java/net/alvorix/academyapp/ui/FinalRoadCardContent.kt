/*
 * Renders the Final Road part of a track card inside a column. It shows a heading, then the final
 * exam's summary when the track defines one, then the latest exam and practice scores when
 * progress has them, and last one state block. A `when` picks that block in a fixed priority:
 * passed, then cooldown, then locked, then enrolled, and anything left shows the locked hint. Exam
 * starts go out through `onStartFinal` with the track slug and the mode "exam", and the same
 * callback is handed to the practice button.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R

import net.alvorix.academyapp.data.Track
import net.alvorix.academyapp.data.TrackProgress
import net.alvorix.academyapp.ui.theme.sentinelAmber
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted

/** Final Road card body: pass %, cooldown, start CTAs. */
@Composable
internal fun ColumnScope.FinalRoadCardContent(
    track: Track,
    progress: TrackProgress?,
    passed: Boolean,
    cooldown: Int,
    enrolled: Boolean,
    reduced: Boolean,
    onStartFinal: (String, String) -> Unit,
    unlocked: Boolean,
) {
    SectionLabel(stringResource(R.string.home_final_road_heading))
    Spacer(Modifier.height(8.dp))
    // The summary and its spacer are left out when the track has no final; the string receives
    // draw, minutes and passPct in that order.
    track.final?.let { f ->
        Text(
            stringResource(R.string.final_road_summary, f.draw, f.minutes, f.passPct),
            color = sentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
    }
    // Each score line appears only when both `progress` and that percentage are non-null, so a
    // track with no attempts shows neither line.
    progress?.finalPct?.let {
        Text(
            stringResource(R.string.home_final_latest_exam, it),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(4.dp))
    }
    progress?.practicePct?.let {
        Text(
            stringResource(R.string.home_final_latest_practice, it),
            color = sentinelMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(4.dp))
    }
    when {
        // Branch order matters: a passed track shows the tick even when `cooldown` is positive or
        // `unlocked` is false.
        passed -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A fixed playKey of 1 means the tick draws once rather than replaying on a
                // changing key.
                DrawnTick(Modifier.size(22.dp), playKey = 1, reduced = reduced)
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.home_final_road_passed),
                    color = sentinelGreen,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.home_final_practice_hint),
                color = sentinelMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Example: passed false and cooldown 90 give the retry text built from durationText(90),
        // plus the practice button only if enrolled; `unlocked` is not checked on this path.
        cooldown > 0 -> {
            Text(
                stringResource(R.string.home_retry_in, durationText(cooldown)),
                color = sentinelAmber,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (enrolled) PracticeFinalButton(track, reduced, onStartFinal)
        }
        // Enrolled users still get the practice button here, while the final `else` shows the same
        // hint with no action.
        !unlocked -> {
            Text(
                stringResource(R.string.home_locked_hint),
                color = sentinelMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (enrolled) PracticeFinalButton(track, reduced, onStartFinal)
        }
        // Reached only when not passed, cooldown is zero or negative, and unlocked; this is the
        // only branch that starts the real exam.
        enrolled -> {
            PrimaryButton(
                stringResource(R.string.home_start_final),
                { onStartFinal(track.slug, "exam") },
                Modifier.fillMaxWidth(),
                reduced = reduced,
            )
            PracticeFinalButton(track, reduced, onStartFinal)
        }
        else -> {
            // Reached when the final is unlocked but the user is not enrolled, so the locked hint
            // appears with no button.
            Text(
                stringResource(R.string.home_locked_hint),
                color = sentinelMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
