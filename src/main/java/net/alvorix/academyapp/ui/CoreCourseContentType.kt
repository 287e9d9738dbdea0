package net.alvorix.academyapp.ui

/**
 * Content type of the core course items: none.
 */
internal class CoreCourseContentType(private val items: List<*>) : Function1<Int, Any?> {
    /**
     * Indexing throws on an index outside the list; otherwise the content type is always null.
     */
    override operator fun invoke(i: Int): Any? {
        // Indexing is kept for its bounds check, so an out-of-range index throws here instead of
        // returning null.
        items[i]
        return null
    }
}
