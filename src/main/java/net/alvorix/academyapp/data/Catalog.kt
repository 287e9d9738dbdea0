package net.alvorix.academyapp.data

/**
 * The catalog's tracks plus a flag telling whether an overlay was present on the catalog.
 */
data class Catalog(val tracks: List<Track>, val hasOverlay: Boolean)
