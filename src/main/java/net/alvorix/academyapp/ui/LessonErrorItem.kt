/*
 * Renders the view model's lesson error as an ErrorLine list item.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.alvorix.academyapp.R

internal class LessonErrorItem(private val vm: AcademyViewModel) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The NETWORK_ERROR sentinel becomes a localized message; any other error text is shown as
        // is, so lessonError must be non-null here.
        ErrorLine(if (vm.lessonError == AcademyViewModel.NETWORK_ERROR) {
            stringResource(R.string.err_network)
        } else {
            vm.lessonError!!
        })
    }
}
