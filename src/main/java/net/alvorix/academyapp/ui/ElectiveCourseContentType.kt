package net.alvorix.academyapp.ui

/**
 * Content type of the elective course items: none.
 */
internal class ElectiveCourseContentType(private val items: List<*>) : Function1<Int, Any?> {
    /**
     * An index outside the list throws; any valid index gives a null content type.
     */
    override operator fun invoke(index: Int): Any? {
        // Indexing is kept so an index outside the list still throws.
        items[index]
        // A null type for every entry lets all entries share one reuse pool.
        return null
    }
}
