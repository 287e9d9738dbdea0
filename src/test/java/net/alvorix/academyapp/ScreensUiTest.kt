/*
 * Drives the real Compose screens against a stub Academy process, signing in through the UI or
 * with signedInVm and then clicking and typing. Nodes are found by appString text, so the lookups
 * follow the same locale as the app. Each test waits on view-model state or on the server's
 * printed lines, not on fixed delays.
 */
package net.alvorix.academyapp

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import net.alvorix.academyapp.data.DesktopStore
import net.alvorix.academyapp.ui.APP_VERSION
import net.alvorix.academyapp.ui.AppRoot
import net.alvorix.academyapp.ui.ExamScreen
import net.alvorix.academyapp.ui.MotionPrefs
import net.alvorix.academyapp.ui.SettingsScreen
import net.alvorix.academyapp.ui.appString
import net.alvorix.academyapp.ui.prefsStore
import net.alvorix.academyapp.ui.theme.SentinelTheme
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ScreensUiTest {
    /**
     * One stub server serves every test in the class and is closed after the last one.
     */
    companion object {
        lateinit var server: StubServer
        @BeforeAll @JvmStatic fun up() { server = StubServer() }
        @AfterAll @JvmStatic fun down() = server.close()
    }

    @Test
    fun `the window opens at sign-in and signs in to the home tab`() = runComposeUiTest {
        val (email, password) = server.account()
        // The base URL and the cleared session and PIN must be in place before AppRoot composes,
        // so that it opens at sign-in against the stub.
        System.setProperty("academy.baseUrl", server.baseUrl)
        prefsStore.clearSession()
        prefsStore.clearPin()
        setContent { SentinelTheme { AppRoot() } }
        onNodeWithText(appString(13)).assertExists()
        // Each field is matched as an editable node that carries the given string.
        onNode(hasSetTextAction() and hasText(appString(16))).performTextInput(email)
        onNode(hasSetTextAction() and hasText(appString(17))).performTextInput(password)
        onNodeWithText(appString(19)).performClick()
        // The name waited for is the default that server.account() registers.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(appString(44, "Ada Learner")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(appString(50)).assertExists()
    }

    @Test
    fun `settings sets an app PIN entered twice`() = runComposeUiTest {
        val vm = signedInVm(server)
        setContent { SentinelTheme { SettingsScreen(vm, reduced = true) } }
        // The same four digits go into both fields, and hasPin is awaited before the confirmation
        // text is checked.
        onNodeWithText(appString(162)).performScrollTo().performClick()
        onNode(hasSetTextAction() and hasText(appString(167))).performScrollTo().performTextInput("1234")
        onNode(hasSetTextAction() and hasText(appString(168))).performScrollTo().performTextInput("1234")
        onNodeWithText(appString(169)).performScrollTo().performClick()
        waitUntil { vm.hasPin }
        onNodeWithText(appString(172)).assertExists()
    }

    @Test
    fun `saving one settings card keeps another card's unsaved edit`() = runComposeUiTest {
        val vm = signedInVm(server)
        setContent { SentinelTheme { SettingsScreen(vm, reduced = true) } }
        onNode(hasSetTextAction() and hasText(appString(129))).performTextReplacement("Grace Hopper")
        // The first toggle and the second save button belong to the card that holds registry,
        // which the wait on registry confirms.
        onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        onAllNodesWithText(appString(134))[1].performScrollTo().performClick()
        waitUntil(timeoutMillis = 15_000) { vm.me!!.user.registry }
        // The unsaved name edit must still be on screen after the other card was saved.
        onNode(hasSetTextAction() and hasText("Grace Hopper")).assertExists()
        onAllNodesWithText(appString(134)).onFirst().performScrollTo().performClick()
        waitUntil(timeoutMillis = 15_000) { vm.me!!.user.displayName == "Grace Hopper" }
    }

    @Test
    fun `reduce motion is kept for the next start, and About shows the version, key storage and language`() = runComposeUiTest {
        val vm = signedInVm(server)
        // The reduced flag is read from MotionPrefs, and the last toggle flips it.
        setContent { SentinelTheme { SettingsScreen(vm, reduced = MotionPrefs.enabled) } }
        try {
            onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
            // A new DesktopStore reads the pref back, which shows the setting was written to
            // storage and not only held in memory.
            assertEquals("1", DesktopStore().pref("reduce_motion"))
        } finally {
            // The reset runs even if the assertion fails, so later tests start with motion on.
            MotionPrefs.set(false)
        }
        onNodeWithText(appString(4, APP_VERSION)).performScrollTo().assertExists()
        // The expected text depends on whether OS key storage is active on this machine.
        onNodeWithText(appString(if (DesktopStore.osKeyStorageActive) 180 else 181)).assertExists()
        onNodeWithText(appString(182)).assertExists()
    }

    /**
     * A separate stub with a two-second final is used and closed by use.
     */
    @Test
    fun `a timed final submits itself once when its time runs out and shows the result`() =
        StubServer(mapOf("ACADEMY_STUB_FINAL_SECONDS" to "2")).use { timed ->
            runComposeUiTest {
                val vm = signedInVm(timed)
                vm.enroll("expert")
                waitUntil(timeoutMillis = 15_000) { vm.me!!.enrolled.contains("expert") }
                setContent { SentinelTheme { ExamScreen(vm, "expert", "final", null, "practice", true, {}, {}) } }
                waitUntil(timeoutMillis = 15_000) { vm.scoreResult != null }
                val r = vm.scoreResult!!
                onNodeWithText(appString(98, r.score, r.total, r.pct)).assertExists()
                assertNull(vm.examError)
                // Exactly one SCORED line shows the timeout submitted the exam only once.
                assertEquals(1, timed.lines.count { it.startsWith("SCORED ") })
            }
        }
}
