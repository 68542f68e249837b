/*
 * Checks JSON parsers, repositories, request building, feed filters, formatting, ApiClient and
 * Session directly, under Robolectric so Android classes are available. A JDK HttpServer on a free
 * port stands in for the backend through ApiConfig.serverOverride. It answers every request with
 * the current status and body fields and queues each request URI. answer and reply turn the
 * repositories' callback style into a blocking call that waits on a queue, so one expression can
 * set the canned response and read what the callback delivered.
 */
package com.elnotro.biscate

import androidx.test.core.app.ApplicationProvider
import com.elnotro.biscate.data.ApiClient
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.ApiException
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.model.ConversationJson
import com.elnotro.biscate.data.model.ProfileJson
import com.elnotro.biscate.data.model.PublicProfileJson
import com.elnotro.biscate.data.model.TaskDraft
import com.elnotro.biscate.data.model.TaskFilters
import com.elnotro.biscate.data.model.TaskJson
import com.elnotro.biscate.data.repo.MessageRepository
import com.elnotro.biscate.data.repo.NotificationRepository
import com.elnotro.biscate.data.repo.ProfileRepository
import com.elnotro.biscate.data.repo.TaskRepository
import com.elnotro.biscate.ui.design.Cards
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** A tiny local server answering [status]/[body] to everything and recording the request targets. */
    private val uris = LinkedBlockingQueue<String>()
    /**
     * Volatile because the server's handler thread reads status and body after the test thread
     * sets them in reply.
     */
    @Volatile private var status = 200
    @Volatile private var body = "[]"
    private lateinit var http: HttpServer

    @Before fun start() {
        // Port 0 makes the system pick a free port, and a backlog of 0 takes the system default.
        http = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                uris.add(ex.requestURI.toString())
                val bytes = body.toByteArray()
                // HttpServer takes -1 for "no body" and the exact byte count otherwise, so an
                // empty body string gives a response with no content.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // Points the app's client at this server for the test; stop clears the override so later
        // tests don't inherit the address.
        ApiConfig.serverOverride = "http://localhost:${http.address.port}"
    }

    @After fun stop() { http.stop(0); ApiConfig.serverOverride = null }

    /**
     * Hands the call a callback that drops its result into a queue, then blocks up to 5 s for it;
     * T is non-null because the queue rejects null. No answer in time fails with "no answer".
     */
    private fun <T : Any> answer(call: ((T) -> Unit) -> Unit): T {
        val q = LinkedBlockingQueue<T>()
        call { q.add(it) }
        return q.poll(5, TimeUnit.SECONDS) ?: error("no answer")
    }

    private fun <T : Any> reply(status: Int, body: String, call: ((T) -> Unit) -> Unit): T {
        // The canned reply is set before the call starts, so the handler answers this request with
        // it.
        this.status = status; this.body = body
        return answer(call)
    }

    @Test fun taskJsonReadsAlternateNamesAndDefaults() {
        // Each key has a rival. "state" wins over "status", "price" over "budget", and top-level
        // lat over the nested one, while lng comes from location. The poster object wins over the
        // poster_* fields. Inside bids, amount_in_cents wins over amount and state over status,
        // and remote:1 reads as true.
        val t = TaskJson.parseOne("""{"id":"7","title":"T","state":"offered","status":"requested","price":1500,"budget":900,
            "location":{"name":"Porto","lat":1.0,"lng":2.0},"lat":41.1,"remote":1,
            "poster":{"id":"u9","name":"Eva","rating":4.5},"poster_id":"","poster_name":"X","poster_rating":1.0,
            "bids":[{"id":"b1","amount":700,"status":"sent","user":{"name":"Rui"}},
                    {"id":"b2","amount_in_cents":800,"amount":1,"state":"accepted","status":"pending","author_name":"Zé"}]}""")
        assertEquals("offered", t.status)
        assertEquals(1500, t.priceCents)
        assertEquals("Porto", t.location)
        assertEquals(41.1, t.lat!!, 0.0)
        assertEquals(2.0, t.lng!!, 0.0)
        assertTrue(t.remote)
        assertEquals(listOf("u9", "Eva"), listOf(t.posterId, t.posterName))
        assertEquals(4.5, t.posterRating, 0.0)
        assertEquals(listOf(700, 800), t.bids.map { it.amountCents })
        assertEquals(listOf("Rui", "Zé"), t.bids.map { it.authorName })
        assertEquals(listOf("sent", "accepted"), t.bids.map { it.status })

        // Defaults: no status gives "requested", a string location is used as it is, and no
        // category gives "outros". An explicit price_in_cents of 0 is kept even with price 500,
        // and the empty-string id field reads back as null.
        val d = TaskJson.parseOne("""{"id":"8","location":"Faro","price_in_cents":0,"price":500,"poster_name":"Ana",
            "poster_rating":3.5,"distance_km":2.5,"airtasker_id":""}""")
        assertEquals(listOf("requested", "Faro", "outros", "Ana"), listOf(d.status, d.location, d.category, d.posterName))
        assertEquals(0, d.priceCents)
        assertEquals(3.5, d.posterRating, 0.0)
        assertEquals(2.5, d.distanceKm!!, 0.0)
        assertNull(d.lat); assertNull(d.airtaskerId)
        assertTrue(d.bids.isEmpty() && d.proposedTimes.isEmpty() && d.reviews.isEmpty() && !d.remote)
        // A zero price falls back to budget, unlike the zero price_in_cents above.
        assertEquals(900, TaskJson.parseOne("""{"price":0,"budget":900}""").priceCents)
        // A null location name and the literal string "null" both become an empty location.
        assertEquals("", TaskJson.parseOne("""{"location":{"name":null}}""").location)
        assertEquals("", TaskJson.parseOne("""{"location":"null"}""").location)

        // parseList takes an object with "items" or a bare array, with surrounding whitespace
        // allowed. An object without items gives an empty list, while non-object array elements
        // and non-JSON text throw.
        assertEquals(listOf("1", "2"), TaskJson.parseList("""{"items":[{"id":"1"},{"id":"2"}]}""").map { it.id })
        assertEquals(listOf("3"), TaskJson.parseList(""" [{"id":"3"}] """).map { it.id })
        assertTrue(TaskJson.parseList("{}").isEmpty())
        assertThrows(JSONException::class.java) { TaskJson.parseList("[1]") }
        assertThrows(JSONException::class.java) { TaskJson.parseOne("oops") }
    }

    @Test fun otherParsersReadDefaultsAndRejectBadBodies() {
        // Missing text fields read as empty strings. A "missing" value that isn't an array reads
        // as an empty list, and an array body throws.
        val p = ProfileJson.parse("""{"phone":"912","complete":false,"missing":["bank_account","photo_url"]}""")
        assertEquals(listOf("912", "", false), listOf(p.phone, p.bankAccount, p.complete))
        assertEquals(listOf("bank_account", "photo_url"), p.missing)
        assertTrue(ProfileJson.parse("""{"complete":true,"missing":"x"}""").let { it.complete && it.missing.isEmpty() })
        assertThrows(JSONException::class.java) { ProfileJson.parse("[]") }

        // Public profiles use profile_complete and profile_missing for the same ideas; an empty
        // object gives rating 0.0, incomplete, nothing missing.
        val pub = PublicProfileJson.parse("""{"id":"u1","name":"Ana","kyc":"approved","rating":4.25,"profile_complete":true,"profile_missing":["phone"]}""")
        assertEquals(listOf("u1", "Ana", "approved", true, listOf("phone")), listOf(pub.id, pub.name, pub.kyc, pub.complete, pub.missing))
        assertEquals(4.25, pub.rating, 0.0)
        PublicProfileJson.parse("{}").let { assertEquals(0.0, it.rating, 0.0); assertTrue(!it.complete && it.missing.isEmpty()) }
        val reviews = PublicProfileJson.parseReviews("""[{"task_id":"4","rating":5,"body":"Ótimo"},{}]""")
        assertEquals(listOf(5, 0), reviews.map { it.rating })
        assertThrows(JSONException::class.java) { PublicProfileJson.parseReviews("[1]") }

        // Unread defaults to 0 and message ids to 0. Unlike TaskJson.parseList, an object body
        // makes ConversationJson.parseList throw.
        val c = ConversationJson.parseList("""[{"id":"1","title":"T","other_name":"Rui","unread":2},{"id":"2"}]""")
        assertEquals(listOf(2, 0), c.map { it.unread })
        assertEquals("Rui", c[0].otherName)
        assertEquals(listOf(5, 0), ConversationJson.parseMessages("""[{"id":5,"body":"olá"},{}]""").map { it.id })
        assertThrows(JSONException::class.java) { ConversationJson.parseList("{}") }
    }

    @Test fun repositoriesTurnBadBodiesIntoFailedResults() {
        val notices = reply<Result<List<com.elnotro.biscate.data.repo.Notice>>>(200,
            """[{"id":3,"type":"bid","task_id":"7","task_title":"Sofá","body":"b","read":true},{"id":4,"task_id":null,"task_title":""}]""") {
            NotificationRepository.list("t", it)
        }.getOrThrow()
        assertEquals(listOf("7", null), notices.map { it.taskId })
        assertEquals(listOf("Sofá", null), notices.map { it.taskTitle })
        assertEquals(listOf(true, false), notices.map { it.read })
        // Here an items-wrapped object counts as a failure, unlike the task list parser.
        assertTrue(reply<Result<*>>(200, """{"items":[]}""") { NotificationRepository.list("t", it) }.isFailure)
        assertEquals(3, reply<Int>(200, """{"unread":3}""") { NotificationRepository.unread("t", it) })
        // Both an unparseable body and a 500 give 0 unread instead of an error.
        assertEquals(0, reply<Int>(200, "oops") { NotificationRepository.unread("t", it) })
        assertEquals(0, reply<Int>(500, """{"unread":3}""") { NotificationRepository.unread("t", it) })

        // Each repository turns a wrong-shaped body into a failed Result instead of throwing, so
        // reply still returns.
        assertTrue(reply<Result<*>>(200, "[]") { TaskRepository.detail("t", "1", it) }.isFailure)
        assertTrue(reply<Result<*>>(200, "[1]") { TaskRepository.feed("t", false, onResult = it) }.isFailure)
        assertTrue(reply<Result<*>>(200, "{}") { MessageRepository.conversations("t", it) }.isFailure)
        assertTrue(reply<Result<*>>(200, "[]") { ProfileRepository.get("t", it) }.isFailure)
    }

    @Test fun toRequestEscapesAndSendsOptionalFieldsOnlyWhenSet() {
        // Quotes, backslashes and a newline survive toRequest, as parsing the output back proves.
        // The price goes out as budget and the category defaults to "outros". Given only lat,
        // location carries no lat, and due_at and remote are absent when unset.
        val plain = JSONObject(TaskJson.toRequest(TaskDraft("Diz \"olá\" \\ já", "linha 1\nlinha 2", 2500, "Rua \"A\"", lat = 38.7)))
        assertEquals("Diz \"olá\" \\ já", plain.getString("title"))
        assertEquals("linha 1\nlinha 2", plain.getString("description"))
        assertEquals(2500, plain.getInt("budget"))
        assertEquals("outros", plain.getString("category"))
        assertEquals("Rua \"A\"", plain.getJSONObject("location").getString("name"))
        assertFalse(plain.has("due_at") || plain.has("remote") || plain.getJSONObject("location").has("lat"))

        // With every field set, remote true goes out as 1, and lat and lng sit inside location.
        val full = JSONObject(TaskJson.toRequest(TaskDraft("T", "d", 100, "Porto", 41.1, -8.6, "limpeza", "2026-07-20T09:00:00Z", true)))
        assertEquals(listOf("limpeza", "2026-07-20T09:00:00Z", 1), listOf(full.getString("category"), full.getString("due_at"), full.getInt("remote")))
        assertEquals(41.1, full.getJSONObject("location").getDouble("lat"), 0.0)
        assertEquals(-8.6, full.getJSONObject("location").getDouble("lng"), 0.0)
    }

    @Test fun feedAsksForTheFiltersItWasGiven() {
        fun path(call: ((Result<*>) -> Unit) -> Unit): String {
            // Clears earlier URIs, runs the call and returns the recorded request target without
            // the /api/v2/ prefix.
            uris.clear(); answer(call); return uris.poll(5, TimeUnit.SECONDS)!!.removePrefix("/api/v2/")
        }
        assertEquals("tasks?available=1", path { TaskRepository.feed("t", false, onResult = it) })
        // mine=1 replaces available=1, and the query is form-encoded: á becomes its UTF-8 bytes
        // %C3%A1 and the space becomes +.
        assertEquals("tasks?mine=1&q=sof%C3%A1+azul", path { TaskRepository.feed("t", true, "sofá azul", onResult = it) })
        assertEquals("tasks?available=1&sort=recommended", path { TaskRepository.feed("t", false, filters = TaskFilters(), onResult = it) })
        // Coordinates without filters add a default radius of 25 km.
        assertEquals("tasks?available=1&lat=38.7&lng=-9.1&radius_km=25", path { TaskRepository.feed("t", false, lat = 38.7, lng = -9.1, onResult = it) })
        val all = TaskFilters(setOf("limpeza", "pintura"), "remote", "Vila Real", 10, 1000, 20000, false, true, "price_low")
        // Parameter order is categories (comma-joined), remote, location, min and max price,
        // no_offers, sort, then coordinates. The filter's radius of 10 replaces 25, and the false
        // flag adds nothing.
        assertEquals("tasks?categories=limpeza,pintura&remote=1&location=Vila+Real&min_price=1000&max_price=20000&no_offers=1" +
            "&sort=price_low&lat=38.7&lng=-9.1&radius_km=10",
            path { TaskRepository.feed("t", false, lat = 38.7, lng = -9.1, filters = all, onResult = it) })
        // in_person mode is sent as remote=0.
        assertEquals("tasks?mine=1&remote=0&sort=recent", path { TaskRepository.feed("t", true, filters = TaskFilters(mode = "in_person", sort = "recent"), onResult = it) })
    }

    @Test fun activeFilterCount() {
        // Sort by itself doesn't count, and a price range counts once whether one or both bounds
        // are set.
        assertEquals(0, TaskFilters(sort = "price_high").activeCount())
        assertEquals(1, TaskFilters(minPriceCents = 1000).activeCount())
        assertEquals(1, TaskFilters(minPriceCents = 1000, maxPriceCents = 2000).activeCount())
        assertEquals(1, TaskFilters(maxPriceCents = 2000).activeCount())
        assertEquals(7, TaskFilters(setOf("limpeza"), "remote", "Porto", 10, 100, 500_000, false, true).activeCount())
    }

    @Test fun cardsFormatMoneyAndTimes() {
        // Cents show with a comma and two decimals before the euro sign, so 5 cents reads "0,05
        // €".
        assertEquals("12,50 €", Cards.money(1250))
        assertEquals("0,05 €", Cards.money(5))

        val f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // Seconds and nanos are zeroed so the formatted strings fall exactly on minute boundaries.
        val now = LocalDateTime.now().withSecond(0).withNano(0)
        assertEquals("há 5 min", Cards.relativeTime(now.minusMinutes(5).format(f)))
        // Three days and a minute rounds down to "há 3 d"; a date-only string also counts whole
        // days.
        assertEquals("há 3 d", Cards.relativeTime(now.minusDays(3).minusMinutes(1).format(f)))
        assertEquals("há 2 d", Cards.relativeTime(now.minusDays(2).toLocalDate().toString()))
        // A future time shows "agora", and unparseable or empty input gives an empty string.
        assertEquals("agora", Cards.relativeTime(now.plusHours(2).format(f)))
        assertEquals("", Cards.relativeTime("ontem"))
        assertEquals("", Cards.relativeTime(""))

        // The default zone is swapped for these checks and restored in finally, so later tests
        // keep the original zone.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"))
            // A Z-suffixed summer instant is shifted to Lisbon time, so 09:30Z shows 10:30. A
            // zone-less timestamp is shown as it is, and a date-only value comes back unchanged.
            assertEquals("20/07/2026 10:30", Cards.dateTime("2026-07-20T09:30:00Z"))
            assertEquals("20/07/2026 09:30", Cards.dateTime("2026-07-20 09:30:00"))
            assertEquals("2026-07-20", Cards.dateTime("2026-07-20"))
            assertEquals("", Cards.dateTime(""))
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            // Far from UTC, an instant 90 minutes old still reads "há 1 h", so the zone offset
            // doesn't shift relative times for instants.
            assertEquals("há 1 h", Cards.relativeTime(Instant.now().minusSeconds(90 * 60).toString()))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun apiClientReports401AndCarriesStatusAndBody() {
        var calls = 0
        // Counts onUnauthorized calls: the 401 triggers it once and the later 500 doesn't.
        ApiClient.onUnauthorized = { calls++ }
        // The error body becomes the exception message, while an empty 500 body gives "HTTP 500".
        val e = reply<Result<String>>(401, """{"error":"expirada"}""") { ApiClient.get("tasks", "old", it) }.exceptionOrNull() as ApiException
        assertEquals(401, e.status)
        assertEquals("""{"error":"expirada"}""", e.message)
        assertEquals(1, calls)
        val e2 = reply<Result<String>>(500, "") { ApiClient.post("tasks", "{}", "t", it) }.exceptionOrNull() as ApiException
        assertEquals(500 to "HTTP 500", e2.status to e2.message)
        assertEquals(1, calls)
    }

    @Test fun sessionReadsBackWhatWasSavedAndClears() {
        val app = ApplicationProvider.getApplicationContext<BiscateApp>()
        // The stored name joins given and family names. On the second save role and kyc are
        // absent, so they read back as "tasker" and "none", and a plain name is used as it is.
        Session.saveAuth(app, "tok", JSONObject("""{"sub":"u7","email":"a@b.pt","given_name":"Ana","family_name":"Silva","role":"airtasker","kyc":"approved"}"""))
        val u = Session.user(app)!!
        assertEquals(listOf("u7", "a@b.pt", "Ana Silva", "airtasker", "approved"), listOf(u.id, u.email, u.name, u.role, u.kyc))
        assertEquals("tok", Session.token(app))
        Session.saveAuth(app, "tok2", JSONObject("""{"sub":"u8","name":"Rui"}"""))
        assertEquals(listOf("u8", "Rui", "tasker", "none"), Session.user(app)!!.let { listOf(it.id, it.name, it.role, it.kyc) })
        // clear removes both the user and the logged-in state.
        Session.clear(app)
        assertNull(Session.user(app))
        assertFalse(Session.isLoggedIn(app))
    }
}
