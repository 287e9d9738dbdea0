package net.alvorix.academyapp.data

/**
 * Records a track's final pass state and two optional percentages.
 */
data class TrackProgress(val finalPassed: Boolean, val finalPct: Int?, val practicePct: Int?)
