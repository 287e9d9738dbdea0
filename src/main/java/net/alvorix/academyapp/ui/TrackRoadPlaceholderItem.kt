/*
 * Shows what the track road draws in place of its content. When vm.catalogFailed is set, it shows
 * an error line and a retry button that calls vm.refreshAll; otherwise it shows a loading block.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Placeholder item of the track road: an error with retry, or a loading block.
@Composable
internal fun LazyItemScope.TrackRoadPlaceholderItem(
    vm: AcademyViewModel,
    reduced: Boolean,
) {
    if (vm.catalogFailed) {
        ErrorLine(stringResource(Res.string.error_load))
        Spacer(Modifier.height(8.dp))
        // The click lambda is remembered against vm, so recomposition keeps the same callback
        // while the view model instance stays the same.
        GhostButton(
            text = stringResource(Res.string.action_retry),
            onClick = remember(vm) { { vm.refreshAll() } },
            reduced = reduced,
        )
    } else {
        LoadingBlock()
    }
}
