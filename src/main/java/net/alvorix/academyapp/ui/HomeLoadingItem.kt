/*
 * Shows one lazy-list item for the catalog: an error line with a retry that calls
 * `vm.refreshAll()` when `catalogFailed` is set, or a loading block otherwise.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R

/** Catalog loading or error content emitted as a LazyColumn item. */
@Composable
internal fun LazyItemScope.HomeLoadingItem(vm: AcademyViewModel, reduced: Boolean) {
    if (vm.catalogFailed) {
        ErrorLine(stringResource(R.string.err_catalog))
        Spacer(Modifier.height(8.dp))
        GhostButton(stringResource(R.string.action_retry), { vm.refreshAll() }, reduced = reduced)
    } else {
        LoadingBlock()
    }
    // The trailing spacer is added in both cases, so the item's spacing stays the same between
    // loading and error.
    Spacer(Modifier.height(8.dp))
}
