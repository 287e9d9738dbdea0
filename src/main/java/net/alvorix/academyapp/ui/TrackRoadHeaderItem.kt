/*
 * Builds a track's heading as one lazy-list item. The track name comes first, then its certName in
 * the muted color, then a section label. Fixed spacers of 4, 16 and 10 dp sit between these parts.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.Track
import net.alvorix.academyapp.ui.theme.sentinelMuted

internal class TrackRoadHeaderItem(private val track: Track) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            track.name,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.height(4.dp))
        Text(
            track.certName,
            color = sentinelMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        // The 16 dp gap divides the track's own titles from the section label that follows.
        Spacer(Modifier.height(16.dp))
        SectionLabel(stringResource(59))
        // This trailing spacer stays inside the item, so the next list item begins 10 dp below the
        // label.
        Spacer(Modifier.height(10.dp))
    }
}
