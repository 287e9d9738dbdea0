package net.alvorix.academyapp.data

import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Pure functions behind the student screens. Nothing here touches
// Android.

// ── Certification codes ────────────────────────────────────────────────

// "SA" followed by 6-18 letters or digits, checked after uppercasing and
// dropping every character that is not a letter or digit.
private val CERT_CODE_RE = Regex("^SA[A-Z0-9]{6,18}$")

/**
 * Separators are dropped first, so "sa-1234 56" becomes "SA123456" and passes (6 trailing
 * characters).
 */
fun certCodeWellFormed(raw: String): Boolean =
    CERT_CODE_RE.matches(raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' })

// ── Display-name sanitization ─────────────────────────────────────────
private fun codePointLength(s: String): Int = s.codePointCount(0, s.length)
/**
 * Cuts on code point boundaries so a surrogate pair is never split. For example, capping at 60
 * keeps 60 emoji, which is 120 chars.
 */
private fun takeCodePoints(s: String, max: Int): String =
    if (codePointLength(s) <= max) s else s.substring(0, s.offsetByCodePoints(0, max))

// ── Signup password bounds ────────────────────────────────────────────

// Length pre-check in code points. Returns null when acceptable, or a
// short reason code the UI maps to its own copy.
fun signupPasswordProblem(password: String): String? = when {
    // Counted in code points, so an emoji counts as 1 even though it takes 2 chars.
    codePointLength(password) < 10 -> "short"
    codePointLength(password) > 200 -> "long"
    else -> null
}

// ── Session expiry ────────────────────────────────────────────────────

// A missing (non-positive) expiry counts as expired, as does reaching it.
fun sessionExpired(expiresAtEpochSec: Long, nowEpochSec: Long): Boolean =
    expiresAtEpochSec <= 0 || nowEpochSec >= expiresAtEpochSec

// ── Study math ────────────────────────────────────────────────────────

// The weekly goal ring: lessons toward a weekly target, clamped 0..1.
fun weeklyGoalFraction(lessonsThisWeek: Int, weeklyGoal: Int): Float =
    if (weeklyGoal <= 0) 0f else (lessonsThisWeek.toFloat() / weeklyGoal).coerceIn(0f, 1f)

// The exam countdown. Floors at 0.
fun examRemainingSeconds(limitSeconds: Int, elapsedSeconds: Long): Int =
    (limitSeconds - elapsedSeconds).coerceAtLeast(0L).toInt()

// "29:45"-style m:ss readout for the exam timer face.
fun formatClock(totalSeconds: Int): String {
    val s = totalSeconds.coerceAtLeast(0)
    // Minutes are not wrapped into hours. 3725 gives "62:05" and a negative input gives "0:00".
    return "%d:%02d".format(s / 60, s % 60)
}

// ── Course access ─────────────────────────────────────────────────────

// A course can be entered when its state is `open` or `complete`.
fun courseEnterable(state: String?): Boolean = state == "open" || state == "complete"

// ── Track map ─────────────────────────────────────────────────────────

// Lessons done out of the total, clamped 0..1.
fun trackProgress(doneLessons: Int, totalLessons: Int): Float =
    if (totalLessons <= 0) 0f else (doneLessons.toFloat() / totalLessons).coerceIn(0f, 1f)

// ── Certificates ──────────────────────────────────────────────────────

// A duration as parts, most to least significant: days, hours, minutes,
// seconds.
fun durationParts(totalSeconds: Int): List<Int> {
    val s = totalSeconds.coerceAtLeast(0)
    // 90061 gives [1, 1, 1, 1]: 1 day, 1 hour, 1 minute and 1 second.
    return listOf(s / 86400, s % 86400 / 3600, s % 3600 / 60, s % 60)
}

// ── Certification gate ────────────────────────────────────────────────

// The final exam unlocks only when there is at least one course and every
// course is complete.
fun finalUnlocked(courseStates: List<String>): Boolean =
    courseStates.isNotEmpty() && courseStates.all { it == "complete" }

// ── Settings sanitization ─────────────────────────────────────────────

// Caps the trimmed name at 60 code points while keeping the original
// leading and trailing whitespace; inner whitespace and case stay as
// typed. A blank value is returned unchanged.
fun capSettingsName(raw: String): String {
    val core = raw.trim()
    // A blank value has no core to cap, so it is returned as typed, whitespace included.
    if (core.isEmpty()) return raw
    val lead = raw.takeWhile(Char::isWhitespace)
    val trail = raw.takeLastWhile(Char::isWhitespace)
    // Only the trimmed core is capped. The surrounding whitespace is kept, so the result can
    // exceed 60 code points.
    return lead + takeCodePoints(core, 60) + trail
}

// Either name being blank is a problem.
fun profileInputProblem(displayName: String, certName: String): String? =
    if (displayName.isBlank() || certName.isBlank()) "names_required" else null

// ── Settings payload construction ─────────────────────────────────────

fun socialPayload(registry: Boolean, leaderboard: Boolean): Map<String, Boolean> =
    mapOf("registry" to registry, "leaderboard" to leaderboard)

fun notificationsPayload(certAnniversary: Boolean): Map<String, Boolean> =
    mapOf("cert_anniversary" to certAnniversary)

/**
 * Unlike capSettingsName, this trims before capping, so the payload carries no surrounding
 * whitespace.
 */
fun profilePayload(displayName: String, certName: String): Map<String, String> =
    mapOf("display_name" to takeCodePoints(displayName.trim(), 60),
          "cert_name" to takeCodePoints(certName.trim(), 60))

/**
 * A missing key or a value of the wrong type falls back to "" or false, so a partial map never
 * throws.
 */
fun accountSettingsFromMap(m: Map<String, Any?>): AccountSettings = AccountSettings(
    displayName = m["display_name"] as? String ?: "",
    certName = m["cert_name"] as? String ?: "",
    registry = m["registry"] as? Boolean ?: false,
    leaderboard = m["leaderboard"] as? Boolean ?: false,
    notifyCertAnniversary = m["notify_cert_anniversary"] as? Boolean ?: false,
)

// Fold a settings snapshot into the cached UserInfo.
fun UserInfo.withSettings(s: AccountSettings): UserInfo = copy(
    displayName = s.displayName,
    certName = s.certName,
    registry = s.registry,
    leaderboard = s.leaderboard,
    notifyCertAnniversary = s.notifyCertAnniversary,
)

// ── Catalog ETag revalidation ─────────────────────────────────────────

// True when the ETag, with any weak "W/" prefix and quotes stripped, is
// the lowercase SHA-256 hex of the body; compared in constant time.
fun etagMatchesBody(etag: String?, body: ByteArray): Boolean {
    if (etag == null) return false
    val hex = etag.trim()
        .removePrefix("W/")
        .trim()
        .trim('"')
    // A SHA-256 hex string is always 64 characters. Any other length fails here, before any
    // hashing.
    if (hex.length != 64) return false
    val actual = MessageDigest.getInstance("SHA-256").digest(body)
        .joinToString("") { "%02x".format(it) }
    // The hex is compared as ASCII bytes. MessageDigest.isEqual takes the same time wherever the
    // first difference is. Uppercase hex never matches.
    return MessageDigest.isEqual(hex.toByteArray(Charsets.US_ASCII), actual.toByteArray(Charsets.US_ASCII))
}

// Whether the stored catalog should be served instead of the response:
// only when a stored entry exists and the request got a 304 or no
// response at all (status 0).
fun catalogUseStored(status: Int, hasStored: Boolean): Boolean =
    hasStored && (status == 304 || status == 0)

// ── Lesson celebration ────────────────────────────────────────────────

// An upward cone of count pieces (at most 18) from an origin point, with
// randomness supplied by the caller.
fun confettiBurst(originX: Float, originY: Float, count: Int, random: Random): List<ConfettiPiece> {
    val n = count.coerceIn(0, 18)
    return List(n) { i ->
        // Fan the cone up and to each side of straight-up, with a little
        // per-piece scatter so it reads as a spray, not a row.
        val spread = (i.toFloat() / maxOf(1, n - 1)) - 0.5f   // −0.5..+0.5
        // The angle starts at −π/2, which points up in screen coordinates where y grows downward.
        // A spread of ±0.5 times 1.5 gives ±0.75 rad.
        val angle = -PI / 2 + spread * 1.5                    // up, ±0.75 rad
        // The launch speed falls between 620 and 1000 units per second.
        val speed = 620f + random.nextFloat() * 380f          // launch speed
        ConfettiPiece(
            x = originX, y = originY,
            vx = (cos(angle) * speed).toFloat(), vy = (sin(angle) * speed).toFloat(),
            angleDeg = random.nextFloat() * 360f,
            spinDegPerSec = (random.nextFloat() - 0.5f) * 540f,
            colorIndex = i % 4,
            widthPx = 14f + random.nextFloat() * 8f,
            heightPx = 8f + random.nextFloat() * 6f,
        )
    }
}

// One physics tick over dtSeconds: drag slows the piece, gravity pulls it
// down, and it keeps spinning.
fun confettiStep(p: ConfettiPiece, dtSeconds: Float): ConfettiPiece {
    // The drag factor is linear in dt and clamped, so a very long tick of about 8.3 s or more
    // stops horizontal motion instead of reversing it.
    val drag = (1f - 0.12f * dtSeconds).coerceIn(0f, 1f)
    val vx = p.vx * drag
    // Gravity adds 1500 units/s² downward, since positive y points down. A frame of 0.016 s adds
    // 24 to vy.
    val vy = p.vy * drag + 1500f * dtSeconds
    return p.copy(
        x = p.x + vx * dtSeconds,
        y = p.y + vy * dtSeconds,
        vx = vx,
        vy = vy,
        angleDeg = p.angleDeg + p.spinDegPerSec * dtSeconds,
    )
}
