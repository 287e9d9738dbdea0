/*
 * Renders one error row for the home list: the message, an 8 dp gap, then a retry button that
 * calls refreshAll on the shared view model.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R

internal class HomeScreenErrorItem(
  private val msg: String,
  private val vm: AcademyViewModel,
  private val reduced: Boolean,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
  ) {
    // NETWORK_ERROR stands for the localized network message; any other message is shown as it is.
    ErrorLine(message = if (msg == AcademyViewModel.NETWORK_ERROR) stringResource(R.string.error_network) else msg)
    Spacer(modifier = Modifier.height(8.dp))
    // The reduced flag passes straight through, so the button follows the same setting as the rest
    // of the list.
    GhostButton(
      text = stringResource(R.string.action_retry),
      onClick = { vm.refreshAll() },
      reduced = reduced,
    )
  }
}
