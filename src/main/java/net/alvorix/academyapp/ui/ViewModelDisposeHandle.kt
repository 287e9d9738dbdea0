package net.alvorix.academyapp.ui

import androidx.compose.ui.layout.SubcomposeLayoutState

/** Dispose handle from rememberAcademyViewModel that closes [vm] when disposed. */
internal class ViewModelDisposeHandle(private val vm: AcademyViewModel) :
    SubcomposeLayoutState.PrecomposedSlotHandle {
    /**
     * Ties the view model's lifetime to this handle, because disposing the handle closes vm.
     */
    override fun dispose() = vm.close()
}
