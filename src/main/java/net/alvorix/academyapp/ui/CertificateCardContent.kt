/*
 * Renders the body of one certificate card inside an enclosing Column: a header row with an icon,
 * the track title, the certificate code and a status label, then an issued line below. The title
 * comes from the caller's map. The status text and colour both depend only on whether the status
 * equals "valid".
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import net.alvorix.academyapp.data.CertEntry
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted

/**
 * Declared on ColumnScope so its row and issued line stack in the caller's Column; trackNames maps
 * a track id to its display name.
 */
@Composable
internal fun ColumnScope.CertificateCardContent(
    cert: CertEntry,
    trackNames: Map<String, String>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(10001),
            contentDescription = stringResource(3),
            modifier = Modifier.size(40.dp)
        )
        Spacer(
            Modifier.width(12.dp)
        )
        // weight(1f) gives this column the width left over after the 40dp icon, the 12dp spacer
        // and the status text, so a long title wraps here rather than pushing the status label out
        // of the row.
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Falls back to the raw track id when no display name is known
            Text(
                text = trackNames[cert.track] ?: cert.track,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = cert.code,
                color = sentinelGreen,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // This is an exact, case-sensitive comparison, so any other value, such as "Valid" or
        // "expired", gets the second string and the muted colour.
        Text(
            text = stringResource(if (cert.status == "valid") 114 else 115),
            color = (if (cert.status == "valid") sentinelGreen else sentinelMuted),
            style = MaterialTheme.typography.labelLarge
        )
    }
    Spacer(
        Modifier.height(6.dp)
    )
    // cert.issued is passed as the format argument of string resource 113.
    Text(
        text = stringResource(113, cert.issued),
        color = sentinelMuted,
        style = MaterialTheme.typography.bodySmall
    )
}
