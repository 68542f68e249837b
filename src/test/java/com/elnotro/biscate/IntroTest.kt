/*
 * Robolectric tests of the intro screen's sign-in paths: the launcher route, the
 * authorization-code return on the redirect URI, Google sign-in results, the server dialog behind
 * the wordmark, and the legal links. Each test launches the activity, taps visible labels, and
 * then checks the intents it started, the latest toast and what Session holds. The shared server
 * answers the authorize, exchange and API calls, and some tests stop it to force failures.
 */
package com.elnotro.biscate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.MainActivity
import com.elnotro.biscate.ui.intro.IntroActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.Status
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.net.URL

/**
 * Native graphics mode makes Robolectric draw views with real pixels, so the screenshot of the
 * intro screen shows its content.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntroTest : StubTest() {

    /**
     * Full browser round trip: the login tap starts a view intent on the authorize URL, authorize
     * turns that URL into a code, and relaunching with the redirect URI plus ?code= must end with
     * MainActivity queued and the returned name in Session.
     */
    @Test fun launcherShowsIntroAndOAuthReturnReachesMain() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val intro = launch(IntroActivity::class.java, launcher)
        val root = intro.window.decorView
        await({ root }, "Entrar")
        screenshot(intro, "intro")
        assertTrue(find(root, "Termos e Condições") != null)

        tap(root, "Entrar")
        val code = authorize("ana@example.pt", "Ana Silva", "tasker", shadowOf(intro).nextStartedActivity.dataString!!)
        val back = launch(IntroActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${ApiConfig.REDIRECT_URI}?code=$code")))
        waitFor { shadowOf(back).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals("Ana Silva", Session.user(app)!!.name)
    }

    /**
     * Drains the application's started-activity queue in start order. generateSequence stops at
     * the first null, so the queue is empty afterwards and a later call sees only newer starts.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * A valid stored session must forward the launcher entry to MainActivity. A token the server
     * rejects must then, once tab 2 loads, log out and return to the intro with the task cleared.
     */
    @Test fun storedSessionGoesToMainAndA401ReturnsToIntro() {
        signIn("ana@example.pt")
        val intro = launch(IntroActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)

        // Keeps a user record but swaps in a token the server does not know, so only the server's
        // rejection can end the session.
        Session.saveAuth(app, "bogus", JSONObject().put("sub", "u1").put("name", "Ana"))
        launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, 2))
        waitFor { !Session.isLoggedIn(app) }
        val toIntro = started().last()
        assertEquals(IntroActivity::class.java.name, toIntro.component!!.className)
        // A non-zero masked value means FLAG_ACTIVITY_CLEAR_TASK was set, so back cannot return to
        // the rejected MainActivity.
        assertTrue(toIntro.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(Session.user(app))
    }

    /**
     * Long-pressing the wordmark opens the server dialog. The url goes into its only EditText and
     * is confirmed. Idling the main looper then runs any queued work, such as the toast, before
     * the caller asserts.
     */
    private fun saveServer(intro: Activity, url: String) {
        intro.findViewById<TextView>(R.id.wordmark).performLongClick()
        val dialog = latestDialog() as AlertDialog
        texts(dialogRoot()).filterIsInstance<EditText>().single().setText(url)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun serverSettingIsSavedAndUsedByLaterRequests() {
        // The stored server and the in-memory override are both cleared, so the dialog shows the
        // built-in default.
        Session.setServer(app, null)
        ApiConfig.serverOverride = null
        val intro = launch(IntroActivity::class.java)
        intro.findViewById<TextView>(R.id.wordmark).performLongClick()
        assertEquals("https://api.taskhub.example", texts(dialogRoot()).filterIsInstance<EditText>().single().text.toString())
        (latestDialog() as AlertDialog).dismiss()

        // The surrounding spaces check trimming: Session must hold the URL without them.
        saveServer(intro, " ${server.url()} ")
        assertEquals(server.url(), Session.server(app))
        assertEquals("Servidor: ${server.url()}", ShadowToast.getTextOfLatestToast())
        val legal = intro.findViewById<TextView>(R.id.legal_text)
        (legal.text as Spanned).getSpans(0, 1000, ClickableSpan::class.java).first().onClick(legal)
        assertEquals("${server.url()}/legal/termos.md", shadowOf(intro).nextStartedActivity.dataString)
        val code = authorize("rui@example.pt", "Rui Costa", "tasker")
        launch(IntroActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${ApiConfig.REDIRECT_URI}?code=$code")))
        waitFor { Session.isLoggedIn(app) }
        assertEquals("Rui Costa", Session.user(app)!!.name)
        assertTrue(api("GET", "notifications/count", Session.token(app)).contains("\"unread\""))

        Session.clear(app)
        // Session.clear comes first, since a stored session makes the intro forward to
        // MainActivity. Saving empty text then drops the stored server, and ApiConfig falls back
        // to the default.
        saveServer(launch(IntroActivity::class.java), "")
        assertNull(Session.server(app))
        assertEquals("https://api.taskhub.example", ApiConfig.getBaseUrl())
    }

    /**
     * Both labels must open the server's authorize page, which is fetched to confirm it serves the
     * login form.
     */
    @Test fun loginAndSignupOpenTheAuthorizeUrl() {
        val intro = launch(IntroActivity::class.java)
        val root = intro.window.decorView
        for (label in listOf("Entrar", "Criar conta")) {
            tap(root, label)
            val view = shadowOf(intro).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue(view.dataString!!.startsWith("${server.url()}/authorize?"))
            assertTrue(URL(view.dataString).readText().contains("Entrar no Biscate"))
        }

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, and
        // the intro must answer with the auth_unavailable toast.
        shadowOf(app).checkActivities(true)
        tap(root, "Entrar")
        assertEquals(app.getString(R.string.auth_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test fun badOrMissingCodeShowsAuthBadCode() {
        val bad = app.getString(R.string.auth_bad_code)
        launch(IntroActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(ApiConfig.REDIRECT_URI)))
        assertEquals(bad, ShadowToast.getTextOfLatestToast())
        val intro = launch(IntroActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${ApiConfig.REDIRECT_URI}?code=nope")))
        // An unknown code is only rejected after the server exchange, so the test waits for the
        // second toast. The session stays empty, MainActivity is never started and the intro stays
        // open.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals(bad, ShadowToast.getTextOfLatestToast())
        assertFalse(Session.isLoggedIn(app))
        assertTrue(started().none { it.component?.className == MainActivity::class.java.name })
        assertFalse(intro.isFinishing)
    }

    /** Taps the Google button and hands [data] back as Play services' sign-in activity would. */
    private fun google(intro: Activity, data: Intent) {
        tap(intro.window.decorView, "Continuar com Google")
        // nextStartedActivityForResult pops the sign-in request, and receiveResult matches its
        // intent to hand RESULT_OK and data back to the activity.
        val request = shadowOf(intro).nextStartedActivityForResult
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    private fun account(idToken: String?): Intent {
        // This JSON is read by GoogleSignInAccount.zab into an account. A null idToken leaves out
        // tokenId, which the failure test relies on.
        val json = JSONObject().put("id", "g1").put("email", "g@gmail.com").put("expirationTime", "9999999999")
            .put("obfuscatedIdentifier", "x").put("grantedScopes", org.json.JSONArray())
        idToken?.let { json.put("tokenId", it) }
        return Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(json.toString()))
    }

    @Test fun googleSignInSavesTheSessionAndOpensMain() {
        val intro = launch(IntroActivity::class.java)
        google(intro, account("google-id-token"))
        waitFor { intro.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        val user = Session.user(app)!!
        assertEquals("Utilizador Google", user.name)
        assertTrue(user.id.isNotBlank())
        assertTrue(api("GET", "account/profile", Session.token(app)).contains("\"complete\""))
    }

    /**
     * Three results on one intro, in order. An account without an ID token toasts the failure. A
     * cancelled status shows nothing, so the count stays 1. A valid account with the server
     * stopped toasts the failure again.
     */
    @Test fun googleFailuresToastAndCancelDoesNot() {
        val failed = app.getString(R.string.auth_google_failed)
        val intro = launch(IntroActivity::class.java)
        google(intro, account(null))
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        google(intro, Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        assertEquals(1, ShadowToast.shownToastCount())
        server.stop()
        google(intro, account("google-id-token"))
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        assertFalse(Session.isLoggedIn(app))
        assertFalse(intro.isFinishing)
    }

    @Test fun legalLabelsOpenTheirDocuments() {
        val intro = launch(IntroActivity::class.java)
        val legal = intro.findViewById<TextView>(R.id.legal_text)
        val text = legal.text as Spanned
        // Every ClickableSpan is clicked and the text it covers is mapped to the URL it started,
        // so a wrong or missing link fails the map comparison.
        val opened = text.getSpans(0, text.length, ClickableSpan::class.java).associate { span ->
            span.onClick(legal)
            text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString() to shadowOf(intro).nextStartedActivity.dataString
        }
        assertEquals(mapOf("Termos e Condições" to ApiConfig.getTermsUrl(), "Regras da Comunidade" to ApiConfig.getGuidelinesUrl(),
            "Política de Privacidade" to ApiConfig.getPrivacyUrl()), opened)
        // Each served document must begin with a Markdown heading repeating its label.
        opened.forEach { (label, url) -> assertTrue(URL(url).readText().startsWith("# $label")) }
    }
}
