package com.elnotro.biscate

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.elnotro.biscate.data.ApiClient
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.feed.FeedActivity
import com.elnotro.biscate.ui.intro.IntroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

class FeedTest : StubTest() {

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val calls = ApiClient::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(null) as ThreadPoolExecutor
    /** Waits until no ApiClient request is in flight (the first event poll has answered). */
    private fun settle() = waitFor { calls.activeCount == 0 && calls.queue.isEmpty() }

    @Test fun feedListsSearchesShowsMineAndLogsOut() {
        val bob = signIn("bob@example.pt", "Bob")
        postTask(bob, "Limpar o jardim")
        postTask(bob, "Montar um roupeiro")
        val ana = signIn("ana@example.pt", "Ana Silva")
        postTask(ana, "Pintar a sala", extra = ""","location":{"name":"Porto","lat":41.15,"lng":-8.61}""")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 38.7223; longitude = -9.1393 })
        val feed = launch(FeedActivity::class.java)
        val root = feed.window.decorView
        await({ root }, "Limpar o jardim")
        assertNotNull(find(root, "Montar um roupeiro"))
        assertNull(find(root, "Pintar a sala"))
        assertNotNull(find(root, "Olá, Ana Silva"))

        feed.findViewById<EditText>(R.id.search_input).setText("roupeiro")
        advance(300)
        settle()
        assertNotNull(find(root, "Limpar o jardim"))
        advance(150)
        waitFor { find(root, "Limpar o jardim") == null }
        assertNotNull(find(root, "Montar um roupeiro"))
        feed.findViewById<EditText>(R.id.search_input).setText("")
        advance(450)

        tap(root, "As minhas")
        await({ root }, "Pintar a sala")
        assertNull(find(root, "Montar um roupeiro"))

        tap(root, "Terminar sessão")
        val dialog = latestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Session.isLoggedIn(app))
        assertEquals(IntroActivity::class.java.name, shadowOf(feed).nextStartedActivity.component!!.className)
        assertTrue(feed.isFinishing)
    }

    @Test fun pollingReloadsOnNewEventsAndTheBannerMarksRead() {
        val bob = signIn("bob@example.pt", "Bob", "airtasker")
        completeProfile(bob)
        val ana = signIn("ana@example.pt", "Ana")
        val feed = launch(FeedActivity::class.java)
        val root = feed.window.decorView
        await({ root }, "Ainda não há tarefas.")
        val banner = feed.findViewById<View>(R.id.notifications_banner)
        assertEquals(View.GONE, banner.visibility)
        settle()

        postTask(bob, "Lavar o carro")
        val mine = postTask(ana, "Montar um roupeiro")
        api("POST", "tasks/$mine/bids", bob, """{"amount_in_cents":2000,"message":"Posso amanhã"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(find(root, "Lavar o carro"))
        advance(5000)
        await({ root }, "Lavar o carro")
        await({ root }, "Tens 1 aviso novo")

        tap(root, "Tens 1 aviso novo")
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertNotNull(find(dialogRoot(), "Bob fez uma proposta"))
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { banner.visibility == View.GONE }
        assertTrue(api("GET", "notifications/count", ana).contains("\"unread\":0"))
    }
}
