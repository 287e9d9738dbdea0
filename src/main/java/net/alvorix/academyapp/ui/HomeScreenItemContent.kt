/*
 * Renders one track row of the home list: the track at the given index drawn as a TrackCard, then
 * a 12 dp gap before the next row.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.alvorix.academyapp.data.Track

internal class HomeScreenItemContent(
  private val items: List<Track>,
  private val vm: AcademyViewModel,
  private val reduced: Boolean,
  private val entrance: ListEntrance,
  private val onOpenRoad: (Track) -> Unit,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // items[index] throws for an index outside the list, so callers must pass indices taken from
    // this same list.
    TrackCard(
      track = items[index],
      vm = vm,
      reduced = reduced,
      entrance = entrance,
      index = index,
      onOpenRoad = onOpenRoad,
    )
    Spacer(modifier = Modifier.height(12.dp))
  }
}
