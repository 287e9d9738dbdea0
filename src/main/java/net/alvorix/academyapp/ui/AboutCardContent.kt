/*
 * Renders the about card's body inside a caller's column. A header row pairs a fixed-width logo
 * with a stacked title and version line, and two muted info lines follow below it. The class
 * implements the composable ColumnScope function type, so an instance can be passed directly as
 * column content, with the version string supplied when it is constructed.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import net.alvorix.academyapp.ui.theme.sentinelMuted

/**
 * Card content showing the logo, app title and version, followed by two info lines.
 */
internal class AboutCardContent(
    private val versionName: String,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Entering the scope gives the body the caller's ColumnScope receiver, so the Row, Spacer
        // and Text calls below stack vertically in call order.
        with(scope) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is fixed at 110 dp wide, and the title column is placed after it in the
            // same row.
            Image(
                painter = painterResource(Res.drawable.sentinel_safeguard),
                contentDescription = stringResource(Res.string.app_logo),
                modifier = Modifier.width(110.dp),
            )
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    stringResource(Res.string.app_name),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The version label is a format resource that takes versionName as its argument,
                // so a versionName of 2.1 is inserted into the label's text.
                Text(
                    stringResource(Res.string.app_version_label, versionName),
                    color = sentinelMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // A 10 dp gap here and a 4 dp gap later place the two info lines closer to each other than
        // to the header.
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(Res.string.settings_about_creator),
            color = sentinelMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(Res.string.settings_about_help),
            color = sentinelMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        }
    }
}
