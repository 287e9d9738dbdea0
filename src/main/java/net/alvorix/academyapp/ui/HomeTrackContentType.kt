package net.alvorix.academyapp.ui

import net.alvorix.academyapp.data.Track

// Default content type of itemsIndexed: no type for any item.
internal class HomeTrackContentType(
  private val items: List<Track>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // Indexing still throws on an index outside the list, as the default lambda would.
    items[index]
    // Every track shares one null content type, so item compositions can be reused across tracks.
    return null
  }
}
