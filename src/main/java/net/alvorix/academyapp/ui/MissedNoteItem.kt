/*
 * Renders one missed entry of a ScoreResult inside a lazy list, stacking its label above its muted
 * note.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Column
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
internal fun LazyItemScope.MissedNoteItem(result: ScoreResult, index: Int) {
    // The index must fall within result.missed, so the list's item count should come from its
    // size; an index outside it throws.
    val item = result.missed[index]
    Column(Modifier.padding(bottom = 8.dp)) {
        Text(item.label, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Text(item.note, color = sentinelMuted, style = MaterialTheme.typography.bodyMedium)
    }
}
