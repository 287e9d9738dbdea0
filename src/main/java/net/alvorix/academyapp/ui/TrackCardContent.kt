/*
 * Fills a track card's column with a header row of the uppercased kicker and an access badge, then
 * the name, an optional pitch and a one-line summary, and finally chooses an action area from the
 * inputs. An enrolled user gets a progress bar, a whole-number percentage and a continue button
 * that passes the track to onOpenRoad. A signed-in user who is not enrolled gets an enrol button
 * that calls vm.enroll with the track's slug, and anyone else sees nothing below the summary.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import net.alvorix.academyapp.data.Track
import net.alvorix.academyapp.data.trackProgress
import net.alvorix.academyapp.ui.theme.sentinelContainer
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted

// Content of a track card, laid out in the card's column.
@Composable
internal fun ColumnScope.TrackCardContent(
    track: Track,
    totalLessons: Int,
    enrolled: Boolean,
    doneLessons: Int,
    onOpenRoad: (Track) -> Unit,
    reduced: Boolean,
    vm: AcademyViewModel,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the kicker take all the width the badge leaves, so the badge sits at the
        // right end of the row.
        Text(
            track.kicker.uppercase(),
            color = sentinelGreen,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(sentinelContainer)
                    .padding(
                        horizontal = 8.dp,
                        vertical = 4.dp,
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The badge text has three cases: exactly "free" shows the localized free label, any
            // other non-empty value is shown with its first character uppercased (so "pro" becomes
            // "Pro"), and an empty value is passed through unchanged, leaving the badge empty.
            Text(
                if (track.access == "free") {
                    stringResource(Res.string.course_free)
                } else if (track.access.isNotEmpty()) {
                    track.access.replaceFirstChar { it.uppercase() }
                } else {
                    track.access
                },
                color = sentinelMuted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    Text(
        track.name,
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onBackground,
    )
    if (track.pitch.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        Text(
            track.pitch,
            style = MaterialTheme.typography.bodyMedium,
            color = sentinelMuted,
        )
    }
    Spacer(Modifier.height(10.dp))
    // Courses and lessons are always listed, joined by middle dots. The final-exam part, built
    // from its draw, minutes and pass percentage, is appended only when track.final is not null;
    // otherwise an empty string is added.
    Text(
        stringResource(Res.string.course_meta_courses, track.courses.size) + " · " +
            stringResource(Res.string.course_meta_lessons, totalLessons) +
            (
                track.final?.let {
                    " · " + stringResource(
                        Res.string.course_meta_final,
                        it.draw,
                        it.minutes,
                        it.passPct,
                    )
                } ?: ""
            ),
        style = MaterialTheme.typography.labelMedium,
        color = sentinelMuted,
    )
    if (enrolled) {
        Spacer(Modifier.height(10.dp))
        ProgressLine(
            fraction = trackProgress(doneLessons, totalLessons),
        )
        Spacer(Modifier.height(6.dp))
        // The percentage uses integer division, which truncates: 3 of 8 lessons gives 300 / 8 =
        // 37. A track with no lessons shows 0 rather than dividing by zero.
        Text(
            stringResource(
                Res.string.course_progress,
                if (totalLessons == 0) 0 else 100 * doneLessons / totalLessons,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = sentinelMuted,
        )
        Spacer(Modifier.height(12.dp))
        // Remembering the lambda keyed on onOpenRoad and track keeps one callback instance across
        // recompositions until either key changes.
        PrimaryButton(
            text = stringResource(Res.string.course_continue),
            onClick = remember(onOpenRoad, track) { { onOpenRoad(track) } },
            reduced = reduced,
            modifier = Modifier.fillMaxWidth(),
        )
    } else if (vm.me != null) {
        // Signed in but not enrolled: offer enrolment.
        Spacer(Modifier.height(12.dp))
        GhostButton(
            text = stringResource(Res.string.course_enroll),
            onClick = remember(vm, track) { { vm.enroll(track.slug) } },
            reduced = reduced,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
