/*
 * Checks the pure rules in the data and ui packages at their boundary values, one test per group
 * of rules, each calling the functions directly with literal inputs. The only shared state touched
 * is the JVM default locale, which the string test changes and always restores.
 */
package net.alvorix.academyapp

import java.util.Locale
import kotlin.random.Random
import net.alvorix.academyapp.data.UserInfo
import net.alvorix.academyapp.data.accountSettingsFromMap
import net.alvorix.academyapp.data.capSettingsName
import net.alvorix.academyapp.data.catalogUseStored
import net.alvorix.academyapp.data.certCodeWellFormed
import net.alvorix.academyapp.data.confettiBurst
import net.alvorix.academyapp.data.confettiStep
import net.alvorix.academyapp.data.courseEnterable
import net.alvorix.academyapp.data.durationParts
import net.alvorix.academyapp.data.etagMatchesBody
import net.alvorix.academyapp.data.examRemainingSeconds
import net.alvorix.academyapp.data.finalUnlocked
import net.alvorix.academyapp.data.formatClock
import net.alvorix.academyapp.data.profileInputProblem
import net.alvorix.academyapp.data.profilePayload
import net.alvorix.academyapp.data.sessionExpired
import net.alvorix.academyapp.data.signupPasswordProblem
import net.alvorix.academyapp.data.trackProgress
import net.alvorix.academyapp.data.weeklyGoalFraction
import net.alvorix.academyapp.data.withSettings
import net.alvorix.academyapp.ui.appString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The pure rules the jobs rest on, at their edges. */
class LogicTest {
    @Test
    fun `sign-up passwords are counted in code points, sessions end at their expiry`() {
        // Nine characters are rejected, so ten is the shortest length that passes.
        assertEquals("short", signupPasswordProblem("123456789"))
        // Ten of this emoji are twenty UTF-16 chars but ten code points, and they pass.
        assertNull(signupPasswordProblem("\uD83D\uDE00".repeat(10)))
        assertNull(signupPasswordProblem("x".repeat(200)))
        assertEquals("long", signupPasswordProblem("x".repeat(201)))
        // The session counts as expired once the second argument reaches the first: 99 against 100
        // is still live, 100 is not.
        assertFalse(sessionExpired(100, 99))
        assertTrue(sessionExpired(100, 100))
        assertTrue(sessionExpired(0, 1))
    }

    @Test
    fun `certificate codes are checked after dropping separators`() {
        // Lowercase letters, hyphens and spaces are accepted here, which leaves SA plus six
        // digits; five digits or another prefix fail.
        assertTrue(certCodeWellFormed("sa-1234 56"))
        assertFalse(certCodeWellFormed("SA-12345"))
        assertFalse(certCodeWellFormed("XA-123456"))
        // Eighteen digits after SA still pass, nineteen do not.
        assertTrue(certCodeWellFormed("SA" + "9".repeat(18)))
        assertFalse(certCodeWellFormed("SA" + "9".repeat(19)))
    }

    @Test
    fun `settings names keep their spacing while typed, are trimmed when sent, and fold back into the user`() {
        // The content is capped at 60 characters while the leading and trailing whitespace is kept
        // as typed, and a blank name is left alone.
        assertEquals("  " + "a".repeat(60) + " ", capSettingsName("  " + "a".repeat(70) + " "))
        assertEquals("   ", capSettingsName("   "))
        // The payload trims first and then caps, so a space plus 61 letters becomes 60 letters.
        assertEquals(mapOf("display_name" to "b".repeat(60), "cert_name" to "C"), profilePayload(" " + "b".repeat(61), " C "))
        // A certificate name that is only whitespace counts as missing.
        assertEquals("names_required", profileInputProblem("Ada", " "))
        assertNull(profileInputProblem("Ada", "Ada L."))
        // The missing cert_name becomes an empty string, the string "yes" does not count as true
        // for registry, and the missing notify key is false.
        val s = accountSettingsFromMap(mapOf("display_name" to "Ada", "registry" to "yes", "leaderboard" to true))
        assertEquals(listOf("Ada", "", false, true, false), listOf(s.displayName, s.certName, s.registry, s.leaderboard, s.notifyCertAnniversary))
        val user = UserInfo("Old", "Old", "a@b.c", true, true, false, true).withSettings(s)
        // Email and the fourth flag keep their old values, and every other field comes from the
        // settings.
        assertEquals(UserInfo("Ada", "", "a@b.c", true, false, true, false), user)
    }

    @Test
    fun `progress, the weekly goal and the exam clock are clamped`() {
        // A week over the goal is clamped to 1, and a goal of zero gives 0 rather than dividing by
        // it.
        assertEquals(1f, weeklyGoalFraction(7, 5))
        assertEquals(0f, weeklyGoalFraction(3, 0))
        assertEquals(0.5f, trackProgress(2, 4))
        assertEquals(0f, trackProgress(2, 0))
        // The remaining time is the limit minus the elapsed seconds, floored at 0, so 75 seconds
        // into a 60-second exam gives 0.
        assertEquals(0, examRemainingSeconds(60, 75))
        assertEquals(15, examRemainingSeconds(60, 45))
        // Minutes are not folded into hours, so 3725 s is 62 minutes and 5 seconds, with the
        // seconds padded to two digits.
        assertEquals("62:05", formatClock(3725))
        assertEquals("0:00", formatClock(-5))
        // 90061 s splits as 86400 + 3600 + 60 + 1, one each of day, hour, minute and second.
        assertEquals(listOf(1, 1, 1, 1), durationParts(90061))
        assertEquals(listOf(0, 0, 0, 0), durationParts(-1))
    }

    @Test
    fun `courses open and the final unlocks by state`() {
        assertTrue(courseEnterable("complete"))
        assertFalse(courseEnterable("locked"))
        assertFalse(courseEnterable(null))
        // The final needs a non-empty list in which every state is complete.
        assertFalse(finalUnlocked(emptyList()))
        assertFalse(finalUnlocked(listOf("complete", "open")))
        assertTrue(finalUnlocked(listOf("complete", "complete")))
    }

    @Test
    fun `a catalog ETag is the lowercase SHA-256 of its body, and a stored one serves a 304 or no answer`() {
        val body = "{}".toByteArray()
        val hex = "44136fa355b3678a1146ad16f7e8649e94fb4fc21fe77e8310c060f61caaff8a"
        // The tag is accepted in its weak, quoted form, but uppercase or shortened hex is not.
        assertTrue(etagMatchesBody("W/\"$hex\"", body))
        assertFalse(etagMatchesBody(hex.uppercase(), body))
        assertFalse(etagMatchesBody(hex.drop(1), body))
        assertFalse(etagMatchesBody(null, body))
        assertTrue(catalogUseStored(304, true))
        // A stored catalog is used on a 304 or a status of 0, and never when nothing is stored.
        assertTrue(catalogUseStored(0, true))
        assertFalse(catalogUseStored(200, true))
        assertFalse(catalogUseStored(304, false))
    }

    @Test
    fun `certificate confetti bursts upward and falls with drag`() {
        // The seeded Random makes the burst the same on every run.
        val pieces = confettiBurst(100f, 200f, 18, Random(7))
        assertEquals(18, pieces.size)
        assertTrue(pieces.all { it.vy < 0 && it.colorIndex in 0..3 && it.widthPx > it.heightPx })
        val stopped = confettiStep(pieces[0], 10f)
        assertEquals(0f, stopped.vx, 0f)
        // After one long step of 10, no horizontal speed is left, and the vertical speed is 15000
        // whatever the burst gave.
        assertEquals(15000f, stopped.vy)
    }

    @Test
    fun `strings are Spanish where the machine's language is, else English, formatted, with plain apostrophes`() {
        // The default locale is JVM-wide, so it is saved and restored in finally so that later
        // tests see the machine's language.
        val machine = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("es-MX"))
            assertEquals("Versión 1.0.0", appString(4, "1.0.0"))
            // A language without Spanish falls back to English.
            Locale.setDefault(Locale.GERMANY)
            assertEquals("Version 1.0.0", appString(4, "1.0.0"))
            assertTrue(appString(175).startsWith("Signing out ends this device's session"))
        } finally {
            Locale.setDefault(machine)
        }
    }
}
