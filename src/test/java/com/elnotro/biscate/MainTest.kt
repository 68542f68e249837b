/*
 * Robolectric tests of MainActivity's tabs and the screens they open: home shortcuts, the browse
 * list with search, sort, filter and location, the own-tasks filter, messages and a thread,
 * account rows with logout, settings sections and the dashboard. Each test first creates users,
 * tasks, bids and messages through the API helpers, then launches the activity and reads only what
 * is on screen. page() picks the one visible tab fragment, cards() reads the task list, and nav()
 * taps the bottom bar. The tall screen qualifier lets the RecyclerView lay out every card, since
 * cards() only sees laid-out children.
 */
package com.elnotro.biscate

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.MainActivity
import com.elnotro.biscate.ui.account.DashboardActivity
import com.elnotro.biscate.ui.account.NotificationsActivity
import com.elnotro.biscate.ui.account.SettingsListActivity
import com.elnotro.biscate.ui.chat.MessageThreadActivity
import com.elnotro.biscate.ui.detail.TaskDetailActivity
import com.elnotro.biscate.ui.intro.IntroActivity
import com.elnotro.biscate.ui.post.PostTaskActivity
import com.elnotro.biscate.ui.profile.ProfileGateActivity
import com.elnotro.biscate.ui.profile.PublicProfileActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.BiscateServer
import java.time.Duration

/** A tall screen, so the lists lay out every card. */
@Config(qualifiers = "w411dp-h1600dp")
class MainTest : StubTest() {

    /**
     * Without a tab no extra is added, so the activity picks its own start tab. The tests use 1
     * for browse, 2 for own tasks, 3 for messages and 4 for account.
     */
    private fun main(tab: Int? = null): MainActivity = launch(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { if (tab != null) putExtra(MainActivity.EXTRA_TAB, tab) })

    /** The view of the one tab fragment not hidden. */
    private fun MainActivity.page(): View = supportFragmentManager.fragments.single { !it.isHidden }.requireView()

    /**
     * Searches only the second child of the content root's first view group, where the bottom bar
     * sits. This keeps a tab label from matching the same words in a page, for example the
     * messages title.
     */
    private fun MainActivity.nav(label: String) =
        tap((findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1), label)

    /**
     * Pops the next activity this MainActivity started, so each call checks one new start.
     */
    private fun MainActivity.next(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Depth-first, pre-order list of a view and all its descendants, root first.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** Titles of the task cards the shown list holds, in order. */
    private fun MainActivity.cards(): List<String> {
        // The page must hold exactly one RecyclerView. A hidden list, shown when the empty or
        // error state replaces it, counts as no cards.
        val rv = all(page()).filterIsInstance<RecyclerView>().single()
        // A card's title is taken as its first TextView, in view order.
        return if (!rv.isShown) emptyList() else (0 until rv.childCount).map { texts(rv.getChildAt(it)).first().text.toString() }
    }

    private fun tapIcon(root: View, desc: String) {
        // Icons carry no text, so they are found by content description, and only a shown one is
        // kept.
        var v = ArrayList<View>().also { root.findViewsWithText(it, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first { it.isShown }
        // The described view may not be clickable itself, so the walk climbs to the nearest
        // ancestor with a click listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = latestDialog() as AlertDialog
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Each label is matched against the adapter item's toString and item-clicked. Several labels
     * tick several rows of a multi-choice list, and the looper is idled once after all of them.
     */
    private fun pick(vararg labels: String) {
        val lv = dialog().listView
        labels.forEach { label ->
            val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == label }
            lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every bid here is 2000 cents with the same message. Only its existence matters to the tests.
     */
    private fun bid(task: String, token: String) = api("POST", "tasks/$task/bids", token, """{"amount_in_cents":2000,"message":"Posso"}""")
    /**
     * Returns a JSON fragment starting with a comma, meant to be appended to postTask's extra
     * fields.
     */
    private fun at(name: String, lat: Double, lng: Double) = ""","location":{"name":"$name","lat":$lat,"lng":$lng}"""

    /** Four tasks of another user; Ana signed in. Recent first: armário, muro, site, casa. */
    private fun browseTasks() {
        // Prices in cents: casa 3000, site 40000, muro 50000, armário 30000. The site is remote
        // and has no location.
        val bruno = signIn("bruno@example.pt", "Bruno Costa")
        postTask(bruno, "Limpar a casa", 3000, ""","category":"limpeza"""" + at("Amadora", 38.7538, -9.2308))
        postTask(bruno, "Montar um site", 40000, ""","category":"montagem","remote":true""")
        postTask(bruno, "Pintar o muro", 50000, ""","category":"pintura"""" + at("Lisboa", 38.7369, -9.1427))
        postTask(bruno, "Montar um armário", 30000, ""","category":"montagem"""" + at("Cascais", 38.6979, -9.4215))
        signIn("ana@example.pt", "Ana Silva")
    }

    /**
     * Sets the last known network location in central Lisbon, which the distance sort and filter
     * read.
     */
    private fun MainActivity.locateInLisbon() = shadowOf(getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 38.7223; longitude = -9.1393 })

    /**
     * Each tab must show its page title. A recreated activity keeps the selected tab. Back from a
     * non-home tab returns home first, and only a second back finishes.
     */
    @Test fun tabsShowTheirPagesExtraTabOpensOneAndBackReturnsHome() {
        signIn("ana@example.pt", "Ana Silva")
        val m = main()
        listOf("Procurar" to "Procurar tarefas", "As minhas" to "As minhas tarefas", "Mensagens" to "Mensagens",
            "Conta" to "Terminar sessão", "Início" to "Despacha a tua lista").forEach { (label, title) ->
            m.nav(label)
            assertNotNull(label, find(m.page(), title))
        }
        // buildActivity gets no tab extra. recreate() stands for a configuration change, and the
        // restored activity must still show the own-tasks page.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.get().nav("As minhas")
        val recreated = c.recreate().get()
        assertNotNull(find(recreated.page(), "As minhas tarefas"))
        recreated.nav("Início")
        assertNotNull(find(recreated.page(), "Despacha a tua lista"))
        val onMessages = main(3)
        assertNotNull(find(onMessages.page(), "Mensagens"))
        onMessages.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(find(onMessages.page(), "Despacha a tua lista"))
        assertFalse(onMessages.isFinishing)
        onMessages.onBackPressed()
        assertTrue(onMessages.isFinishing)
    }

    /**
     * The greeting uses the first name only. The prompt and the publish button both open
     * PostTaskActivity, and a category chip switches to browse filtered to that category.
     */
    @Test fun homeGreetsAndOpensPostBrowseAndNotifications() {
        val bruno = signIn("bruno@example.pt", "Bruno Costa")
        postTask(bruno, "Limpar a casa", extra = ""","category":"limpeza"""")
        postTask(bruno, "Cortar a relva", extra = ""","category":"jardinagem"""")
        postTask(bruno, "Levar o sofá", extra = ""","category":"mudancas"""")
        signIn("ana@example.pt", "Ana Silva")
        val m = main()
        val home = m.page()
        assertTrue(texts(home).any { it.text.toString() == "Olá, Ana" })
        tap(home, "Em poucas palavras")
        assertEquals(PostTaskActivity::class.java.name, m.next().component!!.className)
        tap(home, "Publicar uma tarefa")
        assertEquals(PostTaskActivity::class.java.name, m.next().component!!.className)
        tapIcon(home, "Avisos")
        assertEquals(NotificationsActivity::class.java.name, m.next().component!!.className)

        // Jardim must narrow browse to the one jardinagem task. Returning home and picking
        // Mudanças must replace that filter, not add to it.
        tap(home, "Jardim")
        assertNotNull(find(m.page(), "Procurar tarefas"))
        waitFor { m.cards() == listOf("Cortar a relva") }
        m.nav("Início")
        tap(m.page(), "Mudanças")
        waitFor { m.cards() == listOf("Levar o sofá") }
    }

    /**
     * Browse hides the signed-in user's own task and lists the others newest first. The search
     * dialog's text then narrows them to the matching title.
     */
    @Test fun browseListsOthersTasksSearchesAndOpensOne() {
        val bruno = signIn("bruno@example.pt", "Bruno Costa")
        postTask(bruno, "Limpar a casa")
        val muro = postTask(bruno, "Pintar o muro")
        val ana = signIn("ana@example.pt", "Ana Silva")
        postTask(ana, "Regar as plantas")
        val m = main(1)
        waitFor { m.cards() == listOf("Pintar o muro", "Limpar a casa") }
        tapIcon(m.page(), "Procurar")
        texts(dialogRoot()).filterIsInstance<EditText>().single().setText("muro")
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor { m.cards() == listOf("Pintar o muro") }
        tap(m.page(), "Pintar o muro")
        val open = m.next()
        assertEquals(TaskDetailActivity::class.java.name, open.component!!.className)
        assertEquals(muro, open.getStringExtra("task_id"))
    }

    /**
     * The default order is newest first. Price high-first gives 50000, 40000, 30000, 3000: muro,
     * site, armário, casa.
     */
    @Test fun browseSortsAndAsksForLocationToSortByDistance() {
        browseTasks()
        val m = main(1)
        waitFor { m.cards() == listOf("Montar um armário", "Pintar o muro", "Montar um site", "Limpar a casa") }
        tap(m.page(), "Ordenar"); pick("Preço: mais alto primeiro")
        waitFor { m.cards() == listOf("Pintar o muro", "Montar um site", "Montar um armário", "Limpar a casa") }

        // Stands in for the system dialog by dispatching the result under the
        // "@android:requestPermissions:" key that the AndroidX permission launcher receives, with
        // one result per requested name.
        fun answerPermission(result: Int) {
            val req = shadowOf(m).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in req.requestedPermissions)
            shadowOf(m).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(req.requestedPermissions.size) { result }))
            shadowOf(Looper.getMainLooper()).idle()
        }
        tap(m.page(), "Ordenar"); pick("Mais perto de mim")
        // Denial must toast sort_distance_unavailable and fall back to newest first.
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.sort_distance_unavailable), ShadowToast.getTextOfLatestToast())
        waitFor { m.cards() == listOf("Montar um armário", "Pintar o muro", "Montar um site", "Limpar a casa") }

        // The toast from the denial is cleared, so the final assertNull checks only new toasts.
        ShadowToast.reset()
        tap(m.page(), "Ordenar"); pick("Mais perto de mim")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        m.locateInLisbon()
        answerPermission(PackageManager.PERMISSION_GRANTED)
        // From the Lisbon fix, muro is about 1.6 km away, casa in Amadora about 8.7 km and armário
        // in Cascais about 25 km. The remote site has no location and comes last.
        waitFor { m.cards() == listOf("Pintar o muro", "Limpar a casa", "Montar um armário", "Montar um site") }
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    /**
     * GPS is enabled but no fix is set, so a location lookup is still pending when the activity is
     * destroyed. Advancing the clock 3 seconds must produce no toast from it.
     */
    @Test fun browseLeftWhileLocatingRunsNothingLater() {
        signIn("ana@example.pt", "Ana Silva")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, 1)).setup()
        shadowOf(c.get().getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tap(c.get().page(), "Ordenar"); pick("Mais perto de mim")
        c.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun browseFilterSheetNarrowsTheListAndResetBringsItBack() {
        browseTasks()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val m = main(1)
        m.locateInLisbon()
        val everything = listOf("Montar um armário", "Pintar o muro", "Montar um site", "Limpar a casa")
        waitFor { m.cards() == everything }
        tap(m.page(), "Filtrar")
        val sheet = dialog()
        val root = sheet.window!!.decorView
        // The categories picker returns two choices, and the sheet summarises them as 2
        // selecionadas.
        tap(root, "CATEGORIAS"); pick("Limpeza", "Montagem"); press(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertNotNull(find(root, "2 selecionadas"))
        find(root, "Presencial")!!.performClick()
        // A DPAD right key moves the second slider one step, with no drag needed.
        all(root).filterIsInstance<SeekBar>()[1].onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        press(sheet, AlertDialog.BUTTON_POSITIVE)
        // Limpeza and Montagem keep casa, site and armário. Presencial drops the remote site, and
        // the slider step leaves only armário. The button counts three active filters.
        waitFor { m.cards() == listOf("Montar um armário") }
        assertNotNull(find(m.page(), "Filtrar (3)"))

        tap(m.page(), "Filtrar (3)")
        val again = dialog()
        // The neutral reset must leave the sheet open and put the slider label back to Sem limite.
        // Confirming then restores the full list and the plain label.
        press(again, AlertDialog.BUTTON_NEUTRAL)
        assertTrue(again.isShowing)
        assertNotNull(find(again.window!!.decorView, "Sem limite"))
        press(again, AlertDialog.BUTTON_POSITIVE)
        waitFor { m.cards() == everything }
        assertTrue(texts(m.page()).any { it.text.toString() == "Filtrar" })
    }

    /**
     * The first user has nothing to browse, so the empty state and its publish button appear.
     */
    @Test fun browseShowsEmptyAndErrorStatesAndRetries() {
        signIn("ana@example.pt", "Ana Silva")
        val m = main(1)
        await({ m.page() }, "Não há tarefas com estes filtros.")
        tap(m.page(), "Publicar uma tarefa")
        assertEquals(PostTaskActivity::class.java.name, m.next().component!!.className)

        val port = server.port()
        // With the server stopped, a search must show the error state.
        server.stop()
        tapIcon(m.page(), "Procurar")
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        await({ m.page() }, "Não foi possível carregar as tarefas.")
        // The server restarts on the same port, so the address the app already uses works again. A
        // task is posted, and the first user signs in again before the retry must list it.
        server = BiscateServer.start(port)
        postTask(signIn("bruno@example.pt", "Bruno Costa"), "Limpar a casa")
        signIn("ana@example.pt", "Ana Silva")
        tap(m.page(), "Tentar outra vez")
        waitFor { m.cards() == listOf("Limpar a casa") }
    }

    @Test fun myTasksListsOwnTasksAndFiltersThoseWithOffers() {
        // The second user's bid gives one of the first user's two tasks an offer.
        val bruno = signIn("bruno@example.pt", "Bruno Costa", "airtasker")
        completeProfile(bruno)
        postTask(bruno, "Tarefa do Bruno")
        val ana = signIn("ana@example.pt", "Ana Silva")
        postTask(ana, "Regar as plantas")
        bid(postTask(ana, "Levar o sofá"), bruno)
        val m = main(2)
        waitFor { m.cards() == listOf("Levar o sofá", "Regar as plantas") }
        tap(m.page(), "Todas"); pick("Com propostas")
        waitFor { m.cards() == listOf("Levar o sofá") }
        // The filter label is taken as the page's second TextView. Its text must follow the chosen
        // option.
        val label = texts(m.page())[1]
        assertEquals("Com propostas", label.text.toString())
        tap(label, "Com propostas"); pick("Todas")
        waitFor { m.cards() == listOf("Levar o sofá", "Regar as plantas") }
    }

    /**
     * A bid plus a private message make one unread conversation. The list must show the sender,
     * task title and count 1, and tapping the message must open the thread for that task.
     */
    @Test fun messagesShowUnreadConversationAndTheThreadSends() {
        val bruno = signIn("bruno@example.pt", "Bruno Costa", "airtasker")
        completeProfile(bruno)
        val ana = signIn("ana@example.pt", "Ana Silva")
        val id = postTask(ana, "Levar o sofá")
        bid(id, bruno)
        api("POST", "tasks/$id/private_messages", bruno, """{"body":"Posso ir amanhã"}""")
        val m = main(3)
        await({ m.page() }, "Bruno Costa")
        assertTrue(texts(m.page()).any { it.text.toString() == "1" })
        assertNotNull(find(m.page(), "Levar o sofá"))
        tap(m.page(), "Posso ir amanhã")
        val open = m.next()
        assertEquals(MessageThreadActivity::class.java.name, open.component!!.className)
        assertEquals(id, open.getStringExtra("task_id"))

        val thread = launch(MessageThreadActivity::class.java, open)
        val root = thread.window.decorView
        await({ root }, "Posso ir amanhã")
        assertNotNull(find(root, "Bruno Costa"))
        val input = texts(root).filterIsInstance<EditText>().single()
        input.setText("Combinado, até amanhã")
        tapIcon(root, "Enviar")
        await({ root }, "Combinado, até amanhã")
        val seen = JSONArray(api("GET", "tasks/$id/private_messages", bruno))
        // Index 1 because the other user's message comes first in the thread as the server returns
        // it.
        assertEquals("Combinado, até amanhã", seen.getJSONObject(1).getString("body"))

        // Leaving and returning to the tab reloads the list. The sent text must become the preview
        // and the unread badge must disappear.
        m.nav("Início"); m.nav("Mensagens")
        waitFor { find(m.page(), "Combinado, até amanhã") != null && texts(m.page()).none { it.text.toString() == "1" } }

        // With the server down, a failed send must toast and keep the typed text in the input, so
        // nothing is lost.
        server.stop()
        input.setText("Outra")
        tapIcon(root, "Enviar")
        waitFor { ShadowToast.getTextOfLatestToast() == "A mensagem não foi enviada." }
        assertEquals("Outra", input.text.toString())
    }

    @Test fun accountHeaderRowsOpenTheirScreensAndLogOutClearsTheSession() {
        signIn("ana@example.pt", "Ana Silva")
        val me = Session.user(app)!!.id
        val m = main(4)
        assertNotNull(find(m.page(), "Ana Silva"))
        assertNotNull(find(m.page(), "ana@example.pt"))
        // The label doubles as the assertion message, so a failure names the row that opened the
        // wrong screen.
        fun opens(label: String, cls: Class<*>): Intent {
            tap(m.page(), label)
            return m.next().also { assertEquals(label, cls.name, it.component!!.className) }
        }
        assertEquals(me, opens("Ver perfil público", PublicProfileActivity::class.java).getStringExtra("user_id"))
        opens("Editar perfil", ProfileGateActivity::class.java)
        // All four rows open the same settings screen and differ only by the section extra.
        listOf("Pagamentos" to "payments", "Notificações" to "notifications", "Dados pessoais" to "personal",
            "Alertas de tarefas" to "alerts").forEach { (label, section) ->
            assertEquals(section, opens(label, SettingsListActivity::class.java).getStringExtra("section"))
        }
        opens("Painel", DashboardActivity::class.java)
        // Logging out must clear the token, open the intro and finish MainActivity.
        opens("Terminar sessão", IntroActivity::class.java)
        assertNull(Session.token(app))
        assertTrue(m.isFinishing)
    }

    /**
     * After logging out and signing in again through the code flow, the own-tasks tab must still
     * list the task posted before, on the same server.
     */
    @Test fun logOutKeepsTheServerSoSigningInAgainSeesOwnTasks() {
        postTask(signIn("ana@example.pt", "Ana Silva"), "Regar as plantas")
        val m = main(4)
        tap(m.page(), "Terminar sessão")
        assertEquals(IntroActivity::class.java.name, m.next().component!!.className)
        val code = authorize("ana@example.pt", "Ana Silva", "tasker")
        val back = launch(IntroActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${ApiConfig.REDIRECT_URI}?code=$code")))
        waitFor { shadowOf(back).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        val again = main(2)
        waitFor { again.cards() == listOf("Regar as plantas") }
    }

    @Test fun settingsSectionsAndDashboardShowTheirRows() {
        mapOf(
            "personal" to listOf("Dados pessoais", "Completar perfil", "Alterar palavra-passe", "Número de telemóvel", "Apagar conta"),
            "notifications" to listOf("Notificações", "Pagamentos e recibos", "Novidades das tuas tarefas", "Lembretes",
                "Alertas por palavra-chave", "Tarefas recomendadas", "Dicas úteis", "Novidades do Biscate"),
            "payments" to listOf("Pagamentos", "Histórico de pagamentos", "Métodos de pagamento"),
            "alerts" to listOf("Alertas de tarefas", "Cria um alerta", "Criar alerta", "Ver alertas"),
        ).forEach { (section, rows) ->
            val a = launch(SettingsListActivity::class.java, Intent(app, SettingsListActivity::class.java).putExtra("section", section))
            // Only shown TextViews count. The first one is the section title, and the rows are
            // matched by prefix, since a row may carry more text after its label.
            val shown = texts(a.window.decorView).filter { it.isShown }
            assertEquals(rows.first(), shown.first().text.toString())
            rows.forEach { row -> assertTrue(row, shown.any { it.text.toString().startsWith(row) }) }
            if (section == "personal") {
                tap(a.window.decorView, "Completar perfil")
                assertEquals(ProfileGateActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
                tap(a.window.decorView, "Apagar conta")
                assertEquals("Disponível em breve", ShadowToast.getTextOfLatestToast())
            }
        }
        val d = launch(DashboardActivity::class.java).window.decorView
        // The dashboard must show both tiers with their fee rates and the earnings heading.
        listOf("Painel", "Bronze", "Taxa de serviço de 15%", "Prata", "Taxa de serviço de 13,75%", "Ganhos nos últimos 30 dias")
            .forEach { assertNotNull(it, find(d, it)) }
    }
}
