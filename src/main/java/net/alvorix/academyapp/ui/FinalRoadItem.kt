/*
 * Draws the track's final road card followed by a 16 dp gap. It works as a single lazy-list item:
 * its lambda takes only the scope, so it is drawn once and not per index.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.Track

internal class FinalRoadItem(
    private val vm: AcademyViewModel,
    private val track: Track,
    private val reduced: Boolean,
    private val onStartFinal: (String, String) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        FinalRoadCard(vm, track, reduced, onStartFinal)
        // This gap is 16 dp, wider than the 12 dp left after each course card.
        Spacer(Modifier.height(16.dp))
    }
}
