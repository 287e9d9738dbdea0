/*
 * Wraps the Academy's JSON-over-HTTP interface. Each endpoint method builds a JSON body and hands
 * it with a parse lambda to call, which runs send on the IO dispatcher and turns the reply into an
 * ApiResult. send builds the request, adds the bearer token and any extra headers, and yields a
 * Raw, or null when no reply arrived. The parse functions map JSON fields onto data classes:
 * required keys throw, optional ones fall back to empty, zero or null, and a throw becomes an Err.
 * The token field is the one piece of mutable state shared between callers and requests.
 */
package net.alvorix.academyapp.data

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client of the Academy. The base address comes from the `academy.baseUrl` system property
 * or the `ACADEMY_BASE_URL` environment variable, else the real Academy. The session token, once
 * set, rides on every request as a bearer token.
 */
class AcademyApi(
    val baseUrl: String = (System.getProperty("academy.baseUrl") ?: System.getenv("ACADEMY_BASE_URL")
        ?: ACADEMY).trimEnd('/'),
    val catalogCache: CatalogCache? = CatalogCache(DesktopStore.configDir()),
) {
    /** One answer: status, parsed JSON body (null when not an object), ETag and the raw text. */
    class Raw(val status: Int, val json: JSONObject?, val etag: String?, val text: String)

    /**
     * Holds the address used when neither the system property nor the environment variable is set.
     */
    companion object {
        /** The real Academy (string 177), used when no address is set. */
        const val ACADEMY = "https://learn.bluecrest.example"
    }

    @Volatile
    var token: String? = null

    /**
     * One client serves every request. Its 10 s limit covers only opening the connection; send
     * adds a 20 s limit for each whole request.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** Null when no answer came at all. */
    fun getRaw(path: String, headers: Map<String, String>): Raw? = send("GET", path, null, headers)

    /**
     * The path is appended to baseUrl verbatim, so it must begin with "/" and callers must encode
     * any segments themselves with enc. Caller headers are added after Accept and Authorization,
     * alongside them rather than in their place. The call blocks, so getRaw, which calls it
     * directly, blocks its caller's thread.
     */
    private fun send(method: String, path: String, body: JSONObject?, headers: Map<String, String> = emptyMap()): Raw? {
        val req = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(20))
            .method(method, if (body == null) HttpRequest.BodyPublishers.noBody()
                else HttpRequest.BodyPublishers.ofString(body.toString()))
            .header("Accept", "application/json")
        // Content-Type is set only when there is a body, so bodiless calls such as logout send
        // none.
        if (body != null) req.header("Content-Type", "application/json")
        token?.let { req.header("Authorization", "Bearer $it") }
        headers.forEach { (k, v) -> req.header(k, v) }
        val resp = try {
            // A timeout throws an HttpTimeoutException, which is an IOException, so it ends here
            // as null, the same as a refused connection.
            http.send(req.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            return null
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException thrown while sending also counts as no answer.
            return null
        }
        val text = resp.body() ?: ""
        // Any body that is not a JSON object (an array, plain text or empty) leaves json null, but
        // the raw text is still kept.
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Takes only the first ETag value, or null when the header is absent.
        return Raw(resp.statusCode(), json, resp.headers().firstValue("ETag").orElse(null), text)
    }

    /**
     * A null from send becomes Err(0, null); status 0 is the only sign that no reply arrived, and
     * the view model checks for it.
     */
    private suspend fun <T> call(method: String, path: String, body: JSONObject? = null, parse: (JSONObject) -> T): ApiResult<T> =
        withContext(Dispatchers.IO) {
            val raw = send(method, path, body) ?: return@withContext ApiResult.Err(0, null)
            val json = raw.json
            if (raw.status in 200..299) {
                // On a 2xx reply, a missing or non-object body reaches parse as an empty object.
                // Unit parsers such as logout's still succeed, but a parser that needs keys
                // throws, giving an Err that carries a 2xx status and no message. For example,
                // me() answered with 204 and no body gives Err(204, null).
                runCatching { ApiResult.Ok(parse(json ?: JSONObject()), raw.status) }
                    .getOrElse { ApiResult.Err(raw.status, null, body = json) }
            } else {
                // The message is taken from "message", then "error", and blank values count as
                // absent: {"message":"","error":"locked"} gives "locked". The "reason" follows the
                // same blank rule, and the whole body is kept for callers that read extra fields.
                val message = json?.optString("message", "")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("error", "")?.takeIf { it.isNotBlank() }
                ApiResult.Err(raw.status, message, json?.optString("reason", "")?.takeIf { it.isNotBlank() }, json)
            }
        }

    /**
     * Form-encodes in UTF-8, so a "/" inside a slug or code is escaped and cannot add path
     * segments.
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    // ── Account ───────────────────────────────────────────────────────────

    /** Same answer whether or not the email already had an account. */
    suspend fun signup(name: String, email: String, password: String, code: String?): ApiResult<Unit> =
        call("POST", "/api/app/auth/signup", JSONObject().put("name", name).put("email", email)
            .put("password", password).put("code", code ?: "")) { }

    /** Token and its expiry in epoch seconds. */
    suspend fun login(email: String, password: String, deviceId: String): ApiResult<Pair<String, Long>> =
        call("POST", "/api/app/auth/login", JSONObject().put("email", email).put("password", password)
            .put("device_id", deviceId)) { it.getString("token") to it.getLong("expires_at") }

    /**
     * Ends the session whose token rides in the Authorization header; there is no body.
     */
    suspend fun logout(): ApiResult<Unit> = call("POST", "/api/app/auth/logout") { }

    suspend fun changePassword(current: String, new: String): ApiResult<Unit> =
        call("POST", "/api/app/account/password", JSONObject().put("current", current).put("new", new)) { }

    suspend fun applyCode(code: String): ApiResult<Unit> =
        call("POST", "/api/app/account/entitlement", JSONObject().put("code", code)) { }

    /**
     * The map goes out as a flat JSON object of strings; the reply is turned into a plain map and
     * read as the saved settings.
     */
    suspend fun saveProfile(payload: Map<String, String>): ApiResult<AccountSettings> =
        call("PUT", "/api/app/account/profile", JSONObject(payload)) { accountSettingsFromMap(it.toMap()) }

    suspend fun saveSocial(payload: Map<String, Boolean>): ApiResult<AccountSettings> =
        call("PUT", "/api/app/account/social", JSONObject(payload)) { accountSettingsFromMap(it.toMap()) }

    suspend fun saveNotifications(payload: Map<String, Boolean>): ApiResult<AccountSettings> =
        call("PUT", "/api/app/account/notifications", JSONObject(payload)) { accountSettingsFromMap(it.toMap()) }

    suspend fun me(): ApiResult<Me> = call("GET", "/api/app/me") { parseMe(it) }

    /**
     * All four counters are required, so a reply missing any one of them becomes an Err.
     */
    suspend fun streaks(): ApiResult<Streaks> = call("GET", "/api/app/streaks") {
        Streaks(it.getInt("current"), it.getInt("longest"), it.getInt("lessons_this_week"), it.getInt("weekly_goal"))
    }

    /**
     * Only the track slug is sent.
     */
    suspend fun enroll(track: String): ApiResult<Unit> =
        call("POST", "/api/app/enroll", JSONObject().put("track", track)) { }

    // ── Lessons ───────────────────────────────────────────────────────────

    suspend fun lesson(track: String, course: String, lesson: String): ApiResult<LessonPayload> =
        call("GET", "/api/app/lessons/${enc(track)}/${enc(course)}/${enc(lesson)}") { parseLesson(it) }

    /** [practice] is the practice question's index, or null for the lesson's check question. */
    suspend fun check(track: String, course: String, lesson: String, practice: Int?, choice: Int): ApiResult<CheckResult> =
        call("POST", "/api/app/lessons/${enc(track)}/${enc(course)}/${enc(lesson)}/check",
            JSONObject().put("practice", practice ?: JSONObject.NULL).put("choice", choice)) {
            // explain is null both when the key is absent and when it is JSON null.
            CheckResult(it.getBoolean("correct"), it.optStr("explain"))
        }

    // ── Exams and certificates ────────────────────────────────────────────

    suspend fun startPaper(track: String, kind: String, course: String?, mode: String?): ApiResult<Paper> =
        call("POST", "/api/app/papers", JSONObject().put("track", track).put("kind", kind)
            .put("course", course ?: JSONObject.NULL).put("mode", mode ?: JSONObject.NULL)) { parsePaper(it) }

    /**
     * The answers go out as a JSON array of ints in list order.
     */
    suspend fun submitPaper(paper: String, answers: List<Int>): ApiResult<ScoreResult> =
        call("POST", "/api/app/papers/${enc(paper)}/submit", JSONObject().put("answers", JSONArray(answers))) { parseScore(it) }

    /**
     * Both counts are required; the view model reads cooldown_seconds from here.
     */
    suspend fun examStatus(track: String): ApiResult<ExamStatus> =
        call("GET", "/api/app/exams/${enc(track)}/status") { ExamStatus(it.getInt("attempts"), it.getInt("cooldown_seconds")) }

    suspend fun claimCertificate(track: String, passToken: String): ApiResult<IssueResult> =
        call("POST", "/api/app/certificates", JSONObject().put("track", track).put("token", passToken)) {
            // code is required; url and status fall back to empty strings.
            IssueResult(it.getString("code"), it.optString("url", ""), it.optString("status", ""))
        }

    /**
     * The code travels in the query string, encoded, so spaces and symbols cannot break the
     * address. Only found is required.
     */
    suspend fun verify(code: String): ApiResult<VerifyResult> = call("GET", "/api/app/verify?code=${enc(code)}") {
        VerifyResult(
            found = it.getBoolean("found"), name = it.optStr("name"), track = it.optStr("track"),
            trackName = it.optStr("track_name"), certificate = it.optStr("certificate"),
            issued = it.optStr("issued"), status = it.optString("status", ""), valid = it.optBoolean("valid"),
        )
    }

    // ── Parsing ───────────────────────────────────────────────────────────

    fun parseCatalog(o: JSONObject): Catalog = Catalog(
        o.getJSONArray("tracks").objects().map { t ->
            Track(
                slug = t.getString("slug"), lang = t.optString("lang", ""), name = t.getString("name"),
                short = t.optString("short", ""), kicker = t.optString("kicker", ""), pitch = t.optString("pitch", ""),
                pitchLong = t.optString("pitch_long", ""), certName = t.optString("cert_name", ""),
                access = t.optString("access", ""),
                enrolled = if (t.has("enrolled") && !t.isNull("enrolled")) t.getBoolean("enrolled") else null,
                final = t.optJSONObject("final")?.let {
                    // bank_questions falls back to 0, but draw, minutes and pass_pct are required,
                    // so a final block without them fails the whole catalog. A track with no final
                    // block gets null. enrolled stays null, not false, when the key is absent or
                    // JSON null.
                    FinalInfo(it.optInt("bank_questions"), it.getInt("draw"), it.getInt("minutes"), it.getInt("pass_pct"))
                },
                courses = t.getJSONArray("courses").objects().map { parseCourse(it) },
            )
        },
        o.optBoolean("overlay", false),
    )

    /**
     * Missing numbers become 0, missing text becomes "", and a missing quiz or state becomes null.
     * Each lesson's done is null, rather than false, when the key is absent or JSON null, which
     * keeps unknown apart from not done.
     */
    private fun parseCourse(c: JSONObject) = Course(
        slug = c.getString("slug"), title = c.getString("title"), tagline = c.optString("tagline", ""),
        summary = c.optString("summary", ""), certLabel = c.optString("cert_label", ""),
        difficulty = c.optString("difficulty", ""), estMinutes = c.optInt("est_minutes"),
        elective = c.optBoolean("elective"), lessonCount = c.optInt("lesson_count"),
        quiz = c.optJSONObject("quiz")?.let { QuizInfo(it.getInt("draw"), it.getInt("pass_pct"), it.optInt("pool")) },
        state = c.optStr("state"),
        modules = c.getJSONArray("modules").objects().map { m ->
            Module(m.optString("title", ""), m.getJSONArray("lessons").objects().map { l ->
                LessonRef(l.getString("slug"), l.optString("id", ""), l.getString("title"), l.optInt("minutes"),
                    if (l.has("done") && !l.isNull("done")) l.getBoolean("done") else null)
            })
        },
    )

    /**
     * Only user is required. The enrolled and lessons arrays, the quizzes and tracks maps, certs
     * and cert_list all fall back to empty when absent, so a sparse reply still parses.
     */
    private fun parseMe(o: JSONObject): Me {
        val u = o.getJSONObject("user")
        return Me(
            user = UserInfo(
                displayName = u.optString("display_name", ""), certName = u.optString("cert_name", ""),
                email = u.optString("email", ""), promo = u.optBoolean("promo"), registry = u.optBoolean("registry"),
                leaderboard = u.optBoolean("leaderboard"), notifyCertAnniversary = u.optBoolean("notify_cert_anniversary"),
            ),
            enrolled = o.optJSONArray("enrolled").strings(),
            imported = o.optBoolean("imported"),
            lessons = o.optJSONArray("lessons").strings().toSet(),
            quizzes = o.optJSONObject("quizzes").entries { QuizBest(it.getInt("pct"), it.getBoolean("passed")) },
            tracks = o.optJSONObject("tracks").entries {
                // The percentages stay null when absent, so "never attempted" differs from 0%.
                TrackProgress(it.optBoolean("final_passed"), it.optIntOrNull("final_pct"), it.optIntOrNull("practice_pct"))
            },
            certs = o.optJSONObject("certs")?.toMap()?.mapValues { it.value.toString() } ?: emptyMap(),
            certList = (o.optJSONArray("cert_list")?.objects() ?: emptyList()).map {
                CertEntry(it.getString("code"), it.getString("track"), it.optString("issued", ""), it.optString("status", ""))
            },
        )
    }

    /**
     * The same shape serves a lesson's check question, its practice questions and every question
     * of a paper; both the question text and the choices are required.
     */
    private fun parseQ(o: JSONObject) = CheckQ(o.getString("q"), o.getJSONArray("choices").strings())

    /**
     * Each block is typed by its "t" key. An unrecognised kind becomes Unknown, carrying its type,
     * instead of failing the lesson. check is required, practice falls back to an empty list, and
     * prev and next are null when absent.
     */
    private fun parseLesson(o: JSONObject) = LessonPayload(
        id = o.getString("id"), track = o.getString("track"), lang = o.optString("lang", ""),
        courseSlug = o.getString("course_slug"), courseTitle = o.optString("course_title", ""),
        moduleTitle = o.optStr("module_title"), title = o.getString("title"), intro = o.optString("intro", ""),
        minutes = o.optInt("minutes"),
        blocks = o.getJSONArray("blocks").objects().map { b ->
            when (val type = b.optString("t", "")) {
                "p" -> Block.Paragraph(b.getString("x"))
                "h" -> Block.Heading(b.getString("x"))
                "ul" -> Block.BulletList(b.getJSONArray("items").strings())
                "steps" -> Block.Steps(b.getJSONArray("items").strings())
                "callout" -> Block.Callout(b.optString("kind", ""), b.getString("x"))
                "exercise" -> Block.Exercise(b.optString("x", ""), b.optJSONArray("items").strings())
                else -> Block.Unknown(type)
            }
        },
        check = parseQ(o.getJSONObject("check")),
        practice = (o.optJSONArray("practice")?.objects() ?: emptyList()).map { parseQ(it) },
        prev = o.optJSONObject("prev")?.let { LessonNav(it.getString("course"), it.getString("lesson")) },
        next = o.optJSONObject("next")?.let { LessonNav(it.getString("course"), it.getString("lesson")) },
        done = o.optBoolean("done"),
    )

    /**
     * Absent numbers become 0, so expiresAt is 0 when the reply gives no expiry.
     */
    private fun parsePaper(o: JSONObject) = Paper(
        paper = o.getString("paper"), code = o.optString("code", ""), kind = o.getString("kind"),
        track = o.optString("track", ""), course = o.optStr("course"), mode = o.optStr("mode"),
        attemptNo = o.optInt("attempt_no"), total = o.optInt("total"), limitSeconds = o.optInt("limit_seconds"),
        expiresAt = o.optLong("expires_at"), questions = o.getJSONArray("questions").objects().map { parseQ(it) },
    )

    /**
     * Every top-level key is optional, but each item in review, breakdown and missed has required
     * keys, so one malformed item fails the whole score.
     */
    private fun parseScore(o: JSONObject) = ScoreResult(
        scored = o.optBoolean("scored"), late = o.optBoolean("late"), message = o.optStr("message"),
        score = o.optInt("score"), total = o.optInt("total"), pct = o.optInt("pct"), passed = o.optBoolean("passed"),
        passPct = o.optInt("pass_pct"), flags = o.optJSONArray("flags").strings(), mode = o.optStr("mode"),
        kind = o.optStr("kind"), invalidated = o.optBoolean("invalidated"), autoNote = o.optStr("auto_note"),
        token = o.optStr("token"),
        review = (o.optJSONArray("review")?.objects() ?: emptyList()).map {
            ReviewItem(it.getBoolean("correct"), it.getInt("answer"), it.optStr("explain"))
        },
        breakdown = (o.optJSONArray("breakdown")?.objects() ?: emptyList()).map {
            DomainBreakdown(it.getString("domain"), it.optString("label", ""), it.getInt("correct"), it.getInt("total"), it.getInt("pct"))
        },
        missed = (o.optJSONArray("missed")?.objects() ?: emptyList()).map {
            MissedNote(it.getString("domain"), it.optString("label", ""), it.optString("note", ""))
        },
    )
}

/**
 * Throws when any element is not an object, so one bad element fails the parse and call turns it
 * into an Err.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
/**
 * Accepts a null receiver so optJSONArray results can be used directly; null gives an empty list.
 */
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
/**
 * Gives null for both an absent key and a JSON null.
 */
private fun JSONObject.optStr(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
/**
 * Gives null for both an absent key and a JSON null, so "not given" differs from 0.
 */
private fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null
/**
 * Keys become map keys; every value must be an object, and a null receiver gives an empty map.
 */
private fun <T> JSONObject?.entries(parse: (JSONObject) -> T): Map<String, T> =
    this?.keySet()?.associateWith { parse(getJSONObject(it)) } ?: emptyMap()
