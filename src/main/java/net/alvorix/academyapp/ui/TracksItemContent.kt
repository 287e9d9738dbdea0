package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.alvorix.academyapp.data.Track

/**
 * Item content for the tracks list: a [TrackCard] for the item at the given
 * index, followed by a 12.dp gap.
 */
class TracksItemContent(
    private val items: List<Track>,
    private val vm: AcademyViewModel,
    private val reduced: Boolean,
    private val entrance: ListEntrance,
    private val onOpenRoad: (Track) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index is passed to the card as well as used for lookup, so the entrance stagger
        // follows list position. It must be within the bounds of items.
        TrackCard(items[index], vm, reduced, entrance, index, onOpenRoad)
        Spacer(Modifier.height(12.dp))
    }
}
