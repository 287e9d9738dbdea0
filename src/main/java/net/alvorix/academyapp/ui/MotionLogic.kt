package net.alvorix.academyapp.ui

/** Keyframe times and offsets of the error shake. */
private val SHAKE_TIMES = listOf(0f, 0.18f, 0.38f, 0.57f, 0.76f, 0.9f, 1f)
/**
 * One offset per entry in SHAKE_TIMES. Signs alternate and magnitudes shrink to 0, so the shake
 * settles back in place.
 */
private val SHAKE_OFFSETS = listOf(0f, 1f, -0.72f, 0.45f, -0.22f, 0.07f, 0f)

/** The shared per-index stagger delay in ms, index clamped at 9; negative indices get 0. */
fun staggerDelayMs(index: Int): Int {
    if (index < 0) return 0
    return index.coerceAtMost(9) * 70
}

/** The error shake's keyframe times as fractions of its duration, one per stop. */
fun shakeKeyframeTimes(): List<Float> = SHAKE_TIMES

/**
 * Offsets are paired by position with shakeKeyframeTimes().
 */
fun shakeKeyframeOffsets(): List<Float> = SHAKE_OFFSETS
