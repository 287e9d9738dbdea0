# Stand-in for the Academy server: a small working replacement, on this machine only, written from what the desktop client calls. Not the real Academy.
#
# Python 3.11 standard library only. State lives in memory and is lost on exit. Course data comes
# from academy_courses.json next to this file. Start: python3 stubs/academy_server.py [--port N]
import argparse, datetime, hashlib, html, json, os, random, re, secrets, threading, time
from collections import deque
from types import SimpleNamespace
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SESSION_SECONDS = 7 * 24 * 3600
LATE_GRACE = 30
PRACTICE_TRACKS = ("expert", "expert-es")
COOLDOWN = int(os.environ.get("ACADEMY_STUB_COOLDOWN_SECONDS", "600"))
VERIFY_LIMIT = int(os.environ.get("ACADEMY_STUB_VERIFY_LIMIT", "10"))
FINAL_SECONDS = int(os.environ.get("ACADEMY_STUB_FINAL_SECONDS", "0"))  # 0: each final's own minutes
CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"  # short human codes: no 0/O, 1/I


def log(*parts): print(*parts, flush=True)


class ApiError(Exception):
    def __init__(self, status, message, reason, **extra):
        super().__init__(message)
        self.status, self.body = status, {"error": message, "reason": reason, **extra}


def not_found(what="Not found."): return ApiError(404, what, "not_found")
def dumps(obj): return json.dumps(obj, sort_keys=True, ensure_ascii=False).encode("utf-8")
def today_utc(): return datetime.datetime.now(datetime.timezone.utc).date()
def norm_code(raw): return re.sub(r"[^A-Z0-9]", "", (raw or "").upper())  # certificate codes compare so
def pct_of(score, total): return (200 * score + total) // (2 * total) if total else 0  # rounded half up
def lesson_id(track, course, lesson): return f"{track['slug']}/{course['slug']}/{lesson['slug']}"


# ── Course data ───────────────────────────────────────────────────────────

class Courses:
    """The course data file, indexed: tracks by slug, each track's lessons in order."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            self.tracks = json.load(f)["tracks"]
        self.by_slug = {t["slug"]: t for t in self.tracks}
        self.order = {}    # track slug -> [(course, module, lesson)] in track order
        self.lessons = {}  # (track, course, lesson) -> (course, module, lesson)
        for t in self.tracks:
            t["_courses"] = {c["slug"]: c for c in t["courses"]}
            seq = []
            for c in t["courses"]:
                c["_lessons"] = [l for m in c["modules"] for l in m["lessons"]]
                for m in c["modules"]:
                    for l in m["lessons"]:
                        seq.append((c, m, l))
                        self.lessons[(t["slug"], c["slug"], l["slug"])] = (c, m, l)
                        for q in [l["check"], *l.get("practice", [])]:
                            assert 0 <= q["answer"] < len(q["choices"]), l["slug"]
            self.order[t["slug"]] = seq

    def track(self, slug):
        t = self.by_slug.get(slug) if isinstance(slug, str) else None
        if t is None:
            raise not_found("No such track.")
        return t

    @staticmethod
    def core(track): return [c for c in track["courses"] if not c.get("elective")]

    def final_bank(self, track):
        return [dict(q, domain=c["slug"], label=c["title"])
                for c in self.core(track) if c.get("quiz") for q in c["quiz"]["pool"]]


# ── State ─────────────────────────────────────────────────────────────────

class Academy:
    """All server state, in memory. Every public method runs under the one lock."""

    def __init__(self, courses, port):
        self.c, self.port = courses, port
        self.lock = threading.RLock()
        self.users = {}          # lowercase email -> user dict
        self.confirm = {}        # confirm token -> email
        self.sessions = {}       # token -> {"email", "expires", "device"}
        self.papers = {}         # paper id -> paper dict
        self.live = {}           # (email, kind, track, course, mode) -> newest paper id
        self.pass_tokens = {}    # token -> {"email", "track", "used"}
        self.certs = {}          # normalized code -> certificate dict
        self.lookups = {}        # client address -> deque of lookup times

    # ── sessions and accounts

    def user_for(self, token, required=True):
        s = self.sessions.get(token) if token else None
        if s and s["expires"] <= time.time():
            del self.sessions[token]
            s = None
        if s is None and required:
            raise ApiError(401, "Your session has ended.", "session")
        return self.users[s["email"]] if s else None

    @staticmethod
    def hash_pw(password, salt):
        return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8", "surrogatepass"), salt, 50_000)

    @staticmethod
    def check_pw_len(password):
        if not isinstance(password, str) or not 10 <= len(password) <= 200:
            raise ApiError(400, "Passwords must be 10 to 200 characters long.", "password")

    def signup(self, b):
        code = b.get("code")
        if isinstance(code, str) and code.strip():
            raise ApiError(400, "That code was not accepted.", "code_rejected")
        name, email = str(b.get("name") or "").strip(), str(b.get("email") or "").strip()
        if not name or not email:
            raise ApiError(400, "Please fill in your name and email.", "fields")
        self.check_pw_len(b.get("password"))
        key = email.lower()
        user = self.users.get(key)
        if user is None:
            salt = secrets.token_bytes(16)
            name = name[:60]
            user = self.users[key] = {
                "email": key, "salt": salt, "pw": self.hash_pw(b["password"], salt), "pending": True,
                "confirm": secrets.token_urlsafe(24), "display_name": name, "cert_name": name,
                "registry": False, "leaderboard": False, "notify_cert_anniversary": False, "promo": False,
                "enrolled": set(), "done": {}, "quizzes": {}, "finals": {}, "attempts": {},
                "cooldown_until": {}, "certs": {},
            }
            self.confirm[user["confirm"]] = key
        if user["pending"]:  # stands in for the confirmation email (sent again to a pending account)
            log(f"CONFIRM {key} http://127.0.0.1:{self.port}/api/app/auth/confirm?token={user['confirm']}")
        return {"pending": True}

    def confirm_account(self, token):
        key = self.confirm.get(token or "")
        if key is None:
            return False
        self.users[key]["pending"] = False
        return True

    def login(self, b):
        email, password = str(b.get("email") or "").strip().lower(), b.get("password")
        user = self.users.get(email)
        if user is None or not isinstance(password, str) or \
                not secrets.compare_digest(self.hash_pw(password, user["salt"]), user["pw"]):
            raise ApiError(401, "Wrong email or password.", "bad_credentials")
        if user["pending"]:
            raise ApiError(403, "Please confirm your email address first: use the link we sent you.", "unconfirmed")
        token, expires = secrets.token_urlsafe(32), int(time.time()) + SESSION_SECONDS
        self.sessions[token] = {"email": email, "expires": expires, "device": str(b.get("device_id") or "")}
        return {"token": token, "expires_at": expires}

    def logout(self, token):
        self.sessions.pop(token, None)
        return {"ok": True}

    def change_password(self, user, token, b):
        cur = b.get("current")
        if not isinstance(cur, str) or not secrets.compare_digest(self.hash_pw(cur, user["salt"]), user["pw"]):
            raise ApiError(403, "Your current password is not right.", "bad_password")
        self.check_pw_len(b.get("new"))
        user["salt"] = secrets.token_bytes(16)
        user["pw"] = self.hash_pw(b["new"], user["salt"])
        for t in [t for t, s in self.sessions.items() if s["email"] == user["email"] and t != token]:
            del self.sessions[t]
        return {"ok": True}

    @staticmethod
    def settings(user):
        return {k: user[k] for k in ("display_name", "cert_name", "registry", "leaderboard", "notify_cert_anniversary")}

    def save_profile(self, user, b):
        names = {k: b[k].strip()[:60] if isinstance(b.get(k), str) else "" for k in ("display_name", "cert_name")}
        if not all(names.values()):
            raise ApiError(400, "Both names are required.", "names_required")
        user.update(names)
        return self.settings(user)

    def save_flags(self, user, b, mapping):
        for src, dst in mapping.items():
            if src in b:
                if not isinstance(b[src], bool):
                    raise ApiError(400, f"'{src}' must be true or false.", "fields")
                user[dst] = b[src]
        return self.settings(user)

    # ── progress

    def course_states(self, user, track):
        if user is None:
            return {c["slug"]: None for c in track["courses"]}
        enrolled = track["slug"] in user["enrolled"]
        states, prev_core_done, first = {}, True, True
        for c in track["courses"]:
            full = all(lesson_id(track, c, l) in user["done"] for l in c["_lessons"])
            if not enrolled:
                states[c["slug"]] = "locked"
            elif c.get("elective"):
                states[c["slug"]] = "complete" if full else "open"
            else:
                states[c["slug"]] = "complete" if full else ("open" if first or prev_core_done else "locked")
                prev_core_done, first = full, False
        return states

    def catalog(self, user):
        tracks = []
        for t in self.c.tracks:
            states = self.course_states(user, t)
            courses = []
            for c in t["courses"]:
                q = c.get("quiz")
                courses.append({
                    "slug": c["slug"], "title": c["title"], "tagline": c["tagline"], "summary": c["summary"],
                    "cert_label": c["cert_label"], "difficulty": c["difficulty"], "est_minutes": c["est_minutes"],
                    "elective": bool(c.get("elective")), "lesson_count": len(c["_lessons"]),
                    "quiz": {"draw": q["draw"], "pass_pct": q["pass_pct"], "pool": len(q["pool"])} if q else None,
                    "state": states[c["slug"]],
                    "modules": [{"title": m["title"], "lessons": [{
                        "slug": l["slug"], "id": lesson_id(t, c, l), "title": l["title"], "minutes": l["minutes"],
                        "done": None if user is None else lesson_id(t, c, l) in user["done"]}
                        for l in m["lessons"]]} for m in c["modules"]],
                })
            f = t.get("final")
            tracks.append({
                **{k: t[k] for k in ("slug", "lang", "name", "short", "kicker", "pitch", "pitch_long",
                                     "cert_name", "access")},
                "enrolled": None if user is None else t["slug"] in user["enrolled"],
                "final": {"bank_questions": len(self.c.final_bank(t)), "draw": f["draw"], "minutes": f["minutes"],
                          "pass_pct": f["pass_pct"]} if f else None,
                "courses": courses,
            })
        return {"tracks": tracks, "overlay": user is not None}

    def me(self, user):
        lessons = [lesson_id(self.c.by_slug[s], c, l) for s, seq in self.c.order.items() for c, _, l in seq
                   if lesson_id(self.c.by_slug[s], c, l) in user["done"]]
        tracks = {slug: {"final_passed": f["passed"], "final_pct": f.get("exam_pct"), "practice_pct": f.get("practice_pct")}
                  for slug, f in user["finals"].items()}
        cert_list = [{"code": c["code"], "track": c["track"], "issued": c["issued"], "status": c["status"]}
                     for c in (self.certs[k] for k in user["certs"].values())]
        return {
            "user": {"email": user["email"], "promo": user["promo"], **self.settings(user)},
            "enrolled": [t["slug"] for t in self.c.tracks if t["slug"] in user["enrolled"]],
            "imported": False, "lessons": lessons,
            "quizzes": {k: dict(v) for k, v in user["quizzes"].items()},
            "tracks": tracks,
            "certs": {t: self.certs[k]["code"] for t, k in user["certs"].items()},
            "cert_list": cert_list,
        }

    def streaks(self, user):
        days = {datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).date() for ts in user["done"].values()}
        one = datetime.timedelta(days=1)
        today = today_utc()
        day, current = (today if today in days else today - one), 0
        while day in days:
            current, day = current + 1, day - one
        longest = 0
        for d in days:
            if d - one not in days:
                n = 1
                while d + n * one in days:
                    n += 1
                longest = max(longest, n)
        monday = datetime.datetime.combine(today - datetime.timedelta(days=today.weekday()), datetime.time(),
                                           datetime.timezone.utc).timestamp()
        week = sum(1 for ts in user["done"].values() if ts >= monday)
        return {"current": current, "longest": longest, "lessons_this_week": week, "weekly_goal": 5}

    def enroll(self, user, b):
        t = self.c.track(b.get("track"))
        if t["access"] != "free":
            raise ApiError(402, "This track needs an entitlement.", "paid")
        user["enrolled"].add(t["slug"])
        return {"enrolled": [x["slug"] for x in self.c.tracks if x["slug"] in user["enrolled"]]}

    # ── lessons

    def open_lesson(self, user, ts, cs, ls):
        found = self.c.lessons.get((ts, cs, ls))
        if found is None:
            raise not_found("No such lesson.")
        t = self.c.by_slug[ts]
        if self.course_states(user, t)[cs] == "locked":
            raise ApiError(403, "This lesson is locked.", "locked")
        return (t, *found)

    def lesson(self, user, ts, cs, ls):
        t, c, m, l = self.open_lesson(user, ts, cs, ls)
        seq = self.c.order[ts]
        i = next(i for i, (c2, _, l2) in enumerate(seq) if c2 is c and l2 is l)
        nav = lambda j: {"course": seq[j][0]["slug"], "lesson": seq[j][2]["slug"]} if 0 <= j < len(seq) else None
        ask = lambda q: {"q": q["q"], "choices": list(q["choices"])}
        return {
            "id": lesson_id(t, c, l), "track": ts, "lang": t["lang"], "course_slug": cs, "course_title": c["title"],
            "module_title": m["title"], "title": l["title"], "intro": l["intro"], "minutes": l["minutes"],
            "blocks": l["blocks"], "check": ask(l["check"]), "practice": [ask(q) for q in l.get("practice", [])],
            "prev": nav(i - 1), "next": nav(i + 1), "done": lesson_id(t, c, l) in user["done"],
        }

    def check(self, user, ts, cs, ls, b):
        t, c, _, l = self.open_lesson(user, ts, cs, ls)
        p, choice = b.get("practice"), b.get("choice")
        if p is None:
            q = l["check"]
        elif isinstance(p, int) and not isinstance(p, bool) and 0 <= p < len(l.get("practice", [])):
            q = l["practice"][p]
        else:
            raise ApiError(400, "No such practice question.", "practice")
        if not isinstance(choice, int) or isinstance(choice, bool) or not 0 <= choice < len(q["choices"]):
            raise ApiError(400, "Pick one of the choices.", "choice")
        correct = choice == q["answer"]
        if correct and p is None:
            user["done"].setdefault(lesson_id(t, c, l), time.time())
        return {"correct": correct, "explain": q.get("explain", "")}

    # ── papers

    def start_paper(self, user, b):
        t, kind = self.c.track(b.get("track")), b.get("kind")
        states = self.course_states(user, t)
        if kind == "quiz":
            course, mode = t["_courses"].get(b.get("course")) if isinstance(b.get("course"), str) else None, None
            if course is None or not course.get("quiz"):
                raise not_found("This course has no quiz.")
            if states[course["slug"]] == "locked" or \
                    any(lesson_id(t, course, l) not in user["done"] for l in course["_lessons"]):
                raise ApiError(403, "Finish every lesson of the course first.", "locked")
            q = course["quiz"]
            pool = [dict(x, domain=course["slug"], label=course["title"]) for x in q["pool"]]
            draw, limit, pass_pct, cslug = q["draw"], 0, q["pass_pct"], course["slug"]
        elif kind == "final":
            if not t.get("final"):
                raise not_found("This track has no final exam.")
            mode, cslug, f = ("practice" if b.get("mode") == "practice" else "exam"), None, t["final"]
            if mode == "practice" and t["slug"] not in PRACTICE_TRACKS:
                raise ApiError(403, "There is no practice final for this track.", "no_practice")
            if t["slug"] not in user["enrolled"]:
                raise ApiError(403, "Enrol in the track first.", "locked")
            if mode == "exam":
                if any(states[c["slug"]] != "complete" for c in self.c.core(t)):
                    raise ApiError(403, "Complete every core course first.", "locked")
                left = self.cooldown_left(user, t["slug"])
                if left > 0:
                    raise ApiError(429, "Final retakes are cooling down.", "cooldown", cooldown_seconds=left)
            pool, draw, limit, pass_pct = self.c.final_bank(t), f["draw"], FINAL_SECONDS or f["minutes"] * 60, f["pass_pct"]
        else:
            raise ApiError(400, "Unknown paper kind.", "kind")
        if kind == "final":
            user["finals"].setdefault(t["slug"], {"passed": False})
        key = (user["email"], kind, t["slug"], cslug, mode)
        old = self.papers.get(self.live.get(key))
        if old and not old["submitted"]:
            old["superseded"] = True
        akey = f"{kind}:{t['slug']}:{cslug or mode}"
        user["attempts"][akey] = user["attempts"].get(akey, 0) + 1
        pid, now = secrets.token_urlsafe(16), int(time.time())
        prefix = {"quiz": "QZ", "exam": "FN", "practice": "PR"}[mode or kind]
        paper = {
            "id": pid, "email": user["email"], "kind": kind, "track": t["slug"], "course": cslug, "mode": mode,
            "questions": random.sample(pool, min(draw, len(pool))), "started": now, "limit": limit,
            "pass_pct": pass_pct, "submitted": False, "superseded": False,
            "code": prefix + "-" + "".join(secrets.choice(CODE_CHARS) for _ in range(4)),
            "attempt_no": user["attempts"][akey],
        }
        self.papers[pid], self.live[key] = paper, pid
        return {
            "paper": pid, "code": paper["code"], "kind": kind, "track": t["slug"], "course": cslug, "mode": mode,
            "attempt_no": paper["attempt_no"], "total": len(paper["questions"]), "limit_seconds": limit,
            "expires_at": now + limit if limit else 0,
            "questions": [{"q": q["q"], "choices": list(q["choices"])} for q in paper["questions"]],
        }

    def cooldown_left(self, user, track):
        return max(0, int(-(-(user["cooldown_until"].get(track, 0) - time.time()) // 1)))

    def submit(self, user, pid, b):
        paper = self.papers.get(pid)
        if paper is None or paper["email"] != user["email"]:
            raise not_found("No such paper.")
        if paper["submitted"]:
            raise ApiError(409, "This paper was already submitted.", "submitted")
        answers, qs = b.get("answers"), paper["questions"]
        if not isinstance(answers, list) or len(answers) != len(qs) or \
                any(not isinstance(a, int) or isinstance(a, bool) for a in answers):
            raise ApiError(400, f"Send exactly {len(qs)} answers.", "answers")
        paper["submitted"] = True
        t = self.c.by_slug[paper["track"]]
        now = time.time()
        late = paper["limit"] > 0 and now > paper["started"] + paper["limit"] + LATE_GRACE
        invalid = paper["superseded"]
        review, domains = [], {}
        for q, a in zip(qs, answers):
            ok = a == q["answer"]
            review.append({"correct": ok, "answer": q["answer"], "explain": q.get("explain", "")})
            d = domains.setdefault(q["domain"], {"domain": q["domain"], "label": q["label"], "correct": 0, "total": 0})
            d["correct"] += ok
            d["total"] += 1
        score = sum(r["correct"] for r in review)
        pct = pct_of(score, len(qs))
        scored = not late and not invalid
        passed = scored and pct >= paper["pass_pct"]
        es = t["lang"] == "es"
        missed = []
        for d in domains.values():
            d["pct"] = pct_of(d["correct"], d["total"])
            wrong = d["total"] - d["correct"]
            if wrong:
                note = (f"Fallaste {wrong} de {d['total']}: repasa «{d['label']}»." if es else
                        f"Missed {wrong} of {d['total']}: review the course \"{d['label']}\".")
                missed.append({"domain": d["domain"], "label": d["label"], "note": note})
        message = ("A newer attempt replaced this paper." if invalid else
                   "Submitted after the time limit." if late else None)
        token = None
        if paper["kind"] == "quiz":
            if scored:
                key = f"{paper['track']}--{paper['course']}"
                best = user["quizzes"].setdefault(key, {"pct": 0, "passed": False})
                best["pct"], best["passed"] = max(best["pct"], pct), best["passed"] or passed
        else:
            rec = user["finals"].setdefault(paper["track"], {"passed": False})
            field = "exam_pct" if paper["mode"] == "exam" else "practice_pct"
            if scored:
                rec[field] = max(rec.get(field) or 0, pct)
            if paper["mode"] == "exam":
                if passed:
                    rec["passed"] = True
                    token = secrets.token_urlsafe(24)
                    self.pass_tokens[token] = {"email": user["email"], "track": paper["track"], "used": False}
                elif COOLDOWN > 0:
                    user["cooldown_until"][paper["track"]] = now + COOLDOWN
        log(f"SCORED {paper['code']} {paper['kind']}/{paper['mode']} {paper['track']} {score}/{len(qs)} "
            f"passed={passed} late={late} invalidated={invalid}")
        return {
            "scored": scored, "late": late, "message": message, "score": score, "total": len(qs), "pct": pct,
            "passed": passed, "pass_pct": paper["pass_pct"], "flags": ["late"] if late else [],
            "mode": paper["mode"], "kind": paper["kind"], "invalidated": invalid, "auto_note": None,
            "token": token, "review": review, "breakdown": list(domains.values()), "missed": missed,
        }

    def exam_status(self, user, track):
        t = self.c.track(track)
        return {"attempts": user["attempts"].get(f"final:{t['slug']}:exam", 0),
                "cooldown_seconds": self.cooldown_left(user, t["slug"])}

    # ── certificates

    def claim(self, user, b):
        t = self.c.by_slug.get(b.get("track")) if isinstance(b.get("track"), str) else None
        pt = self.pass_tokens.get(b.get("token")) if isinstance(b.get("token"), str) else None
        if t is None or pt is None or pt["used"] or pt["email"] != user["email"] or pt["track"] != t["slug"]:
            raise ApiError(403, "That pass token is not valid.", "bad_token")
        pt["used"] = True
        key = user["certs"].get(t["slug"])
        if key is None:
            while key is None or key in self.certs:
                part = lambda: "".join(secrets.choice("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789") for _ in range(6))
                code = f"SA-{part()}-{part()}"
                key = norm_code(code)
            self.certs[key] = {"code": code, "track": t["slug"], "issued": today_utc().isoformat(),
                               "status": "valid", "name": user["cert_name"]}
            user["certs"][t["slug"]] = key
            log(f"CERT {code} {t['slug']} for {user['email']}")
        cert = self.certs[key]
        return {"code": cert["code"], "url": f"/verify/{cert['code']}", "status": cert["status"]}

    def find_cert(self, code):
        cert = self.certs.get(norm_code(code))
        return (cert, self.c.by_slug[cert["track"]]) if cert else (None, None)

    def verify(self, addr, code):
        now = time.time()
        q = self.lookups.setdefault(addr, deque())
        while q and q[0] <= now - 60:
            q.popleft()
        if len(q) >= VERIFY_LIMIT:
            raise ApiError(429, "Too many lookups.", "rate_limited")
        q.append(now)
        cert, t = self.find_cert(code)
        if cert is None:
            return {"found": False, "status": "not_found", "valid": False}
        return {"found": True, "name": cert["name"], "track": cert["track"], "track_name": t["name"],
                "certificate": t["cert_name"], "issued": cert["issued"], "status": cert["status"],
                "valid": cert["status"] == "valid"}

    def verify_page(self, code):
        cert, t = self.find_cert(code)
        if cert is None:
            return 404, "<h1>Certificate not found</h1><p>No certificate has that code.</p>"
        e = html.escape
        rows = [("Name", cert["name"]), ("Track", t["name"]), ("Certificate", t["cert_name"]),
                ("Code", cert["code"]), ("Issued", cert["issued"]), ("Status", cert["status"])]
        return 200, ("<h1>Academy certificate</h1><table>" +
                     "".join(f"<tr><th>{e(k)}</th><td>{e(v)}</td></tr>" for k, v in rows) + "</table>")


# ── HTTP ──────────────────────────────────────────────────────────────────

def rejected_code(a, r):
    raise ApiError(400, "That code was not accepted.", "code_rejected")


def confirm_page(a, r):
    if a.confirm_account(r.query.get("token")):
        return ("html", 200, "<p>Account confirmed. You can sign in now.</p>")
    return ("html", 404, "<p>That confirmation link is not valid.</p>")


S = r"([^/]+)"
ROUTES = [  # method, path, needs a session, handler(academy, request) -> JSON dict or ("html"|"etag", ...)
    ("POST", "/api/app/auth/signup", False, lambda a, r: a.signup(r.body)),
    ("GET", "/api/app/auth/confirm", False, confirm_page),
    ("POST", "/api/app/auth/login", False, lambda a, r: a.login(r.body)),
    ("POST", "/api/app/auth/logout", True, lambda a, r: a.logout(r.token)),
    ("POST", "/api/app/account/password", True, lambda a, r: a.change_password(r.user, r.token, r.body)),
    ("POST", "/api/app/account/entitlement", True, rejected_code),
    ("PUT", "/api/app/account/profile", True, lambda a, r: a.save_profile(r.user, r.body)),
    ("PUT", "/api/app/account/social", True,
     lambda a, r: a.save_flags(r.user, r.body, {"registry": "registry", "leaderboard": "leaderboard"})),
    ("PUT", "/api/app/account/notifications", True,
     lambda a, r: a.save_flags(r.user, r.body, {"cert_anniversary": "notify_cert_anniversary"})),
    ("GET", "/api/app/me", True, lambda a, r: a.me(r.user)),
    ("GET", "/api/app/streaks", True, lambda a, r: a.streaks(r.user)),
    ("GET", "/api/app/catalog", False, lambda a, r: ("etag", a.catalog(r.user))),
    ("POST", "/api/app/enroll", True, lambda a, r: a.enroll(r.user, r.body)),
    ("GET", f"/api/app/lessons/{S}/{S}/{S}", True, lambda a, r: a.lesson(r.user, *r.args)),
    ("POST", f"/api/app/lessons/{S}/{S}/{S}/check", True, lambda a, r: a.check(r.user, *r.args, r.body)),
    ("POST", "/api/app/papers", True, lambda a, r: a.start_paper(r.user, r.body)),
    ("POST", f"/api/app/papers/{S}/submit", True, lambda a, r: a.submit(r.user, r.args[0], r.body)),
    ("GET", f"/api/app/exams/{S}/status", True, lambda a, r: a.exam_status(r.user, r.args[0])),
    ("POST", "/api/app/certificates", True, lambda a, r: a.claim(r.user, r.body)),
    ("GET", "/api/app/verify", False, lambda a, r: a.verify(r.addr, r.query.get("code", ""))),
    ("GET", f"/verify/{S}", False, lambda a, r: ("html", *a.verify_page(r.args[0]))),
]
ROUTES = [(m, re.compile(p + r"/?\Z"), auth, fn) for m, p, auth, fn in ROUTES]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "AcademyStandIn/1"
    academy: Academy = None

    def log_message(self, fmt, *args):  # http.server's own per-request lines are silenced
        pass

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_PUT(self): self.dispatch("PUT")
    def do_DELETE(self): self.dispatch("DELETE")

    def send(self, status, body=b"", ctype="application/json; charset=utf-8", headers=()):
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        if status != 304:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if status != 304:
            self.wfile.write(body)
        log(f"{self.command} {urlsplit(self.path).path} {status}")

    @staticmethod
    def parse_body(raw):
        if not raw.strip():
            return {}
        try:
            b = json.loads(raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "The request body is not valid JSON.", "bad_json")
        if not isinstance(b, dict):
            raise ApiError(400, "The request body must be a JSON object.", "bad_json")
        return b

    def dispatch(self, method):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""  # always drained, so keep-alive stays in step
        url = urlsplit(self.path)
        try:
            matched = [(r, m) for r in ROUTES if (m := r[1].match(url.path))]
            if not matched:
                raise not_found()
            route = next(((r, m) for r, m in matched if r[0] == method), None)
            if route is None:
                raise ApiError(405, "That method is not allowed here.", "method")
            (_, _, needs_auth, fn), m = route
            auth = self.headers.get("Authorization") or ""
            token = auth[7:].strip() if auth[:7].lower() == "bearer " else None
            with self.academy.lock:
                user = self.academy.user_for(token, required=needs_auth)
                out = fn(self.academy, SimpleNamespace(
                    user=user, token=token, args=[unquote_plus(g) for g in m.groups()], addr=self.client_address[0],
                    body=self.parse_body(raw) if method in ("POST", "PUT") else {},
                    query={k: v[0] for k, v in parse_qs(url.query).items()}))
        except ApiError as e:
            return self.send(e.status, dumps(e.body))
        except Exception as e:  # keep the server up; report the fault
            log(f"ERROR {method} {url.path}: {e!r}")
            return self.send(500, dumps({"error": "Something went wrong on the server.", "reason": "server"}))
        if isinstance(out, dict):
            self.send(200, dumps(out))
        elif out[0] == "html":
            doc = f"<!doctype html><html><head><meta charset=\"utf-8\"><title>Academy</title></head><body>{out[2]}</body></html>"
            self.send(out[1], doc.encode("utf-8"), "text/html; charset=utf-8")
        else:  # the catalog: ETag is the SHA-256 of exactly the body bytes; If-None-Match may answer 304
            body = dumps(out[1])
            tag = hashlib.sha256(body).hexdigest()
            sent = [v.strip().removeprefix("W/").strip().strip('"')
                    for v in (self.headers.get("If-None-Match") or "").split(",")]
            self.send(304 if tag in sent else 200, body, headers=[("ETag", f'"{tag}"')])


def main():
    ap = argparse.ArgumentParser(description="Academy stand-in server (127.0.0.1 only)")
    ap.add_argument("--port", type=int, default=int(os.environ.get("ACADEMY_STUB_PORT") or 8765))
    port = ap.parse_args().port
    courses = Courses(os.path.join(HERE, "academy_courses.json"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    port = server.server_address[1]
    Handler.academy = Academy(courses, port)
    log(f"Academy stand-in listening on http://127.0.0.1:{port}")
    log(f"settings: cooldown={COOLDOWN}s verify_limit={VERIFY_LIMIT}/60s final_limit={FINAL_SECONDS or 'per track'}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
