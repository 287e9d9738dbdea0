/*
 * Shows a verified certificate result: a drawn tick beside a green title, then one text line per
 * VerifyResult field that has a value. Null fields emit nothing, so the section shrinks rather
 * than leaving blank lines.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import net.alvorix.academyapp.data.VerifyResult
import net.alvorix.academyapp.ui.theme.SentinelGreen
import net.alvorix.academyapp.ui.theme.SentinelMuted

@Composable
internal fun VerifySection(result: VerifyResult, reduced: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // playKey is fixed at 1, so the tick draws once per composition of this section; reduced
        // is passed through to DrawnTick.
        DrawnTick(Modifier.size(22.dp), playKey = 1, reduced = reduced)
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.cs_verified_title),
            style = MaterialTheme.typography.titleMedium,
            color = SentinelGreen,
        )
    }
    // The row, spacers and texts are emitted as siblings with no wrapping column, so how they
    // stack depends on the caller's layout.
    Spacer(Modifier.height(8.dp))
    // Each ?.let emits its line only when the field is non-null.
    result.name?.let {
        Text(stringResource(R.string.cs_learner, it),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground)
    }
    result.certificate?.let {
        Text(stringResource(R.string.cs_certificate, it),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground)
    }
    (result.trackName ?: result.track)?.let {
        // This gets trackName when it is set, otherwise track; when both are null, no track line
        // appears.
        Text(stringResource(R.string.cs_track, it),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground)
    }
    // The issue date uses SentinelMuted instead of onBackground, which sets it apart from the
    // other detail lines.
    result.issued?.let {
        Text(stringResource(R.string.cs_issued, it),
            style = MaterialTheme.typography.bodyMedium, color = SentinelMuted)
    }
}
