package net.alvorix.academyapp.ui

/**
 * Key function for the track entries.
 */
internal class TracksKeyLambda(private val items: List<*>) : Function1<Int, Any?> {
    /**
     * An index outside the list throws; otherwise the key is always null.
     */
    override operator fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
