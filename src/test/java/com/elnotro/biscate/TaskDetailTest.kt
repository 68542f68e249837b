package com.elnotro.biscate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.detail.TaskDetailActivity
import com.elnotro.biscate.ui.profile.ProfileGateActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TaskDetailTest : StubTest() {
    private val posterMail = "ana@example.pt"
    private val bidderMail = "rui@example.pt"
    private lateinit var p: String
    private lateinit var b: String
    private lateinit var bidderId: String

    @Before fun users() {
        p = signIn(posterMail, "Ana Poster", "tasker")
        b = signIn(bidderMail, "Rui Bidder", "airtasker")
        bidderId = Session.user(app)!!.id
    }

    private fun asPoster() = signIn(posterMail)
    private fun asBidder() = signIn(bidderMail)

    /** A task posted by the poster, moved on through the api: 1 offered, 2 accepted, 3 time proposed by the bidder, 4 scheduled, 5 completed, 6 paid. */
    private fun taskAt(step: Int): String {
        val id = postTask(p, "Montar estante IKEA")
        if (step == 0) return id
        completeProfile(b)
        val bid = JSONObject(api("POST", "tasks/$id/bids", b, """{"amount_in_cents":2000,"message":"Tenho ferramentas"}""")).getString("id")
        if (step >= 2) api("POST", "bids/$bid/accept", p, "{}")
        if (step >= 3) {
            val t = JSONObject(api("POST", "tasks/$id/proposed_times", b, """{"starts_at":"2026-07-20T09:30:00Z"}""")).getString("id")
            if (step >= 4) api("PUT", "tasks/$id/proposed_times/$t/accept", p, "{}")
        }
        if (step >= 5) api("POST", "tasks/$id/complete", b, "{}")
        if (step >= 6) api("POST", "tasks/$id/payments/release", p, "{}")
        return id
    }

    private fun open(id: String): TaskDetailActivity = launch(TaskDetailActivity::class.java,
        Intent(app, TaskDetailActivity::class.java).putExtra(TaskDetailActivity.EXTRA_TASK_ID, id))

    private fun Activity.root(): View = window.decorView
    private fun act(a: Activity, label: String) { await({ a.root() }, label); tap(a.root(), label) }
    private fun stored(id: String) = JSONObject(api("GET", "tasks/$id", p))
    private fun dialog() = latestDialog() as AlertDialog
    private fun field(hint: String) = texts(dialogRoot()).first { it.hint?.toString() == hint } as EditText

    private fun positive() {
        shadowOf(Looper.getMainLooper()).idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pick(i: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = dialog().listView
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun byDescription(v: View, d: String): View? = if (v.contentDescription == d) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { byDescription(g.getChildAt(it), d) } }

    private fun tapMenu(a: Activity, item: Int) {
        var v = byDescription(a.root(), "Mais")!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        pick(item)
    }

    @Test fun showsTheTaskToABidder() {
        val id = taskAt(0)
        val a = open(id)
        await({ a.root() }, "Montar estante IKEA")
        listOf("25,00 €", "Ana Poster", "Orçamento", "Lisboa", "Fazer proposta", "Ainda sem propostas.").forEach {
            assertTrue(it, find(a.root(), it) != null)
        }
    }

    @Test fun bidWithIncompleteProfileGoesThroughTheGateThenTheDialog() {
        val id = taskAt(0)
        val a = open(id)
        act(a, "Fazer proposta")
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        val gate = shadowOf(a).peekNextStartedActivityForResult().intent
        assertEquals(ProfileGateActivity::class.java.name, gate.component!!.className)

        completeProfile(b)
        shadowOf(a).receiveResult(gate, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        field("Valor em euros").setText("20,50")
        field("Mensagem para o cliente").setText("Posso amanhã")
        positive()
        await({ a.root() }, "Já fizeste uma proposta")
        assertTrue(find(a.root(), "20,50 €") != null && find(a.root(), "Pendente") != null)
        val t = stored(id)
        val bid = t.getJSONArray("bids").getJSONObject(0)
        assertEquals("offered", t.getString("status"))
        assertEquals(2050, bid.getInt("amount_in_cents"))
        assertEquals("Posso amanhã", bid.getString("message"))
    }

    @Test fun bidWithCompleteProfileOpensTheDialogAndRejectsABadAmount() {
        val id = taskAt(0)
        completeProfile(b)
        val a = open(id)
        act(a, "Fazer proposta")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNull(shadowOf(a).peekNextStartedActivityForResult())
        field("Valor em euros").setText("0")
        positive()
        assertTrue(dialog().isShowing)
        assertEquals("Indica um valor válido", field("Valor em euros").error)
        assertEquals(0, stored(id).getJSONArray("bids").length())

        field("Valor em euros").setText("15")
        positive()
        waitFor { !dialog().isShowing }
        assertEquals(1500, stored(id).getJSONArray("bids").getJSONObject(0).getInt("amount_in_cents"))
    }

    @Test fun posterAcceptsABid() {
        val id = taskAt(1)
        asPoster()
        val a = open(id)
        await({ a.root() }, "Rui Bidder")
        tap(a.root(), "Aceitar")
        await({ a.root() }, "Preço acordado")
        assertTrue(find(a.root(), "Propor horário") != null && find(a.root(), "Aceite") != null)
        assertTrue(find(a.root(), "Proposta aceite.") != null)
        val t = stored(id)
        assertEquals("accepted", t.getString("status"))
        assertEquals(bidderId, t.getString("airtasker_id"))
    }

    @Test fun participantProposesATime() {
        val id = taskAt(2)
        asPoster()
        val a = open(id)
        act(a, "Propor horário")
        field("AAAA-MM-DD HH:MM").setText("2026-07-20 09:30")
        positive()
        await({ a.root() }, "Proposto")
        val time = stored(id).getJSONArray("proposed_times").getJSONObject(0)
        assertEquals("2026-07-20T09:30:00Z", time.getString("starts_at"))
        assertEquals(Session.user(app)!!.id, time.getString("proposer_id"))
    }

    @Test fun otherParticipantConfirmsTheTime() {
        val id = taskAt(3)
        asPoster()
        val a = open(id)
        act(a, "Confirmar horário")
        await({ a.root() }, "Confirmado")
        val t = stored(id)
        assertEquals("scheduled", t.getString("status"))
        assertEquals("accepted", t.getJSONArray("proposed_times").getJSONObject(0).getString("status"))
    }

    @Test fun assigneeMarksComplete() {
        val id = taskAt(4)
        val a = open(id)
        act(a, "Marcar como concluída")
        await({ a.root() }, "Avaliar")
        assertEquals("completed", stored(id).getString("status"))
    }

    @Test fun posterReleasesThePayment() {
        val id = taskAt(5)
        asPoster()
        val a = open(id)
        act(a, "Libertar pagamento")
        await({ a.root() }, "Avaliar")
        assertEquals("paid", stored(id).getString("status"))
    }

    @Test fun participantReviewsOnce() {
        val id = taskAt(6)
        val a = open(id)
        act(a, "Avaliar")
        pick(1)
        await({ a.root() }, "★★★★")
        assertNull(find(a.root(), "Avaliar"))
        val review = stored(id).getJSONArray("reviews").getJSONObject(0)
        assertEquals(4, review.getInt("rating"))
        assertEquals(bidderId, review.getString("author_id"))
    }

    @Test fun posterCancelsAfterConfirming() {
        val id = taskAt(2)
        asPoster()
        val a = open(id)
        act(a, "Cancelar tarefa")
        assertTrue(find(dialogRoot(), "Queres mesmo cancelar esta tarefa?") != null)
        positive()
        await({ a.root() }, "Esta tarefa foi cancelada.")
        assertNull(find(a.root(), "Cancelar tarefa"))
        assertEquals("cancelled", stored(id).getString("status"))
    }

    @Test fun overflowRefreshesAndCloses() {
        val id = taskAt(0)
        asPoster()
        val a = open(id)
        await({ a.root() }, "Ainda sem propostas.")
        completeProfile(b)
        api("POST", "tasks/$id/bids", b, """{"amount_in_cents":1800,"message":"Hoje"}""")
        tapMenu(a, 0)
        await({ a.root() }, "Rui Bidder")
        assertFalse(a.isFinishing)
        tapMenu(a, 1)
        assertTrue(a.isFinishing)
    }

    @Test fun viewOnMapOpensAGeoIntentAndARemoteTaskHasNone() {
        val id = JSONObject(api("POST", "tasks", p,
            """{"title":"Pintar sala","description":"d","budget":9000,"location":{"name":"Rua Augusta, Lisboa"}}""")).getString("id")
        val a = open(id)
        act(a, "Ver no mapa")
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("geo:0,0?q=Rua%20Augusta%2C%20Lisboa", intent.dataString)

        val remote = JSONObject(api("POST", "tasks", p,
            """{"title":"Traduzir carta","description":"d","budget":3000,"remote":true}""")).getString("id")
        val r = open(remote)
        await({ r.root() }, "Remoto")
        assertNull(find(r.root(), "Ver no mapa"))
    }

    @Test fun failedAcceptShowsConflictThenForbiddenWording() {
        val id = taskAt(1)
        asPoster()
        val a = open(id)
        await({ a.root() }, "Aceitar")
        api("POST", "tasks/$id/cancel", p, "{}")
        tap(a.root(), "Aceitar")
        await({ a.root() }, "Esta ação já não é possível: a tarefa mudou entretanto.")
        asBidder()
        tap(a.root(), "Aceitar")
        await({ a.root() }, "Não tens permissão para fazer isto.")
        assertEquals("cancelled", stored(id).getString("status"))
    }
}
