/*
 * Tests course quizzes, finals with their cooldown and pass token, certificate issue and
 * verification, and account settings in AcademyViewModel against a shared StubServer. The helpers
 * read StubServer.courses, so tests know slugs and right answers and can pass or fail on purpose.
 * completeCore enrols and passes every core lesson check, sit starts a paper and submits all-right
 * or all-wrong answers, and certified chains both and claims a certificate. Tests that need other
 * server settings start their own StubServer with an option map and close it through use.
 */
package net.alvorix.academyapp

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.ApiResult
import net.alvorix.academyapp.data.CheckResult
import net.alvorix.academyapp.data.DomainBreakdown
import net.alvorix.academyapp.data.Paper
import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.data.certCodeWellFormed
import net.alvorix.academyapp.ui.AcademyViewModel
import net.alvorix.academyapp.ui.AppPhase
import net.alvorix.academyapp.ui.appString
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class ExamCertSettingsTest {
    companion object {
        lateinit var server: StubServer
        @BeforeAll @JvmStatic fun up() { server = StubServer() }
        @AfterAll @JvmStatic fun down() = server.close()

        /**
         * first throws NoSuchElementException when no track has the slug, failing the test at
         * once.
         */
        private fun track(slug: String) = StubServer.courses.getJSONArray("tracks").objects().first { it.getString("slug") == slug }
        /**
         * optBoolean returns false when "elective" is missing, so every course without the flag
         * counts as core.
         */
        private fun core(slug: String) = track(slug).getJSONArray("courses").objects().filter { !it.optBoolean("elective") }

        /** Every quiz question's text to its right answer (texts are unique across the data). */
        private val right: Map<String, Int> by lazy {
            // Built once, on first use, from every quiz pool; courses without a quiz are skipped
            // by mapNotNull, and associate would let a later duplicate text win.
            StubServer.courses.getJSONArray("tracks").objects().flatMap { t -> t.getJSONArray("courses").objects() }
                .mapNotNull { it.optJSONObject("quiz") }.flatMap { it.getJSONArray("pool").objects() }
                .associate { it.getString("q") to it.getInt("answer") }
        }
    }

    /**
     * getValue throws if a paper holds a question absent from the pools, so an unknown question
     * fails the test rather than guessing.
     */
    private fun rightAnswers(p: Paper) = p.questions.map { right.getValue(it.q) }
    /**
     * Shifts each right index by one, wrapping around: right 3 of 4 choices gives 0. This always
     * differs from the right index when a question has at least two choices.
     */
    private fun wrongAnswers(p: Paper) = p.questions.map { (right.getValue(it.q) + 1) % it.choices.size }
    /**
     * Waits at most 15 seconds, then throws TimeoutException.
     */
    private fun <T> CompletableFuture<T>.got(): T = get(15, TimeUnit.SECONDS)

    /** Enrols and passes every core lesson's check question, in order, through the view model. */
    private fun completeCore(vm: AcademyViewModel, track: String) {
        vm.enroll(track)
        // Enrolment is confirmed by the profile listing the track before any lesson is opened.
        awaitTrue("enrolled") { vm.me?.enrolled?.contains(track) == true }
        // The loops follow course, module and lesson order from the data, so each lesson is opened
        // only after the earlier core lessons are passed.
        for (c in core(track)) for (m in c.getJSONArray("modules").objects()) for (l in m.getJSONArray("lessons").objects()) {
            val id = "$track/${c.getString("slug")}/${l.getString("slug")}"
            vm.openLesson(track, c.getString("slug"), l.getString("slug"))
            // Matching on the id skips a previous lesson still held in vm.lesson until the
            // requested one arrives.
            await("lesson $id") { vm.lesson?.takeIf { it.id == id } }
            val r = CompletableFuture<CheckResult?>()
            // A null index answers the lesson's check question; the callback completes the future,
            // and the id serves as the assertion message.
            vm.submitCheck(null, l.getJSONObject("check").getInt("answer")) { r.complete(it) }
            assertEquals(true, r.got()?.correct, id)
        }
    }

    /** Starts a paper as the exam screen does and submits right or wrong answers. */
    private fun sit(vm: AcademyViewModel, track: String, kind: String, course: String?, mode: String?, pass: Boolean): Pair<Paper, ScoreResult> {
        vm.startExam(track, kind, course, mode)
        // submitExam is called only once the paper is there, and the answers are built from that
        // paper's own questions.
        val p = await("paper") { vm.paper }
        vm.submitExam(if (pass) rightAnswers(p) else wrongAnswers(p))
        return p to await("score") { vm.scoreResult }
    }

    private fun certified(vm: AcademyViewModel): String {
        completeCore(vm, "foundations")
        // Only a passed final in exam mode carries a token; the !! fails the test if it is
        // missing.
        val token = sit(vm, "foundations", "final", null, "exam", true).second.token!!
        vm.issueCertificate("foundations", token)
        return await("certificate") { vm.issueResult }.code
    }

    @Test
    fun `a course quiz draws its paper, scores right answers with review and records the pass`() {
        val vm = signedInVm(server)
        completeCore(vm, "foundations")
        val course = core("foundations").first()
        val (p, r) = sit(vm, "foundations", "quiz", course.getString("slug"), null, true)
        assertEquals(1, p.attemptNo)
        // The first attempt is numbered 1, and a quiz paper's code begins with "QZ-".
        assertTrue(p.code.startsWith("QZ-"), p.code)
        val n = course.getJSONObject("quiz").getInt("draw")
        assertEquals(n, p.questions.size)
        assertTrue(r.scored && r.passed && r.token == null)
        // A quiz has one domain, the course itself, so a full pass gives n right of n at 100
        // percent.
        assertEquals(listOf(DomainBreakdown(course.getString("slug"), course.getString("title"), n, n, 100)), r.breakdown)
        assertEquals(rightAnswers(p), r.review.map { it.answer })
        // After scoring, the paper and answers stay available for review while vm.paper is
        // cleared; clearExam then drops the score and the review.
        assertEquals(p, vm.reviewPaper)
        assertEquals(rightAnswers(p), vm.reviewAnswers)
        // Quiz results are keyed as track, two hyphens, then course slug.
        awaitTrue("quiz best") { vm.me?.quizzes?.get("foundations--${course.getString("slug")}")?.passed == true }
        assertNull(vm.paper)
        vm.clearExam()
        assertNull(vm.scoreResult)
        assertNull(vm.reviewPaper)
    }

    @Test
    fun `a failed final gets no token and starts a cooldown that refuses the next attempt, also after a restart`() {
        // This server cools down final retakes for 120 seconds; use closes it when the block ends.
        StubServer(mapOf("ACADEMY_STUB_COOLDOWN_SECONDS" to "120")).use { s ->
            val store = freshStore()
            val vm = signedInVm(s, store)
            completeCore(vm, "foundations")
            val (p, r) = sit(vm, "foundations", "final", null, "exam", false)
            assertTrue(p.code.startsWith("FN-"), p.code)
            assertTrue(r.scored && !r.passed)
            assertNull(r.token)
            // The cooldown must be positive and no longer than the configured 120 seconds.
            awaitTrue("cooldown shown") { vm.cooldownSeconds in 1..120 }

            // A new view model on the same store stands for a restart, and still sees the cooldown
            // that the server holds.
            val next = AcademyViewModel(s.api(), store)
            await { next.me }
            next.startExam("foundations", "final", null, "exam")
            assertEquals("Final retakes are cooling down.", await { next.examError })
            assertTrue(next.cooldownSeconds in 1..120, "${next.cooldownSeconds}")
            // The refused start leaves no paper, sets examError to the server's message and
            // reloads the remaining cooldown.
            assertNull(next.paper)
        }
    }

    @Test
    fun `a passed final gives a token whose claim issues a certificate, after a refused claim shows the Academy's message`() {
        val vm = signedInVm(server)
        completeCore(vm, "foundations")
        val r = sit(vm, "foundations", "final", null, "exam", true).second
        assertTrue(r.passed && r.kind == "final")
        vm.issueCertificate("foundations", "not-a-pass-token")
        // A refused claim shows the server's message and leaves issueResult empty.
        assertEquals("That pass token is not valid.", await { vm.issueError })
        assertNull(vm.issueResult)

        vm.issueCertificate("foundations", r.token!!)
        val issued = await("issued") { vm.issueResult }
        assertTrue(certCodeWellFormed(issued.code), issued.code)
        // certificateAddress puts the API's base URL in front of the issued path, here the local
        // server.
        val address = vm.certificateAddress(issued.url)
        assertTrue(address.startsWith(server.baseUrl + "/"), address)
        // With the built-in ACADEMY base and no cache, the same path is joined to a fixed public
        // host instead of the local server.
        assertEquals("https://courses.example" + issued.url,
            AcademyViewModel(AcademyApi(AcademyApi.ACADEMY, null), freshStore()).certificateAddress(issued.url))
        // Fetching the address with a plain HttpClient shows it really serves a page.
        val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(address)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, page.statusCode())
        // The new certificate appears in the profile's certList once me is refreshed.
        awaitTrue("listed") { vm.me?.certList?.any { it.code == issued.code && it.track == "foundations" } == true }
    }

    @Test
    fun `the expert practice final is open before the core courses and scores without a token`() {
        val vm = signedInVm(server)
        vm.enroll("expert")
        awaitTrue("enrolled") { vm.me?.enrolled?.contains("expert") == true }
        // In practice mode the expert final can be taken right after enrolling; the paper's code
        // begins with "PR-".
        val (p, r) = sit(vm, "expert", "final", null, "practice", true)
        assertTrue(p.code.startsWith("PR-"), p.code)
        assertTrue(r.scored && r.passed && r.kind == "final" && r.mode == "practice")
        // A practice pass is scored and passed but never gets a token.
        assertNull(r.token)
    }

    @Test
    fun `verify answers a malformed code here, looks up unknown and issued codes`() {
        val vm = signedInVm(server)
        // A real issued code is needed for the last lookup.
        val code = certified(vm)
        val sent = server.lines.count { "/api/app/verify" in it }
        // A malformed code is answered at once, without await; the exact count check below shows
        // it sent no request.
        vm.verify("hello")
        assertEquals(false, vm.verifyResult?.found)
        assertNull(vm.verifyResult?.lookupError)

        vm.verify("SA-ABCDEF-123456")
        val unknown = await { vm.verifyResult }
        assertFalse(unknown.found)
        assertNull(unknown.lookupError)
        awaitTrue("logged") { server.lines.count { "/api/app/verify" in it } > sent }
        // Exactly one more verify request was logged, the one for the well-formed but unknown
        // code.
        assertEquals(sent + 1, server.lines.count { "/api/app/verify" in it })

        vm.verify(code)
        val found = await { vm.verifyResult }
        assertTrue(found.found)
        assertEquals("Ada Learner", found.name)
        assertEquals("foundations", found.track)
        // The issue date is today's date in UTC, as LocalDate's ISO text.
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), found.issued)
    }

    @Test
    fun `verify shows too many lookups and an unreachable Academy`() {
        // This server allows two lookups, so the third one is answered as RATE_LIMITED.
        StubServer(mapOf("ACADEMY_STUB_VERIFY_LIMIT" to "2")).use { s ->
            val vm = AcademyViewModel(s.api(), freshStore())
            repeat(2) {
                vm.verify("SA-ABCDEF-123456")
                assertNull(await { vm.verifyResult }.lookupError)
            }
            vm.verify("SA-ABCDEF-123456")
            assertEquals(AcademyViewModel.RATE_LIMITED, await { vm.verifyResult }.lookupError)
        }
        val offline = AcademyViewModel(AuthTest.unreachableApi(), freshStore())
        offline.verify("SA-ABCDEF-123456")
        // A connection failure goes into lookupError as NETWORK_ERROR, not into found.
        assertEquals(AcademyViewModel.NETWORK_ERROR, await { offline.verifyResult }.lookupError)
    }

    @Test
    fun `profile names are required before sending and saved trimmed`() {
        val vm = signedInVm(server)
        val sent = server.lines.count { "/account/profile" in it }
        val empty = CompletableFuture<String?>()
        vm.saveProfile("", "x") { empty.complete(it) }
        // An empty display name is refused locally, and the error string comes back through the
        // callback.
        assertEquals(appString(133), empty.got())
        val saved = CompletableFuture<String?>()
        vm.saveProfile("  New Name  ", "Cert Name") { saved.complete(it) }
        assertNull(saved.got())
        // The profile is read without await, so me is already updated when the callback reports
        // success.
        assertEquals("New Name", vm.me!!.user.displayName)
        assertEquals("Cert Name", vm.me!!.user.certName)
        awaitTrue("logged") { server.lines.count { "/account/profile" in it } > sent }
        // The exact count of one request shows the refused empty name never reached the server.
        assertEquals(sent + 1, server.lines.count { "/account/profile" in it })
    }

    @Test
    fun `public lists and notifications are saved and loaded at the next start`() {
        val store = freshStore()
        val vm = signedInVm(server, store)
        val social = CompletableFuture<String?>()
        // The two flags end up as the user's registry (true) and leaderboard (false) settings.
        vm.saveSocial(true, false) { social.complete(it) }
        assertNull(social.got())
        val notify = CompletableFuture<String?>()
        vm.saveNotifications(true) { notify.complete(it) }
        assertNull(notify.got())

        val next = AcademyViewModel(server.api(), store)
        // The new view model reads the settings from the server through the session kept in the
        // store.
        val user = await { next.me }.user
        assertTrue(user.registry)
        assertFalse(user.leaderboard)
        assertTrue(user.notifyCertAnniversary)
    }

    @Test
    fun `password change checks input, refuses a wrong current one and keeps this session`() {
        val (email, password) = server.account()
        val api = server.api()
        val vm = AcademyViewModel(api, freshStore())
        vm.signIn(email, password)
        await { vm.me }
        fun change(current: String, new: String) =
            CompletableFuture<Pair<Boolean, String>>().also { f -> vm.changePassword(current, new) { ok, t -> f.complete(ok to t) } }.got()
        val newPassword = "a brand new passphrase"
        // Empty current password, too short a new one, and a wrong current one are each refused;
        // only the fourth call succeeds.
        assertEquals(false to appString(150), change("", newPassword))
        assertEquals(false to appString(25), change(password, "short"))
        assertEquals(false to appString(152), change("not the password", newPassword))
        assertEquals(true to appString(151), change(password, newPassword))
        assertEquals(AppPhase.MAIN, vm.phase)
        // The same AcademyApi instance still gets me, so the change keeps this session; a fresh
        // login with the new password also works.
        assertTrue(runBlocking { api.me() } is ApiResult.Ok)
        assertTrue(runBlocking { server.api().login(email, newPassword, "other") } is ApiResult.Ok)
    }

    @Test
    fun `an entitlement code the Academy refuses shows the refusal`() {
        val vm = signedInVm(server)
        val f = CompletableFuture<Pair<Boolean, String>>()
        vm.applyCode("ANY-CODE") { ok, t -> f.complete(ok to t) }
        // The refusal arrives as ok false with the fixed string at index 159.
        assertEquals(false to appString(159), f.got())
    }

    @Test
    fun `app lock PIN is checked, saved, locks the next start and can be removed`() {
        val store = freshStore()
        val vm = signedInVm(server, store)
        // savePin returns an error string or null. Non-digits and a mismatched repeat are refused,
        // and the store is checked to hold no PIN afterwards.
        assertEquals(appString(171), vm.savePin("12a4", "12a4"))
        assertEquals(appString(170), vm.savePin("1234", "4321"))
        assertFalse(store.hasPin())
        assertNull(vm.savePin("1234", "1234"))
        // A saved PIN is visible both through the view model and in the store.
        assertTrue(vm.hasPin && store.hasPin())
        val next = AcademyViewModel(server.api(), store)
        assertEquals(AppPhase.LOCKED, next.phase)
        next.unlock("1234")
        assertEquals(AppPhase.MAIN, next.phase)
        vm.removePin()
        // removePin clears the PIN from both at once.
        assertFalse(vm.hasPin || store.hasPin())
    }
}
