/*
 * Holds all window state as Compose mutableStateOf properties with private setters, and drives
 * AcademyApi and AppStore to change them. Public methods first set flags synchronously, then
 * launch a coroutine on the Main dispatcher; the API switches to IO internally, so every state
 * write after a call happens on the UI thread. init leaves phase as AUTH, LOCKED or MAIN, based on
 * the stored session and PIN. Sign-in and unlock reach MAIN through enterMain, while endSession
 * clears data and returns to AUTH; sign-out, expiry checks and any 401 seen by problem all lead
 * there. close cancels every pending call.
 */
package net.alvorix.academyapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.AccountSettings
import net.alvorix.academyapp.data.ApiResult
import net.alvorix.academyapp.data.AppStore
import net.alvorix.academyapp.data.Catalog
import net.alvorix.academyapp.data.CatalogLoader
import net.alvorix.academyapp.data.CheckResult
import net.alvorix.academyapp.data.IssueResult
import net.alvorix.academyapp.data.LessonPayload
import net.alvorix.academyapp.data.Me
import net.alvorix.academyapp.data.Paper
import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.data.Streaks
import net.alvorix.academyapp.data.VerifyResult
import net.alvorix.academyapp.data.certCodeWellFormed
import net.alvorix.academyapp.data.notificationsPayload
import net.alvorix.academyapp.data.profileInputProblem
import net.alvorix.academyapp.data.profilePayload
import net.alvorix.academyapp.data.sessionExpired
import net.alvorix.academyapp.data.signupPasswordProblem
import net.alvorix.academyapp.data.socialPayload
import net.alvorix.academyapp.data.withSettings

/**
 * The state of the window and everything it asks of the Academy. Academy calls run off the UI
 * thread inside [api]; results land back on the UI thread as Compose state. Errors that the
 * screens show as the network message are [NETWORK_ERROR]; others are the Academy's own text.
 */
class AcademyViewModel(private val api: AcademyApi, private val store: AppStore) {
    /**
     * Why the sign-in screen is showing; it is cleared on a successful sign-in.
     */
    enum class AuthNotice { SESSION_EXPIRED, SIGNED_OUT }

    /**
     * SupervisorJob keeps one failed call from cancelling the others; Main keeps state writes on
     * the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Shares the same api, and so the same token.
     */
    private val catalogLoader = CatalogLoader(api)

    /**
     * Starts at BOOT only until init picks a real phase.
     */
    var phase by mutableStateOf(AppPhase.BOOT); private set
    var authNotice by mutableStateOf<AuthNotice?>(null); private set
    var authError by mutableStateOf<String?>(null); private set
    /**
     * Set true by a wrong or missing PIN; the window then stays locked.
     */
    var lockFailed by mutableStateOf(false); private set
    /**
     * Mirrors store.hasPin(); it is updated by savePin and removePin.
     */
    var hasPin by mutableStateOf(false); private set
    /**
     * Shared by sign-in, sign-up, exams, certificates and verification; each of them clears it
     * when its own call finishes.
     */
    var busy by mutableStateOf(false); private set

    var me by mutableStateOf<Me?>(null); private set
    var streaks by mutableStateOf<Streaks?>(null); private set
    var catalog by mutableStateOf<Catalog?>(null); private set
    var catalogFailed by mutableStateOf(false); private set
    /**
     * Text of a failed me or enroll call shown on the home screen.
     */
    var homeError by mutableStateOf<String?>(null); private set

    var lesson by mutableStateOf<LessonPayload?>(null); private set
    var lessonLoading by mutableStateOf(false); private set
    var lessonError by mutableStateOf<String?>(null); private set
    /**
     * Identifies the lesson asked for most recently. Replies for any other key are dropped, and
     * check answers go to this key.
     */
    private var lessonKey: Triple<String, String, String>? = null

    var paper by mutableStateOf<Paper?>(null); private set
    /**
     * Wall-clock time when the current paper arrived.
     */
    var paperStartedAtMs by mutableStateOf(0L); private set
    var scoreResult by mutableStateOf<ScoreResult?>(null); private set
    var examError by mutableStateOf<String?>(null); private set
    /**
     * Taken from the exam status, or from the body of a refused start; 0 means no cooldown is
     * known.
     */
    var cooldownSeconds by mutableStateOf(0); private set
    /**
     * The submitted paper and its answers are kept so the review can show the questions after
     * paper has been cleared.
     */
    var reviewPaper by mutableStateOf<Paper?>(null); private set
    var reviewAnswers by mutableStateOf<List<Int>>(emptyList()); private set
    var issueResult by mutableStateOf<IssueResult?>(null); private set
    var issueError by mutableStateOf<String?>(null); private set
    /**
     * Track of the last started exam, used after submitting to refresh its cooldown.
     */
    private var examTrack: String? = null

    var verifyResult by mutableStateOf<VerifyResult?>(null); private set
    var settingsBusy by mutableStateOf(false); private set

    /**
     * hasPin is read first so the LOCKED branch can see it. A stored token that has expired is
     * cleared with a notice rather than tried. The token is set on api before enterMain so the
     * first refresh carries it.
     */
    init {
        hasPin = store.hasPin()
        val token = store.sessionToken()
        when {
            token == null -> phase = AppPhase.AUTH
            sessionExpired(store.sessionExpiresAt(), nowSec()) -> endSession(AuthNotice.SESSION_EXPIRED)
            else -> {
                api.token = token
                if (hasPin) phase = AppPhase.LOCKED else enterMain()
            }
        }
    }

    /**
     * Epoch seconds, the same unit as the stored expiry that login returns.
     */
    private fun nowSec() = System.currentTimeMillis() / 1000

    /**
     * Every coroutine goes into scope, so close cancels them all.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)

    /** The text of a failed call; a refused session sends the user back to sign in. */
    private fun problem(e: ApiResult.Err): String {
        // A 401 ends the session only while a token is set, so a 401 from login itself stays an
        // ordinary sign-in error. endSession clears the token, so further 401s do not end it
        // again.
        if (e.status == 401 && api.token != null) endSession(AuthNotice.SESSION_EXPIRED)
        // Err(0, …) gives the NETWORK_ERROR marker, Err(403, "Locked") gives "Locked", and
        // Err(500, null) gives the network text.
        return if (e.status == 0) NETWORK_ERROR else e.serverMessage ?: appString(R.string.error_network)
    }

    /**
     * Same as problem, but the marker is replaced by the network text for places that show the
     * result directly.
     */
    private fun shown(e: ApiResult.Err) = problem(e).let { if (it == NETWORK_ERROR) appString(R.string.error_network) else it }

    /**
     * The phase changes first, then data loads in the background.
     */
    private fun enterMain() {
        phase = AppPhase.MAIN
        refreshAll()
    }

    /**
     * The stored session and the API token are cleared first, so no later request carries the old
     * token; cached data and any exam or issue state are reset too.
     */
    private fun endSession(notice: AuthNotice) {
        store.clearSession()
        api.token = null
        me = null; streaks = null; catalog = null; lesson = null
        clearExam(); clearIssue()
        authNotice = notice
        phase = AppPhase.AUTH
    }

    // ── Sign-in, account creation, sign-out, lock ─────────────────────────

    fun signIn(email: String, password: String) {
        authError = null; busy = true
        launch {
            // The email is trimmed but the password is sent exactly as typed.
            when (val r = api.login(email.trim(), password, store.deviceId())) {
                is ApiResult.Ok -> {
                    // The session is saved before entering the main phase, so a restart finds it.
                    store.saveSession(r.value.first, r.value.second)
                    api.token = r.value.first
                    authNotice = null
                    enterMain()
                }
                is ApiResult.Err -> authError = problem(r)
            }
            // Cleared after either branch.
            busy = false
        }
    }

    fun signUp(name: String, email: String, password: String, code: String) {
        // Checks run locally, before any request, and the first failure wins. A blank name or
        // email, or an empty password, is caught first, then the password length. A password of
        // only spaces therefore passes the empty check.
        authError = when {
            name.isBlank() || email.isBlank() || password.isEmpty() -> appString(28)
            signupPasswordProblem(password) == "short" -> appString(25)
            signupPasswordProblem(password) == "long" -> appString(26)
            else -> null
        }
        if (authError != null) return
        busy = true
        launch {
            // A blank code becomes null, which signup sends as an empty string.
            when (val r = api.signup(name.trim(), email.trim(), password, code.trim().ifEmpty { null })) {
                is ApiResult.Ok -> phase = AppPhase.PENDING_CONFIRM
                is ApiResult.Err -> authError = problem(r)
            }
            busy = false
        }
    }

    /**
     * Returns from the confirmation screen and drops any old error.
     */
    fun backToSignIn() {
        authError = null
        phase = AppPhase.AUTH
    }

    fun clearAuthError() { authError = null }

    /** Ends this device's session only; the others stay. */
    fun signOut() {
        // logout runs while the token is still set. The local session ends whatever the result, so
        // signing out works offline too.
        launch {
            api.logout()
            endSession(AuthNotice.SIGNED_OUT)
        }
    }

    fun unlock(pin: String) {
        // Re-reads the store, so if the PIN was removed meanwhile, unlocking fails instead of
        // passing.
        lockFailed = !(store.hasPin() && store.checkPin(pin))
        if (!lockFailed) enterMain()
    }

    /** A session that ran out while the window was open ends here. */
    fun checkSession() {
        // Only MAIN and LOCKED hold a session; other phases are left alone.
        if ((phase == AppPhase.MAIN || phase == AppPhase.LOCKED) && sessionExpired(store.sessionExpiresAt(), nowSec())) {
            endSession(AuthNotice.SESSION_EXPIRED)
        }
    }

    // ── Home, tracks and the road ─────────────────────────────────────────

    fun refreshAll() {
        // The three calls run one after another in one coroutine, so their results land together.
        // Each value is replaced only on success, so a failed refresh keeps the previous data.
        launch {
            val c = catalogLoader.anonymousCatalog()
            val m = api.me()
            val s = api.streaks()
            if (c is ApiResult.Ok) catalog = c.value
            catalogFailed = c is ApiResult.Err
            if (m is ApiResult.Ok) me = m.value
            if (s is ApiResult.Ok) streaks = s.value
            // Can end the session if me answers 401.
            val meProblem = (m as? ApiResult.Err)?.let { problem(it) }
            // A failed catalog shows its own error, so the same failure is not shown twice.
            homeError = if (c is ApiResult.Ok) meProblem else null
        }
    }

    /**
     * A successful enrollment reloads everything so the tracks show the new state.
     */
    fun enroll(track: String) {
        launch {
            when (val r = api.enroll(track)) {
                is ApiResult.Ok -> refreshAll()
                is ApiResult.Err -> homeError = problem(r)
            }
        }
    }

    fun refreshCooldown(track: String) {
        // Failures are ignored and the previous cooldown is kept.
        launch { (api.examStatus(track) as? ApiResult.Ok)?.let { cooldownSeconds = it.value.cooldownSeconds } }
    }

    // ── Lessons ───────────────────────────────────────────────────────────

    fun openLesson(track: String, course: String, lesson: String) {
        // The old lesson is cleared before the request, so the screen shows loading instead of
        // stale content.
        val key = Triple(track, course, lesson)
        lessonKey = key
        this.lesson = null; lessonError = null; lessonLoading = true
        launch {
            val r = api.lesson(track, course, lesson)
            // If lesson A is opened, then lesson B before A's reply arrives, A's reply is dropped
            // here.
            if (lessonKey != key) return@launch
            when (r) {
                is ApiResult.Ok -> this@AcademyViewModel.lesson = r.value
                is ApiResult.Err -> lessonError = problem(r)
            }
            // Reached only for the current key; a stale reply leaves loading to the newer request.
            lessonLoading = false
        }
    }

    /** [index] is a practice question's, or null for the check question; null result = failed request. */
    fun submitCheck(index: Int?, choice: Int, onResult: (CheckResult?) -> Unit) {
        // With no lesson opened, nothing is sent and onResult is never called. On an Err, problem
        // still runs for its 401 handling, but its text is dropped and onResult gets null.
        val key = lessonKey ?: return
        launch {
            when (val r = api.check(key.first, key.second, key.third, index, choice)) {
                is ApiResult.Ok -> {
                    // The caller hears the result before any state changes.
                    onResult(r.value)
                    val l = lesson
                    // Only a correct answer to the check question (index null) marks a lesson
                    // done; practice answers never do.
                    if (index == null && r.value.correct) {
                        // Marks the lesson done only if it is still the one shown; the refresh
                        // runs either way.
                        if (l != null && lessonKey == key) lesson = l.copy(done = true)
                        refreshAll()
                    }
                }
                is ApiResult.Err -> { problem(r); onResult(null) }
            }
        }
    }

    // ── Exams and certificates ────────────────────────────────────────────

    fun startExam(track: String, kind: String, course: String?, mode: String?) {
        // Clears any earlier result, certificate and cooldown before the new attempt.
        examError = null; issueResult = null; issueError = null; cooldownSeconds = 0; busy = true
        examTrack = track
        launch {
            when (val r = api.startPaper(track, kind, course, mode)) {
                is ApiResult.Ok -> {
                    // The start time is set before paper, so the screen never sees the paper
                    // without it.
                    paperStartedAtMs = System.currentTimeMillis()
                    paper = r.value
                }
                is ApiResult.Err -> {
                    examError = problem(r)
                    // A refused start may carry a cooldown in its body; only a positive value is
                    // used, so {"cooldown_seconds":300} gives 300.
                    r.body?.optInt("cooldown_seconds", 0)?.takeIf { it > 0 }?.let { cooldownSeconds = it }
                }
            }
            busy = false
        }
    }

    fun submitExam(answers: List<Int>) {
        // Without a current paper, nothing is sent.
        val p = paper ?: return
        examError = null; busy = true
        launch {
            when (val r = api.submitPaper(p.paper, answers)) {
                is ApiResult.Ok -> {
                    reviewPaper = p
                    reviewAnswers = answers
                    scoreResult = r.value
                    // Cleared only on success; after an Err the paper stays, so submitting can be
                    // tried again.
                    paper = null
                    refreshAll()
                    // Uses the track of the last startExam.
                    examTrack?.let { refreshCooldown(it) }
                }
                is ApiResult.Err -> examError = problem(r)
            }
            busy = false
        }
    }

    /**
     * Leaves cooldownSeconds and examTrack as they are.
     */
    fun clearExam() {
        paper = null; scoreResult = null; examError = null
        reviewPaper = null; reviewAnswers = emptyList()
    }

    fun clearIssue() {
        issueResult = null; issueError = null
    }

    /**
     * Errors go through shown, so the network marker never reaches this screen.
     */
    fun issueCertificate(track: String, passToken: String) {
        issueError = null; busy = true
        launch {
            when (val r = api.claimCertificate(track, passToken)) {
                is ApiResult.Ok -> { issueResult = r.value; refreshAll() }
                is ApiResult.Err -> issueError = shown(r)
            }
            busy = false
        }
    }

    /** Where an issued certificate's page lives: the certificate site, or the Academy's address where one is set. */
    fun certificateAddress(path: String) = (if (api.baseUrl == AcademyApi.ACADEMY) "https://courses.example" else api.baseUrl) + path

    /** A malformed code is answered here; a well-formed one is looked up. */
    fun verify(code: String) {
        // A malformed code gets a local answer with no request and leaves busy untouched.
        if (!certCodeWellFormed(code)) {
            verifyResult = VerifyResult(found = false, status = "malformed", valid = false)
            return
        }
        // The previous result is cleared so the screen shows the lookup in progress.
        verifyResult = null; busy = true
        launch {
            verifyResult = when (val r = api.verify(code.trim())) {
                is ApiResult.Ok -> r.value
                is ApiResult.Err -> VerifyResult(
                    found = false, status = "error", valid = false,
                    lookupError = if (r.status == 429) RATE_LIMITED else problem(r),
                )
            }
            busy = false
        }
    }

    // ── Settings ──────────────────────────────────────────────────────────

    private fun saveSettings(call: suspend () -> ApiResult<AccountSettings>, done: (String?) -> Unit) {
        // On success, the returned settings are merged into me's user; if me is still null, it
        // stays null. done always runs on the UI thread.
        settingsBusy = true
        launch {
            when (val r = call()) {
                is ApiResult.Ok -> {
                    me = me?.let { it.copy(user = it.user.withSettings(r.value)) }
                    done(null)
                }
                is ApiResult.Err -> done(shown(r))
            }
            settingsBusy = false
        }
    }

    /** [done] gets null when saved, else the text to show. */
    fun saveProfile(displayName: String, certName: String, done: (String?) -> Unit) {
        // Input is checked locally; a problem is reported through done and no request is sent.
        if (profileInputProblem(displayName, certName) != null) return done(appString(133))
        saveSettings({ api.saveProfile(profilePayload(displayName, certName)) }, done)
    }

    fun saveSocial(registry: Boolean, leaderboard: Boolean, done: (String?) -> Unit) =
        saveSettings({ api.saveSocial(socialPayload(registry, leaderboard)) }, done)

    fun saveNotifications(certAnniversary: Boolean, done: (String?) -> Unit) =
        saveSettings({ api.saveNotifications(notificationsPayload(certAnniversary)) }, done)

    /** [done] gets whether the password changed and the text to show. */
    fun changePassword(current: String, new: String, done: (Boolean, String) -> Unit) {
        // Uses the same length rules as sign-up. Empty fields are checked first, and every failure
        // reaches done without a request.
        val problem = signupPasswordProblem(new)
        when {
            current.isEmpty() || new.isEmpty() -> return done(false, appString(150))
            problem == "short" -> return done(false, appString(25))
            problem == "long" -> return done(false, appString(26))
        }
        settingsBusy = true
        launch {
            when (val r = api.changePassword(current, new)) {
                is ApiResult.Ok -> done(true, appString(151))
                is ApiResult.Err -> done(false, if (problem(r) == NETWORK_ERROR) appString(R.string.error_network) else appString(152))
            }
            settingsBusy = false
        }
    }

    /** The entitlement code goes to the Academy, which alone decides. */
    fun applyCode(code: String, done: (Boolean, String) -> Unit) {
        // A blank code returns without calling done.
        if (code.isBlank()) return
        settingsBusy = true
        launch {
            when (val r = api.applyCode(code.trim())) {
                is ApiResult.Ok -> { done(true, appString(158)); refreshAll() }
                is ApiResult.Err -> done(false, if (problem(r) == NETWORK_ERROR) appString(R.string.error_network) else appString(159))
            }
            settingsBusy = false
        }
    }

    /** Null when the PIN was saved, else the text to show. */
    fun savePin(pin: String, repeat: String): String? = when {
        // The format is checked before the match, so "12a4" is refused for its format even when
        // the repeat equals it.
        !PIN_RE.matches(pin) -> appString(171)
        pin != repeat -> appString(170)
        else -> {
            // The store is written before hasPin is set.
            store.setPin(pin)
            hasPin = true
            null
        }
    }

    /**
     * The PIN is dropped from the store and the flag cleared.
     */
    fun removePin() {
        store.clearPin()
        hasPin = false
    }

    /**
     * A cancelled scope cannot start new calls, so the view model is unusable afterwards.
     */
    fun close() = scope.cancel()

    companion object {
        // Marker returned by problem for status 0 and compared by equality; it is not a text to
        // show.
        const val NETWORK_ERROR = "NETWORK_ERROR"
        // Marker put in lookupError when verification answers 429.
        const val RATE_LIMITED = "rate_limited"
        // Four to six digits and nothing else: "1234" passes, while "123" and "1234567" fail.
        private val PIN_RE = Regex("^[0-9]{4,6}$")
    }
}
