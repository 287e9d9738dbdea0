/*
 * Picks what the track list shows in place of tracks by reading vm.catalogFailed each time it
 * composes. The choice is either an error line with a retry button or a loading block.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R

/**
 * Placeholder item of the empty track list, which shows either a retry prompt or a loading block.
 */
internal class TracksPlaceholderItem(
    private val vm: AcademyViewModel,
    private val reduced: Boolean
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only a true catalogFailed shows the retry path; any false value falls through to the
        // loading block.
        if (vm.catalogFailed) {
            ErrorLine(stringResource(R.string.error_network))
            Spacer(Modifier.height(8.dp))
            // The retry button calls vm.refreshAll and receives reduced unchanged.
            GhostButton(stringResource(R.string.action_retry), { vm.refreshAll() }, reduced = reduced)
        } else {
            LoadingBlock()
        }
    }
}
