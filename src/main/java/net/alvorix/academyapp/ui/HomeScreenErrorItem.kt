package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Error row for the home list: the message, a gap, then a button that reloads everything through
 * the view model.
 */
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
    val shown = if (msg == "NETWORK_ERROR") stringResource(12) else msg
    ErrorLine(message = shown)
    Spacer(modifier = Modifier.height(8.dp))
    // The retry button is the only way out of this state, so it stays even for custom messages.
    GhostButton(
      text = stringResource(5),
      onClick = { vm.refreshAll() },
      reduced = reduced,
    )
  }
}
