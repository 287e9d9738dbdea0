/*
 * Shows an authentication notice as body text in the theme's onBackground colour, picking a
 * localized message for the notice given at construction.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.alvorix.academyapp.R

internal class AuthNoticeContent(private val notice: AcademyViewModel.AuthNotice) {
    @Composable
    fun ColumnScope.invoke() {
        // Because this when is used as an expression, every notice value needs its own branch.
        val message = when (notice) {
            AcademyViewModel.AuthNotice.SESSION_EXPIRED -> stringResource(R.string.auth_session_expired)
            AcademyViewModel.AuthNotice.SIGNED_OUT -> stringResource(R.string.auth_signed_out)
        }
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
