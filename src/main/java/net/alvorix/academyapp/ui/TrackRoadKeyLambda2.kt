package net.alvorix.academyapp.ui

/**
 * Key function for the course items.
 */
internal class TrackRoadKeyLambda2(private val items: List<*>) : Function1<Int, Any?> {
    /**
     * An index outside the list throws; any valid index gives a null key.
     */
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
