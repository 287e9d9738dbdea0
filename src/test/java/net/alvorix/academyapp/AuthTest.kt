/*
 * Tests the start, sign-in, sign-up, sign-out and app-lock flows of AcademyViewModel against one
 * StubServer, which is started before the first test and closed after the last. Each test drives a
 * view model through its public calls. Construction alone decides the starting phase from what the
 * DesktopStore holds. Results that arrive later are polled with await and awaitTrue. The last test
 * opens the store's file directly to check that the session and PIN survive a restart without
 * appearing in plain text, and that prefs written at the same time all remain.
 */
package net.alvorix.academyapp

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.ApiResult
import net.alvorix.academyapp.data.CatalogCache
import net.alvorix.academyapp.data.DesktopStore
import net.alvorix.academyapp.ui.AcademyViewModel
import net.alvorix.academyapp.ui.AcademyViewModel.AuthNotice
import net.alvorix.academyapp.ui.AppPhase
import net.alvorix.academyapp.ui.appString
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class AuthTest {
    companion object {
        /**
         * Shared by every test in the class; reading it before up has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var server: StubServer
        @BeforeAll @JvmStatic fun up() { server = StubServer() }
        @AfterAll @JvmStatic fun down() = server.close()

        /** A client of a loopback port that nothing listens on. */
        fun unreachableApi(): AcademyApi {
            // Binding port 0 lets the OS pick a free port, and use closes the socket at once, so
            // the port number is known but nothing accepts connections on it.
            val port = ServerSocket(0).use { it.localPort }
            // The cache sits in a new empty temporary directory, so no catalog saved by an earlier
            // run can answer in place of the network.
            return AcademyApi("http://127.0.0.1:$port", CatalogCache(Files.createTempDirectory("catalog").toFile()))
        }
    }

    @Test
    fun `start opens sign-in without a session, the tabs with one, and sign-in with a notice once it ran out`() {
        val store = freshStore()
        // With an empty store the phase is already AUTH right after construction, so no waiting is
        // needed.
        assertEquals(AppPhase.AUTH, AcademyViewModel(server.api(), store).phase)
        // Expiry is in epoch seconds (milliseconds divided by 1000) and set one second in the
        // past, so the next view model finds an expired session.
        store.saveSession("stale", System.currentTimeMillis() / 1000 - 1)
        val expired = AcademyViewModel(server.api(), store)
        assertEquals(AppPhase.AUTH, expired.phase)
        assertEquals(AuthNotice.SESSION_EXPIRED, expired.authNotice)
        // The expired token is removed from the store during construction, not just ignored.
        assertNull(store.sessionToken())

        // signedInVm leaves a valid session in this same store, so the next view model starts in
        // MAIN while the profile arrives later, hence the await on me.
        signedInVm(server, store)
        val again = AcademyViewModel(server.api(), store)
        assertEquals(AppPhase.MAIN, again.phase)
        assertEquals("Ada Learner", await { again.me }.user.displayName)
    }

    @Test
    fun `sign-in shows wrong credentials and an unreachable Academy`() {
        val vm = AcademyViewModel(server.api(), freshStore())
        vm.signIn("nobody@example.test", "not the password")
        // The failure stays on the sign-in screen: phase remains AUTH and only authError changes.
        assertEquals("Wrong email or password.", await { vm.authError })
        assertEquals(AppPhase.AUTH, vm.phase)

        val offline = AcademyViewModel(unreachableApi(), freshStore())
        offline.signIn("nobody@example.test", "not the password")
        // A connection failure is reported as the NETWORK_ERROR constant rather than as a server
        // message.
        assertEquals(AcademyViewModel.NETWORK_ERROR, await { offline.authError })
    }

    @Test
    fun `account creation checks before sending, refuses codes, then signs in once confirmed`() {
        val vm = AcademyViewModel(server.api(), freshStore())
        // server.lines is shared by all tests in the class, so only the change in the count of
        // signup requests matters.
        val sent = server.lines.count { "/auth/signup" in it }
        vm.signUp("Grace", "", "correct horse battery", "")
        // Empty email, then a nine-character password, then a 201-character one: each error is
        // asserted without await, because the check runs before any request.
        assertEquals(appString(28), vm.authError)
        vm.signUp("Grace", "grace@example.test", "123456789", "")
        assertEquals(appString(25), vm.authError)
        vm.signUp("Grace", "grace@example.test", "x".repeat(201), "")
        assertEquals(appString(26), vm.authError)
        // The pause gives any request that slipped out time to reach the server, so an unchanged
        // count shows that none was sent.
        Thread.sleep(200)
        assertEquals(sent, server.lines.count { "/auth/signup" in it })

        vm.signUp("Grace", "grace@example.test", "correct horse battery", "GIFT-2026")
        // A code the server refuses surfaces as authError carrying the server's wording.
        assertEquals("That code was not accepted.", await { vm.authError })

        vm.signUp("Grace", "grace@example.test", "correct horse battery", "")
        // A valid sign-up does not sign in; it waits in PENDING_CONFIRM until the account is
        // confirmed.
        awaitTrue("pending") { vm.phase == AppPhase.PENDING_CONFIRM }
        vm.backToSignIn()
        assertEquals(AppPhase.AUTH, vm.phase)
        // Sign-in for the new account can reach MAIN only after the server marks it confirmed.
        server.confirm("grace@example.test")
        vm.signIn("grace@example.test", "correct horse battery")
        assertEquals("Grace", await { vm.me }.user.displayName)
        assertEquals(AppPhase.MAIN, vm.phase)
    }

    @Test
    fun `sign-out ends this device's session only`() {
        val (email, password) = server.account()
        val otherDevice = server.api()
        // A second client signs in directly through the API and keeps the token, the first value
        // of the Ok pair. The cast fails the test if login did not succeed.
        otherDevice.token = (runBlocking { otherDevice.login(email, password, "other") } as ApiResult.Ok).value.first
        val store = freshStore()
        val vm = AcademyViewModel(server.api(), store)
        vm.signIn(email, password)
        await { vm.me }
        vm.signOut()
        awaitTrue("signed out") { vm.phase == AppPhase.AUTH }
        assertEquals(AuthNotice.SIGNED_OUT, vm.authNotice)
        assertNull(store.sessionToken())
        // The other device's token still answers me, so sign-out revokes only the session of this
        // view model.
        assertTrue(runBlocking { otherDevice.me() } is ApiResult.Ok)
    }

    @Test
    fun `a set PIN locks the start, opens with the right PIN only, and allows signing out instead`() {
        val store = freshStore()
        signedInVm(server, store)
        // The PIN is written straight into the store after sign-in, so the next start must lock.
        store.setPin("2468")
        val vm = AcademyViewModel(server.api(), store)
        assertEquals(AppPhase.LOCKED, vm.phase)
        vm.unlock("1357")
        // A wrong PIN sets lockFailed and keeps the phase LOCKED; the right one switches to MAIN
        // synchronously, before the profile loads.
        assertTrue(vm.lockFailed)
        assertEquals(AppPhase.LOCKED, vm.phase)
        vm.unlock("2468")
        assertEquals(AppPhase.MAIN, vm.phase)
        await { vm.me }

        val locked = AcademyViewModel(server.api(), store)
        assertEquals(AppPhase.LOCKED, locked.phase)
        // A locked start can still sign out without the PIN.
        locked.signOut()
        awaitTrue("signed out") { locked.phase == AppPhase.AUTH }
    }

    @Test
    fun `the secure store keeps the session and PIN for the next start, encrypted in its file`() {
        val token = "session-token-not-in-plain-text"
        // 4_000_000_000 seconds is above Int.MAX_VALUE (2_147_483_647), so the expiry must be kept
        // and read back as a Long without truncation.
        freshStore().apply { saveSession(token, 4_000_000_000L); setPin("864213") }
        val next = DesktopStore()
        // The file-based path of DesktopStore is the one under test here, not OS key storage.
        assertFalse(DesktopStore.osKeyStorageActive)
        assertEquals(token, next.sessionToken())
        assertEquals(4_000_000_000L, next.sessionExpiresAt())
        assertTrue(next.checkPin("864213"))
        // store.enc is read as text; neither the token nor the PIN may appear in it.
        val onDisk = File(DesktopStore.configDir(), "store.enc").readText()
        assertFalse(onDisk.contains(token) || onDisk.contains("864213"))
        // Threads saving at once keep each other's keys.
        (1..8).map { t -> thread { repeat(25) { next.setPref("t$t-$it", "on") } } }.forEach { it.join() }
        // Eight threads write 25 keys each, for example "t3-7", 200 keys in all; each must read
        // back "on".
        assertTrue((1..8).all { t -> (0 until 25).all { next.pref("t$t-$it") == "on" } })
    }
}
