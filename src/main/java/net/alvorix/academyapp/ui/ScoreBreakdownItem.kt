/*
 * Renders one breakdown row of a ScoreResult in a lazy list, with its label on the left and a
 * muted summary of correct, total and percent on the right.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.ui.theme.sentinelMuted

@Composable
internal fun LazyItemScope.ScoreBreakdownItem(result: ScoreResult, index: Int) {
    val breakdown = result.breakdown[index]
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // weight(1f) gives the label whatever width the summary leaves, so the summary sits at the
        // row's right edge.
        Text(breakdown.label, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f))
        // pct is printed as given, not computed here; correct 7, total 10, pct 70 reads 7/10 ·
        // 70%.
        Text("${breakdown.correct}/${breakdown.total} · ${breakdown.pct}%", color = sentinelMuted,
            style = MaterialTheme.typography.labelMedium)
    }
}
