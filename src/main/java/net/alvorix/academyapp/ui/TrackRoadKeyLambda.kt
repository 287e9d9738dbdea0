package net.alvorix.academyapp.ui

/**
 * Key function for the track list.
 */
internal class TrackRoadKeyLambda(private val items: List<*>) : Function1<Int, Any?> {
    /**
     * Indexing throws on an index outside the list; otherwise the key is always null.
     */
    override operator fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
