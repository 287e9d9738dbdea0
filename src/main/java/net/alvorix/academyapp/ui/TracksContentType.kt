package net.alvorix.academyapp.ui

/**
 * Content type of the track entries: none.
 */
internal class TracksContentType(private val items: List<*>) : Function1<Int, Any?> {
    /**
     * An index outside the list throws; otherwise the content type is always null.
     */
    override operator fun invoke(i: Int): Any? {
        items[i]
        // A shared null type lets any track entry reuse another's composition.
        return null
    }
}
