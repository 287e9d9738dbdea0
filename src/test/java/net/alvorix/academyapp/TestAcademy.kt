package net.alvorix.academyapp

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.ApiResult
import net.alvorix.academyapp.data.CatalogCache
import net.alvorix.academyapp.data.DesktopStore
import net.alvorix.academyapp.ui.AcademyViewModel
import org.json.JSONArray
import org.json.JSONObject

/** The Academy's replacement from stubs/, started on a free loopback port. */
class StubServer(env: Map<String, String> = emptyMap()) : AutoCloseable {
    /**
     * Port 0 lets the server pick a free port. Errors are merged into stdout, so one reader drains
     * both.
     */
    private val process: Process = ProcessBuilder("python3", "stubs/academy_server.py", "--port", "0")
        .redirectErrorStream(true).apply { environment().putAll(env) }.start()
    /**
     * Written by the reader thread and read by test threads.
     */
    val lines = CopyOnWriteArrayList<String>()
    val baseUrl: String

    init {
        val reader = process.inputStream.bufferedReader()
        // The first line must carry the address. A null line means the process exited.
        val first = reader.readLine() ?: error("the stand-in did not start")
        baseUrl = first.substringAfter("listening on ").trim()
        // Keeps draining output so the process never blocks on a full pipe. As a daemon it never
        // keeps the JVM alive.
        Thread { reader.forEachLine { lines += it } }.apply { isDaemon = true }.start()
    }

    /** Opens the confirmation link the stand-in printed for [email]. */
    fun confirm(email: String) {
        // The space after the email keeps learner1 from matching learner10. The link is the last
        // word.
        val link = await { lines.lastOrNull { it.startsWith("CONFIRM $email ") } }.substringAfterLast(' ')
        val resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.ofString())
        check(resp.statusCode() == 200) { "confirm: ${resp.statusCode()}" }
    }

    /** A client of this server with a catalog cache of its own. */
    fun api() = AcademyApi(baseUrl, CatalogCache(Files.createTempDirectory("catalog").toFile()))

    /** A confirmed account: its email and password. */
    fun account(name: String = "Ada Learner"): Pair<String, String> {
        // The counter is shared by every server in the JVM, so each email is new.
        val email = "learner${counter.incrementAndGet()}@example.test"
        val password = "correct horse battery"
        check(runBlocking { api().signup(name, email, password, null) } is ApiResult.Ok)
        confirm(email)
        return email to password
    }

    override fun close() { process.destroy() }

    companion object {
        /**
         * Lives in the companion so separate servers never reuse an email.
         */
        private val counter = AtomicInteger()
        /** The course data the stand-in serves, to know right answers. */
        val courses: JSONObject by lazy { JSONObject(File("stubs/academy_courses.json").readText()) }
    }
}

/** The objects of a JSON array, in order. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** Waits up to 15 s for [value] to give non-null. */
fun <T : Any> await(what: String = "condition", value: () -> T?): T {
    // Polls every 20 ms and throws after 15 s.
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        value()?.let { return it }
        Thread.sleep(20)
    }
    error("timed out waiting for $what")
}

/**
 * Maps false to null so await keeps polling.
 */
fun awaitTrue(what: String = "condition", cond: () -> Boolean) { await(what) { if (cond()) true else null } }

/** The program's store, emptied of session and PIN (tests share its folder, set by the build). */
fun freshStore(): DesktopStore = DesktopStore().apply { clearSession(); clearPin() }

/** A view model signed in as a new account, as the program joins it: API client and DesktopStore. */
fun signedInVm(server: StubServer, store: DesktopStore = freshStore()): AcademyViewModel {
    val (email, password) = server.account()
    val vm = AcademyViewModel(server.api(), store)
    vm.signIn(email, password)
    // Waits for both the user and the catalog, since screens need both.
    await("main phase with data") { vm.me?.takeIf { vm.catalog != null } }
    return vm
}
