package net.alvorix.academyapp

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import net.alvorix.academyapp.ui.AppRoot
import net.alvorix.academyapp.ui.SettingsScreen
import net.alvorix.academyapp.ui.appString
import net.alvorix.academyapp.ui.prefsStore
import net.alvorix.academyapp.ui.theme.SentinelTheme
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ScreensUiTest {
    companion object {
        lateinit var server: StubServer
        @BeforeAll @JvmStatic fun up() { server = StubServer() }
        @AfterAll @JvmStatic fun down() = server.close()
    }

    @Test
    fun `the window opens at sign-in and signs in to the home tab`() = runComposeUiTest {
        val (email, password) = server.account()
        System.setProperty("academy.baseUrl", server.baseUrl)
        prefsStore.clearSession()
        prefsStore.clearPin()
        setContent { SentinelTheme { AppRoot() } }
        onNodeWithText(appString(13)).assertExists()
        onNode(hasSetTextAction() and hasText(appString(16))).performTextInput(email)
        onNode(hasSetTextAction() and hasText(appString(17))).performTextInput(password)
        onNodeWithText(appString(19)).performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(appString(44, "Ada Learner")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(appString(50)).assertExists()
    }

    @Test
    fun `settings sets an app PIN entered twice`() = runComposeUiTest {
        val vm = signedInVm(server)
        setContent { SentinelTheme { SettingsScreen(vm, reduced = true) } }
        onNodeWithText(appString(162)).performScrollTo().performClick()
        onNode(hasSetTextAction() and hasText(appString(167))).performScrollTo().performTextInput("1234")
        onNode(hasSetTextAction() and hasText(appString(168))).performScrollTo().performTextInput("1234")
        onNodeWithText(appString(169)).performScrollTo().performClick()
        waitUntil { vm.hasPin }
        onNodeWithText(appString(172)).assertExists()
    }
}
