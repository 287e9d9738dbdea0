package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Header item of the track list, which shows either a retry prompt or a loading block.
 */
internal class TracksHeaderItem(
    private val vm: AcademyViewModel,
    private val reduced: Boolean
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // After a failed catalog load, an error line and a retry button that calls refreshAll
        // replace the loading block.
        if (vm.catalogFailed) {
            ErrorLine(stringResource(12))
            Spacer(Modifier.height(8.dp))
            val s = stringResource(5)
            val function = { vm.refreshAll() }
            GhostButton(s, function, reduced = reduced)
        } else {
            LoadingBlock()
        }
    }
}
