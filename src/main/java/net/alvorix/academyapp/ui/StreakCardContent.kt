/*
 * Fills a column with a streak summary from one Streaks value: a section label, the current streak
 * beside the longest, a progress line for this week's lessons against the weekly goal, then two
 * text lines with those counts. Every string comes from a resource lookup whose format arguments
 * are fields of that same value.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.alvorix.academyapp.data.Streaks
import net.alvorix.academyapp.data.weeklyGoalFraction
import net.alvorix.academyapp.ui.theme.sentinelMuted

internal class StreakCardContent(
  private val streaks: Streaks,
) {
  @Composable
  fun invoke(
    scope: ColumnScope,
  ) {
    SectionLabel(text = stringResource(45))
    Spacer(modifier = Modifier.height(8.dp))
    // Bottom alignment lines up the larger current-streak text and the smaller longest-streak text
    // along their lower edges.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
      Text(
        text = stringResource(46, streaks.current),
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onBackground,
      )
      Spacer(modifier = Modifier.width(12.dp))
      Text(
        text = stringResource(47, streaks.longest),
        style = MaterialTheme.typography.bodyMedium,
        color = sentinelMuted,
      )
    }
    Spacer(modifier = Modifier.height(10.dp))
    // weeklyGoalFraction takes the same two fields that the text below shows, so the bar and the
    // count come from the same numbers.
    ProgressLine(fraction = weeklyGoalFraction(streaks.lessonsThisWeek, streaks.weeklyGoal))
    Spacer(modifier = Modifier.height(8.dp))
    Text(
      text = stringResource(48, streaks.lessonsThisWeek, streaks.weeklyGoal),
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onBackground,
    )
    Text(
      text = stringResource(49, streaks.weeklyGoal),
      style = MaterialTheme.typography.bodySmall,
      color = sentinelMuted,
    )
  }
}
