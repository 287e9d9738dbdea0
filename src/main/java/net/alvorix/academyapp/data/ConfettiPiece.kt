package net.alvorix.academyapp.data

/**
 * One piece of confetti: position, velocity, rotation angle and spin, colour index and size.
 */
data class ConfettiPiece(
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val angleDeg: Float,
    val spinDegPerSec: Float,
    val colorIndex: Int,
    val widthPx: Float,
    val heightPx: Float
)
