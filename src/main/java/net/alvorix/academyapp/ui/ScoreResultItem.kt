/*
 * Picks one display for a ScoreResult by checking its flags in a fixed order: late, then
 * invalidated, then scored. A result that is both late and scored shows only the late heading. The
 * item has no container of its own, so every element goes straight into the caller's layout. After
 * the branch, any autoNote is added whatever branch ran, and a closing spacer always ends the
 * item.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.ui.theme.sentinelAmber
import net.alvorix.academyapp.ui.theme.sentinelDanger
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted

/** Score result item: late (amber), invalidated (red), scored pass/fail,
 *  otherwise only the result message; then the optional auto note. */
@Composable
internal fun ScoreResultItem(result: ScoreResult, reduced: Boolean) {
        when {
            // Late takes priority over every other flag.
            result.late -> {
                Text(
                    stringResource(105),
                    color = sentinelAmber,
                    style = MaterialTheme.typography.headlineSmall
                )
                // This spacer is added even when message is null, which leaves an 8dp gap above
                // the auto note or the closing spacer.
                Spacer(Modifier.height(8.dp))
                result.message?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Reached only when the result is not late.
            result.invalidated -> {
                Text(
                    stringResource(106),
                    color = sentinelDanger,
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(Modifier.height(8.dp))
                result.message?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Reached only when the result is neither late nor invalidated. This branch never
            // shows message.
            result.scored -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The tick appears only on a pass. A fail shows just the heading.
                    if (result.passed) {
                        // playKey is fixed at 1, so the tick is drawn once per appearance rather
                        // than replayed.
                        DrawnTick(Modifier.size(30.dp), playKey = 1, reduced = reduced)
                    }
                    // The same passed flag picks both the heading string and its colour: green on
                    // a pass, onBackground on a fail.
                    Text(
                        stringResource(if (result.passed) 96 else 97),
                        color = if (result.passed) sentinelGreen
                        else MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                Spacer(Modifier.height(8.dp))
                // score, total and pct are passed as format arguments exactly as stored in the
                // result. For example, 18, 20 and 90 fill the string in that order, and nothing
                // here computes the percentage.
                Text(
                    stringResource(98, result.score, result.total, result.pct),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )
                // The passPct value is shown muted under the score line.
                Text(
                    stringResource(99, result.passPct),
                    color = sentinelMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            else -> {
                // Used when no flag is set. With a null message the item shows only an auto note,
                // if there is one, and the closing spacer.
                result.message?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        // The spacer sits inside the let, so it adds no gap when autoNote is null.
        result.autoNote?.let {
            Spacer(Modifier.height(10.dp))
            Text(
                it,
                color = sentinelAmber,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Added on every path, so consecutive items stay separated.
        Spacer(Modifier.height(16.dp))
}
