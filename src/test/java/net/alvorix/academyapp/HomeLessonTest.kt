/*
 * Tests home, enrolment, lesson locking and answering, the final cooldown read, and catalog
 * caching against a shared StubServer. relay starts a small HttpServer that forwards each request
 * to the server with its method, body and Authorization header, and can delay chosen paths. It is
 * used to bring an unreachable port back to life and to make one lesson reply late. settle and
 * answer wait for the condition or callback and then for an empty SwingUtilities.invokeAndWait, so
 * UI-thread work already queued has run before assertions read state. rightChoice looks answers up
 * in StubServer.courses.
 */
package net.alvorix.academyapp

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.ApiResult
import net.alvorix.academyapp.data.Block
import net.alvorix.academyapp.data.CatalogCache
import net.alvorix.academyapp.data.CatalogLoader
import net.alvorix.academyapp.data.CheckResult
import net.alvorix.academyapp.data.DesktopStore
import net.alvorix.academyapp.data.LessonNav
import net.alvorix.academyapp.data.LessonPayload
import net.alvorix.academyapp.data.Streaks
import net.alvorix.academyapp.ui.AcademyViewModel
import org.json.JSONArray
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class HomeLessonTest {
    companion object {
        lateinit var server: StubServer
        @BeforeAll @JvmStatic fun up() { server = StubServer() }
        @AfterAll @JvmStatic fun down() = server.close()

        /**
         * first throws when no element has the slug, failing the test at once.
         */
        private fun JSONArray.bySlug(slug: String) = objects().first { it.getString("slug") == slug }

        /** The right choice of a lesson's check question, or of its practice question [practice]. */
        fun rightChoice(course: String, lesson: String, practice: Int? = null, track: String = "foundations"): Int {
            // Lessons of every module in the course are flattened, and the one with the slug is
            // picked.
            val l = StubServer.courses.getJSONArray("tracks").bySlug(track).getJSONArray("courses").bySlug(course)
                .getJSONArray("modules").objects().flatMap { it.getJSONArray("lessons").objects() }
                .first { it.getString("slug") == lesson }
            // A practice index selects from the practice array; getJSONObject throws if that index
            // is out of range.
            return (if (practice == null) l.getJSONObject("check") else l.getJSONArray("practice").getJSONObject(practice)).getInt("answer")
        }

        /** Forwards [port] (0: any) to the stand-in, answering paths holding [slow] 400 ms late. */
        fun relay(port: Int = 0, slow: String = "\u0000"): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // Every exchange runs on its own daemon thread, so a delayed path does not hold back
            // other requests and leftover threads do not keep the JVM alive.
            executor = Executor { Thread(it).apply { isDaemon = true }.start() }
            createContext("/") { ex ->
                if (slow in ex.requestURI.path) Thread.sleep(400)
                // requestURI keeps both path and query, and the request body is read fully and
                // forwarded whatever the method.
                val req = HttpRequest.newBuilder(URI.create(server.baseUrl + ex.requestURI))
                    .method(ex.requestMethod, HttpRequest.BodyPublishers.ofByteArray(ex.requestBody.readBytes()))
                // Only the Authorization header is copied; no other request header reaches the
                // server.
                ex.requestHeaders.getFirst("Authorization")?.let { req.header("Authorization", it) }
                val body = HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofByteArray()).let {
                    // -1 tells HttpExchange there is no body; otherwise the exact length is sent
                    // before the bytes.
                    ex.sendResponseHeaders(it.statusCode(), if (it.body().isEmpty()) -1 else it.body().size.toLong()); it.body()
                }
                ex.responseBody.use { it.write(body) }
            }
            // The server is started before it is returned, so callers can use it at once.
            start()
        }
    }

    /**
     * catalog!! throws if the catalog has not loaded; course always looks in the foundations
     * track.
     */
    private fun AcademyViewModel.track(slug: String) = catalog!!.tracks.first { it.slug == slug }
    private fun AcademyViewModel.course(slug: String) = track("foundations").courses.first { it.slug == slug }

    /** Waits for [cond], then for the rest of the UI-thread work that set it. */
    private fun settle(what: String, cond: () -> Boolean) {
        awaitTrue(what, cond)
        // An empty invokeAndWait returns only after events queued before it have run. It must be
        // called from a thread other than the event thread.
        SwingUtilities.invokeAndWait {}
    }

    private fun enrolledVm(store: DesktopStore = freshStore()) = signedInVm(server, store).apply {
        enroll("foundations")
        // The catalog marks the track as enrolled, so the course states are already updated when
        // enrolledVm returns.
        settle("enrolled") { catalog?.tracks?.first { it.slug == "foundations" }?.enrolled == true }
    }

    private fun AcademyViewModel.open(course: String, lesson: String): LessonPayload {
        openLesson("foundations", course, lesson)
        // If lessonError is set, the lambda throws with its message instead of waiting out the
        // timeout.
        return await("lesson $lesson") { this.lesson ?: lessonError?.let { error(it) } }
    }

    /** Answers through the view model; returns once the callback and the UI work after it ran. */
    private fun AcademyViewModel.answer(index: Int?, choice: Int): CheckResult? {
        val got = CompletableFuture<CheckResult?>()
        submitCheck(index, choice) { got.complete(it) }
        // The extra invokeAndWait lets UI work queued after the callback finish before the result
        // is used.
        return got.get(15, TimeUnit.SECONDS).also { SwingUtilities.invokeAndWait {} }
    }

    @Test
    fun `home shows the name, the streaks and no tracks of mine, and Try again recovers a failed catalog`() {
        val store = freshStore()
        val vm = signedInVm(server, store)
        assertEquals("Ada Learner", vm.me!!.user.displayName)
        // A new account starts with zero streaks and lessons; the whole Streaks value is compared.
        assertEquals(Streaks(0, 0, 0, 5), await { vm.streaks })
        assertTrue(vm.catalog!!.tracks.isNotEmpty() && vm.catalog!!.tracks.none { it.enrolled == true })
        assertTrue(vm.me!!.enrolled.isEmpty())

        val offlineApi = AuthTest.unreachableApi()
        val offline = AcademyViewModel(offlineApi, store)
        awaitTrue("catalog failed") { offline.catalogFailed }
        assertNull(offline.catalog)
        // When the catalog fails, only catalogFailed is set; homeError stays null.
        assertNull(offline.homeError, "the failed catalog shows its own error, not a second one")
        // The relay binds the port the unreachable API points at, so that same API object now
        // reaches the server.
        val relay = relay(URI(offlineApi.baseUrl).port)
        try {
            offline.refreshAll()
            settle("catalog back") { !offline.catalogFailed && offline.catalog != null }
            // One refreshAll restores both the catalog and the profile.
            assertEquals("Ada Learner", offline.me?.user?.displayName)
        } finally {
            relay.stop(0)
        }
    }

    @Test
    fun `enrolling opens the first core course only, and a paid track is refused with the Academy's message`() {
        val vm = enrolledVm()
        assertEquals("open", vm.course("phishing-basics").state)
        // Enrolling opens only the first core course; the next stays locked.
        assertEquals("locked", vm.course("passwords").state)
        assertEquals(listOf("foundations"), vm.me!!.enrolled)

        vm.enroll("pro-ops")
        // The paid track is refused with the server's message and stays not enrolled.
        assertEquals("This track needs an entitlement.", await { vm.homeError })
        assertEquals(false, vm.track("pro-ops").enrolled)
    }

    @Test
    fun `a course's lessons stay locked until the core course before it is complete`() {
        val vm = enrolledVm()
        vm.open("phishing-basics", "what-is-phishing")
        assertEquals(true, vm.answer(null, rightChoice("phishing-basics", "what-is-phishing"))?.correct)
        vm.openLesson("foundations", "passwords", "mfa")
        // Passing one lesson is not enough: the next course stays locked until every core lesson
        // before it is passed.
        assertEquals("This lesson is locked.", await { vm.lessonError })
        assertNull(vm.lesson)

        vm.open("phishing-basics", "checking-links")
        assertEquals(true, vm.answer(null, rightChoice("phishing-basics", "checking-links"))?.correct)
        awaitTrue("next course open") { vm.course("passwords").state == "open" }
        assertEquals("complete", vm.course("phishing-basics").state)
        // The mfa lesson loads with a Block.Unknown("video") among its blocks rather than failing.
        assertTrue(Block.Unknown("video") in vm.open("passwords", "mfa").blocks)
    }

    @Test
    fun `the road reads each track's final cooldown from the Academy`() {
        val (email, password) = server.account()
        val direct = server.api()
        // The Ok value is a pair of token and expiry, saved later into a store for the view model.
        val (token, expires) = (runBlocking { direct.login(email, password, "road") } as ApiResult.Ok).value
        direct.token = token
        runBlocking { // a failed final starts the cooldown of expert-es
            direct.enroll("expert-es")
            // One check is answered before the final is started on expert-es.
            direct.check("expert-es", "respuesta-incidentes", "primera-hora", null,
                rightChoice("respuesta-incidentes", "primera-hora", track = "expert-es"))
            val paper = (direct.startPaper("expert-es", "final", null, "exam") as ApiResult.Ok).value
            // -1 for every question matches no choice, so the final fails and its cooldown starts.
            direct.submitPaper(paper.paper, List(paper.total) { -1 })
        }
        val vm = AcademyViewModel(server.api(), freshStore().apply { saveSession(token, expires) })
        vm.refreshCooldown("expert-es")
        // The cooldown is read per track: expert-es reports a positive value and foundations
        // reports 0.
        awaitTrue("cooling down") { vm.cooldownSeconds in 1..600 }
        vm.refreshCooldown("foundations")
        awaitTrue("no cooldown") { vm.cooldownSeconds == 0 }
    }

    @Test
    fun `the catalog is kept with its ETag, revalidated with 304, served offline, and dropped once the body no longer matches`() {
        val dir = Files.createTempDirectory("catalog").toFile()
        val body = File(dir, "catalog.json")
        val etag = File(dir, "catalog.etag")
        val api = AcademyApi(server.baseUrl, CatalogCache(dir))
        val first = runBlocking { CatalogLoader(api).anonymousCatalog() } as ApiResult.Ok
        // The first load comes with status 200 and writes both the body and the ETag file.
        assertEquals(200, first.status)
        assertTrue(body.exists() && etag.exists())
        // A second load gets 304 with the same value, so the saved ETag was sent and the cached
        // body reused.
        assertEquals(ApiResult.Ok(first.value, 304), runBlocking { CatalogLoader(api).anonymousCatalog() })
        val offline = AcademyApi(AuthTest.unreachableApi().baseUrl, CatalogCache(dir))
        // With no server, the cached value is returned with status 0.
        assertEquals(ApiResult.Ok(first.value, 0), runBlocking { CatalogLoader(offline).anonymousCatalog() })

        body.appendText(" ")
        // After a trailing space is added to the body, the load ends with status 200 rather than
        // 304, so the altered copy was not revalidated.
        assertEquals(ApiResult.Ok(first.value, 200), runBlocking { CatalogLoader(api).anonymousCatalog() })
        body.appendText(" ")
        // Loading an altered body gives null and deletes both the body and the ETag file.
        assertNull(CatalogCache(dir).load())
        assertFalse(body.exists() || etag.exists())
    }

    @Test
    fun `a lesson shows its blocks and links, a wrong check leaves it open, the right one completes it and counts for the streak`() {
        val vm = enrolledVm()
        val l = vm.open("phishing-basics", "what-is-phishing")
        assertEquals("Phishing Basics", l.courseTitle)
        assertEquals(5, l.minutes)
        assertEquals(listOf(Block.Paragraph::class, Block.Heading::class, Block.BulletList::class, Block.Callout::class),
            l.blocks.map { it::class })
        assertEquals(Block.Heading("Common signs"), l.blocks[1])
        assertNull(l.prev)
        // The first lesson has no prev, and next points to the following lesson in the course.
        assertEquals(LessonNav("phishing-basics", "checking-links"), l.next)

        val right = rightChoice("phishing-basics", "what-is-phishing")
        // Shifting the right index by one, with wraparound, gives a wrong choice.
        val wrong = vm.answer(null, (right + 1) % l.check.choices.size)!!
        assertFalse(wrong.correct)
        assertFalse(wrong.explain.isNullOrBlank())
        // A wrong answer brings an explanation and leaves the lesson not done.
        assertFalse(vm.lesson!!.done)

        assertTrue(vm.answer(null, right)!!.correct)
        assertTrue(vm.lesson!!.done)
        settle("catalog refreshed") {
            // The catalog is refreshed after the right answer, so the lesson shows as done there
            // too.
            vm.course("phishing-basics").modules.flatMap { it.lessons }.first { it.slug == "what-is-phishing" }.done == true
        }
        assertEquals(1, vm.streaks!!.lessonsThisWeek)
        // One completed lesson counts once for the week and gives a current streak of 1.
        assertEquals(1, vm.streaks!!.current)
    }

    @Test
    fun `a practice question answers at once and does not complete the lesson`() {
        val vm = enrolledVm()
        val l = vm.open("phishing-basics", "what-is-phishing")
        val right = rightChoice("phishing-basics", "what-is-phishing", practice = 0)
        // Practice index 0 is answered wrong, then right; each reply comes back at once through
        // the callback.
        val replies = listOf(vm.answer(0, (right + 1) % l.practice[0].choices.size)!!, vm.answer(0, right)!!)
        assertEquals(listOf(false, true), replies.map { it.correct })
        assertTrue(replies.none { it.explain.isNullOrBlank() })
        // Even a right practice answer leaves the lesson not done.
        assertFalse(vm.lesson!!.done)
    }

    @Test
    fun `next opens the following lesson over one left behind, and an unreachable Academy fails the lesson and the check`() {
        val store = freshStore()
        enrolledVm(store)
        // Any path containing checking-links is answered 400 ms late by the relay.
        val relay = relay(slow = "checking-links")
        try {
            // The view model reaches the server only through the relay, without a cache, and uses
            // the session enrolledVm left in the store.
            val vm = AcademyViewModel(AcademyApi("http://127.0.0.1:${relay.address.port}", null), store)
            val next = vm.open("phishing-basics", "what-is-phishing").next!!
            vm.openLesson("foundations", "phishing-basics", "what-is-phishing") // left before it arrives
            vm.openLesson("foundations", next.course, next.lesson)
            val second = await("next lesson") { vm.lesson }
            // The quick reply for the earlier lesson arrives first, yet the awaited lesson is the
            // slow next one, so a reply to a replaced request is not shown.
            assertEquals("foundations/${next.course}/${next.lesson}", second.id)
            assertEquals(LessonNav("phishing-basics", "what-is-phishing"), second.prev)
            // The second lesson holds Steps and Exercise blocks.
            assertTrue(second.blocks.any { it is Block.Steps } && second.blocks.any { it is Block.Exercise })
        } finally {
            relay.stop(0)
        }

        val offline = AcademyViewModel(AuthTest.unreachableApi(), freshStore())
        offline.openLesson("foundations", "phishing-basics", "what-is-phishing")
        settle("lesson failed") { offline.lessonError != null }
        assertEquals(AcademyViewModel.NETWORK_ERROR, offline.lessonError)
        // A failed load sets NETWORK_ERROR and turns lessonLoading back off.
        assertFalse(offline.lessonLoading)
        // With no lesson loaded, answer gets null from the callback instead of a result.
        assertNull(offline.answer(null, 1))
    }
}
