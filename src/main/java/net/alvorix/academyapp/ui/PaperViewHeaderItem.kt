/*
 * Renders the heading block of a paper view as a lazy-list item: a title row with an optional
 * countdown, an attempt line, then spacing. The paper and a remaining-seconds state are shared
 * with the caller, and because remaining.value is read during composition, each change to it
 * recomposes the header so the clock stays current.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.Paper
import net.alvorix.academyapp.data.formatClock
import net.alvorix.academyapp.ui.theme.sentinelAmber
import net.alvorix.academyapp.ui.theme.sentinelMuted

internal class PaperViewHeaderItem(
    private val paper: Paper,
    private val remaining: MutableState<Int>,
) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (paper.kind == "final" && paper.mode == "practice") {
                    stringResource(91)
                } else {
                    if (paper.kind == "final") stringResource(90) else stringResource(89)
                },
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
            )
            // The clock appears only for timed papers and turns amber at 60 seconds or fewer, so
            // 61 stays muted and 60 switches.
            if (paper.limitSeconds > 0) {
                Text(
                    formatClock(remaining.value),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (remaining.value <= 60) sentinelAmber else sentinelMuted,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(93, paper.attemptNo, paper.code),
            style = MaterialTheme.typography.labelMedium,
            color = sentinelMuted,
        )
        Spacer(Modifier.height(16.dp))
    }
}
