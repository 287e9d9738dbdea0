package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level value so the same composable lambda instance is reused across recompositions instead
 * of being re-created by callers.
 */
internal val authScreensLambda1: @Composable ColumnScope.() -> Unit =
    @Composable {
        // Text is looked up by numeric index through the local stringResource helper, not an
        // R.string id.
        val s = stringResource(12)
        Text(
            text = s,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyMedium
        )
    }
