/*
 * Robolectric tests of the notifications screen. A bid and a private message give the task owner
 * two unread notices, each marked Novo, and opening the screen must bring the server's unread
 * count to zero. Tapping a notice opens its task. The empty state's button opens browse, and the
 * offline state must recover through its retry button once the server is back.
 */
package com.elnotro.biscate

import com.elnotro.biscate.ui.MainActivity
import com.elnotro.biscate.ui.account.NotificationsActivity
import com.elnotro.biscate.ui.detail.TaskDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.BiscateServer

class NotificationsTest : StubTest() {

    @Test fun noticesShowOpenTheirTaskAndAreMarkedRead() {
        val bob = signIn("bob@example.pt", "Bob", "airtasker")
        completeProfile(bob)
        val ana = signIn("ana@example.pt", "Ana")
        val task = postTask(ana, "Montar um roupeiro")
        api("POST", "tasks/$task/bids", bob, """{"amount_in_cents":2000,"message":"Posso amanhã"}""")
        api("POST", "tasks/$task/private_messages", bob, """{"body":"Tenho ferramentas"}""")

        val screen = launch(NotificationsActivity::class.java)
        val root = screen.window.decorView
        await({ root }, "Nova mensagem de Bob")
        assertNotNull(find(root, "Bob fez uma proposta de"))
        assertEquals(2, texts(root).count { it.isShown && it.text.toString() == "Novo" })
        // Polled, because the read marking follows the list load rather than the launch. It is
        // checked with the owner's token.
        waitFor { api("GET", "notifications/count", ana).contains("\"unread\":0") }

        tap(root, "Bob fez uma proposta de")
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(TaskDetailActivity::class.java.name, open.component!!.className)
        assertEquals(task, open.getStringExtra(TaskDetailActivity.EXTRA_TASK_ID))
    }

    @Test fun emptyStateOpensBrowseAndOfflineStateRetries() {
        signIn("ana@example.pt", "Ana")
        val empty = launch(NotificationsActivity::class.java)
        await({ empty.window.decorView }, "Ainda não tens avisos.")
        tap(empty.window.decorView, "Procurar tarefas")
        val browse = shadowOf(empty).nextStartedActivity
        assertEquals(MainActivity::class.java.name, browse.component!!.className)
        // A default of -1 makes a missing tab extra fail instead of passing.
        assertEquals(1, browse.getIntExtra(MainActivity.EXTRA_TAB, -1))
        assertTrue(empty.isFinishing)

        val port = server.port()
        server.stop()
        val screen = launch(NotificationsActivity::class.java)
        val root = screen.window.decorView
        await({ root }, "Sem ligação ao servidor.")
        // The server restarts on the same port, and the user signs in again before the retry must
        // show the empty state.
        server = BiscateServer.start(port)
        signIn("ana@example.pt", "Ana")
        tap(root, "Tentar outra vez")
        await({ root }, "Ainda não tens avisos.")
    }
}
