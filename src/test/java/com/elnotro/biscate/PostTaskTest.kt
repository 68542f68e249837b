/*
 * Drives the task-posting screen through Robolectric against the stub server inherited from
 * StubTest. Inputs are filled by id, steps are advanced by tapping visible labels, and results are
 * checked both on screen (step headers, field errors, toasts, dialogs) and through direct API
 * calls, as another device would make them. Each test signs a user in first, because launched
 * activities use the session saved by that sign-in. The three tests cover a full post, per-step
 * validation that blocks both moving on and sending, and the back-press rules for discarding a
 * draft.
 */
package com.elnotro.biscate

import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.elnotro.biscate.ui.post.PostTaskActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PostTaskTest : StubTest() {

    /**
     * Reaches an input by resource id on the launched activity, so tests don't depend on hint or
     * label text for fields.
     */
    private fun PostTaskActivity.field(id: Int): EditText = findViewById(id)

    @Test fun threeStepsPostATaskOthersCanSee() {
        // The user who signs in last holds the app's session, so the task is posted as the second
        // user. The first token is only used for the direct visibility check at the end.
        val bob = signIn("bob@example.pt", "Bob", "airtasker")
        val ana = signIn("ana@example.pt", "Ana")
        val post = launch(PostTaskActivity::class.java)
        val root = post.window.decorView
        assertNotNull(find(root, "Passo 1 de 3"))
        post.field(R.id.title_input).setText("Montar um roupeiro")
        post.field(R.id.description_input).setText("PAX de 2 portas")
        tap(root, "Continuar")
        assertNotNull(find(root, "Passo 2 de 3"))
        post.field(R.id.location_input).setText("Lisboa")
        tap(root, "Continuar")
        assertNotNull(find(root, "Passo 3 de 3"))
        // The comma is the decimal separator, and the stored value checked below is 2550 cents, so
        // "25,50" is read as 25.50.
        post.field(R.id.price_input).setText("25,50")
        tap(root, "Publicar tarefa")
        // Publishing answers on ApiClient's threads, so the test idles the looper until the
        // activity finishes instead of asserting right after the tap.
        waitFor { post.isFinishing }
        assertEquals(app.getString(R.string.post_done), ShadowToast.getTextOfLatestToast())

        // With the poster's token, the mine list arrives as a bare JSON array, so JSONArray parses
        // it directly.
        val mine = JSONArray(api("GET", "tasks?mine=1", ana))
        assertEquals(1, mine.length())
        with(mine.getJSONObject(0)) {
            assertEquals("Montar um roupeiro", getString("title"))
            assertEquals("PAX de 2 portas", getString("description"))
            assertEquals(2550, getInt("price_in_cents"))
            assertEquals("Lisboa", getJSONObject("location").getString("name"))
        }
        // The other user's available feed must include the new task, and a substring check on the
        // raw body is enough for that.
        assertTrue(api("GET", "tasks?available=1", bob).contains("Montar um roupeiro"))
    }

    @Test fun eachStepRefusesBadInputAndSendsNothing() {
        val ana = signIn("ana@example.pt", "Ana")
        val post = launch(PostTaskActivity::class.java)
        val root = post.window.decorView
        // Types the value, taps Continuar and expects the field's error to equal the given string
        // resource, with the value as the assertion message. Clearing the error afterwards stops a
        // stale error from satisfying the next check.
        fun refused(id: Int, value: String, message: Int) {
            post.field(id).setText(value)
            tap(root, "Continuar")
            assertEquals(value, app.getString(message), post.field(id).error?.toString())
            post.field(id).error = null
        }
        refused(R.id.title_input, "", R.string.post_title_min)
        // Surrounding spaces don't help a short title pass: the padded short word is refused just
        // like an empty title.
        refused(R.id.title_input, "  Casa  ", R.string.post_title_min)
        post.field(R.id.title_input).setText("Casa nova")
        tap(root, "Continuar")
        refused(R.id.location_input, "   ", R.string.post_location_required)
        post.field(R.id.location_input).setText("Porto")
        tap(root, "Continuar")
        // Zero, non-numeric text, three decimal places and a negative amount are each refused on
        // the last step with the same message.
        for (price in listOf("0", "abc", "12,345", "-5")) {
            post.field(R.id.price_input).setText(price)
            tap(root, "Publicar tarefa")
            assertEquals(price, app.getString(R.string.post_price_invalid), post.field(R.id.price_input).error?.toString())
        }
        // Nothing was sent: the activity is still open and the poster's own list is an empty JSON
        // array.
        assertFalse(post.isFinishing)
        assertEquals("[]", api("GET", "tasks?mine=1", ana).trim())
    }

    @Test fun leavingWithTextAsksBeforeDiscarding() {
        signIn("ana@example.pt", "Ana")
        val blank = launch(PostTaskActivity::class.java)
        // With no text typed, back finishes the screen at once without asking.
        blank.onBackPressedDispatcher.onBackPressed()
        assertTrue(blank.isFinishing)

        val post = launch(PostTaskActivity::class.java)
        val root = post.window.decorView
        post.field(R.id.title_input).setText("Montar um roupeiro")
        tap(root, "Continuar")
        // Back on step 2 returns to step 1 rather than leaving the screen.
        post.onBackPressedDispatcher.onBackPressed()
        assertNotNull(find(root, "Passo 1 de 3"))
        post.onBackPressedDispatcher.onBackPressed()
        // On step 1 with a title typed, back shows a confirmation dialog instead of finishing. Its
        // negative button keeps the screen and the typed title.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(find(dialogRoot(), "Descartar a tarefa?"))
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(post.isFinishing)
        assertEquals("Montar um roupeiro", post.field(R.id.title_input).text.toString())
        post.onBackPressedDispatcher.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's action only takes effect after the main looper runs its queued
        // work, hence the idle before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(post.isFinishing)
    }
}
