package com.elnotro.biscate

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.Session
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BiscateServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Test helpers: each test gets a fresh stub server on a free port, set through the app's own server
 * setting, users signed in through the identity stand-in, and ways to wait for, find and tap views.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    lateinit var server: BiscateServer
    val app: BiscateApp get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        server = BiscateServer.start(0)
        Session.setServer(app, server.url())
        ApiConfig.serverOverride = server.url()
    }

    @After fun stopServer() {
        server.stop()
        ApiConfig.serverOverride = null
    }

    /**
     * Runs the identity stand-in's form at the app's authorize URL (by default a new one, with its PKCE
     * challenge) as a browser would; returns the code of the OAuth return.
     */
    fun authorize(email: String, name: String, role: String,
                  url: String = ApiConfig.getAuthorizeUrl(Session.newCodeChallenge(app))): String {
        val q = mapOf("email" to email, "name" to name, "role" to role)
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val c = URL("$url&$q").openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return c.getHeaderField("Location").substringAfter("code=").substringBefore('&')
    }

    /** A user signed in through the app's own code exchange; returns the access token. */
    fun signIn(email: String, name: String = email.substringBefore('@'), role: String = "tasker"): String {
        var ok: Boolean? = null
        Session.exchangeCode(app, authorize(email, name, role)) { ok = it }
        waitFor { ok != null }
        check(ok == true)
        return Session.token(app)!!
    }

    /** A plain HTTP call to the stub API (what another user's device would send). */
    fun api(method: String, path: String, token: String?, body: String? = null): String {
        val c = URL("${server.url()}/api/v2/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    fun postTask(token: String, title: String, cents: Int = 2500, extra: String = ""): String =
        JSONObject(api("POST", "tasks", token,
            """{"title":"$title","description":"d","budget":$cents,"location":{"name":"Lisboa"}$extra}""")).getString("id")

    fun completeProfile(token: String) = api("PUT", "account/profile", token,
        """{"phone":"912345678","bank_account":"PT50000201231234567890154","billing_address":"Rua A 1, Lisboa","date_of_birth":"1990-01-01","photo_url":"avatar://x"}""")

    /** Idles the main looper until [done] holds, while ApiClient's threads answer (5 s at most). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun <A : Activity> launch(cls: Class<A>, intent: Intent = Intent(app, cls)): A =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun texts(root: View): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(root: View, text: String): TextView? = texts(root).firstOrNull { it.isShown && it.text.toString().contains(text) }

    /** Waits until a shown view with [text] appears under [root], and returns it. */
    fun await(root: () -> View, text: String): TextView { waitFor { find(root(), text) != null }; return find(root(), text)!! }

    /** Taps the nearest clickable view holding [text]. */
    fun tap(root: View, text: String) {
        var v: View = find(root, text) ?: error("no '$text'")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    fun dialogRoot(): View = latestDialog().window!!.decorView
}

/** Draws the activity's window into target/screens/<name>.png. */
fun screenshot(activity: Activity, name: String) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
