/*
 * Holds one composable that renders the network error message as body text in the theme's
 * onBackground color.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.alvorix.academyapp.R

/**
 * The ColumnScope receiver means callers can invoke it only inside a column content block.
 */
internal val authNetworkError: @Composable ColumnScope.() -> Unit =
    @Composable {
        Text(
            text = stringResource(R.string.error_network),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyMedium
        )
    }
