package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R

/** Back button at the top of the lesson list, followed by a 16.dp gap. */
internal class LessonBackItem(
    private val onBack: () -> Unit,
    private val reduced: Boolean
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // reduced is passed through so the button follows the Reduce Motion setting like the
        // rest of the list.
        GhostButton(stringResource(R.string.lesson_back), onBack, reduced = reduced)
        Spacer(Modifier.height(16.dp))
    }
}
