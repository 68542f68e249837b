/*
 * Exercises the profile gate and the public profile screen against the stub server. Gate tests
 * open each field's dialog by tapping its row, type a value, and check whether a toast keeps the
 * dialog open. Progress is followed through the "N de 5 concluídos" label and whether Guardar is
 * enabled. A save is confirmed through the activity result and a direct GET of the stored profile.
 * The public-profile test builds its reviews entirely through direct API calls, carrying a task
 * from bid to review, then reads the rendered text views in screen order.
 */
package com.elnotro.biscate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.profile.ProfileGateActivity
import com.elnotro.biscate.ui.profile.PublicProfileActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

class ProfileTest : StubTest() {

    /** Types [value] into the open field dialog (opening [row]'s first) and taps OK; [refused] is the toast that keeps it open. */
    private fun enter(root: View, row: String, value: String, refused: String? = null) {
        // Only taps the row when no dialog is showing, so after a refused value the same open
        // dialog takes the next attempt.
        if ((ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing != true) tap(root, row)
        val d = latestDialog() as AlertDialog
        // single() throws unless the dialog holds exactly one EditText, so every field dialog must
        // have one input.
        texts(d.window!!.decorView).filterIsInstance<EditText>().single().setText(value)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        if (refused != null) assertEquals(refused, ShadowToast.getTextOfLatestToast())
        // The dialog must still be showing exactly when a refusal was expected, and the typed
        // value labels a failure.
        assertEquals(value, refused != null, d.isShowing)
    }

    /**
     * The non-null assertion makes a missing Guardar label fail the test right here.
     */
    private fun save(root: View) = find(root, "Guardar")!!

    @Test fun gateLoadsEditsTheFiveFieldsWithValidationAndSaves() {
        val ana = signIn("ana@example.pt", "Ana Silva", "airtasker")
        // Only the phone is set beforehand, so the gate opens with one of five fields done and
        // saving disabled.
        api("PUT", "account/profile", ana, """{"phone":"912 345 678"}""")
        val gate = launch(ProfileGateActivity::class.java)
        val root = gate.window.decorView
        await({ root }, "1 de 5 concluídos")
        assertFalse(save(root).isEnabled)

        tap(root, "Telemóvel")
        // The phone dialog opens prefilled with the stored value.
        assertEquals("912 345 678", texts(dialogRoot()).filterIsInstance<EditText>().single().text.toString())
        enter(root, "Telemóvel", "91 23", "Número de telemóvel inválido")
        enter(root, "Telemóvel", "913 000 111")
        val bad = "Data inválida: usa AAAA-MM-DD e tens de ter 18 anos"
        enter(root, "Data de nascimento", "20/05/1990", bad)
        // A birth date exactly 17 years before today is refused with the same message as a badly
        // formatted date, so this check moves with the current day.
        enter(root, "Data de nascimento", LocalDate.now().minusYears(17).toString(), bad)
        enter(root, "Data de nascimento", "1990-05-20")
        enter(root, "Morada de faturação", "Rua", "Campo obrigatório")
        enter(root, "Morada de faturação", "Rua das Flores 12, Lisboa")
        enter(root, "Conta bancária", "PT50 12", "Campo obrigatório")
        enter(root, "Conta bancária", "PT50 0002 0123 1234 5678 9015 4")
        // An empty photo entry is refused; the neutral button on the still-open dialog then sets
        // the photo without typed text.
        enter(root, "Foto de perfil", "", "Campo obrigatório")
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(find(root, "5 de 5 concluídos"))

        assertTrue(save(root).isEnabled)
        tap(root, "Guardar")
        waitFor { gate.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(gate).resultCode)
        val stored = JSONObject(api("GET", "account/profile", ana))
        assertTrue(stored.getBoolean("complete"))
        assertEquals("913 000 111", stored.getString("phone"))
        assertEquals("1990-05-20", stored.getString("date_of_birth"))
        assertEquals("avatar://as", stored.getString("photo_url"))
    }

    @Test fun gateWithACompleteProfileAndFailingServer() {
        completeProfile(signIn("ana@example.pt", "Ana Silva", "airtasker"))
        val root = launch(ProfileGateActivity::class.java).window.decorView
        await({ root }, "5 de 5 concluídos")
        // A complete profile shows a disabled "Perfil completo" label; changing one field turns it
        // back into an enabled Guardar.
        assertFalse(find(root, "Perfil completo")!!.isEnabled)
        enter(root, "Telemóvel", "934 567 890")
        assertTrue(save(root).isEnabled)

        // With the server stopped, saving fails with a toast and Guardar stays enabled for a
        // retry. A fresh gate then shows the load error with a retry action.
        server.stop()
        tap(root, "Guardar")
        waitFor { ShadowToast.getTextOfLatestToast() == "Não foi possível guardar o perfil." }
        assertTrue(save(root).isEnabled)
        val again = launch(ProfileGateActivity::class.java).window.decorView
        await({ again }, "Não foi possível carregar.")
        assertNotNull(find(again, "Tentar outra vez"))
    }

    /** A task of [poster] done by [worker], paid, and reviewed by the poster. */
    private fun reviewed(poster: String, worker: String, title: String, rating: Int, body: String) {
        // Runs a whole task in sequence: bid, accept the bid, propose a time, accept it, complete,
        // release payment, review. Each step uses ids taken from earlier responses.
        val id = postTask(poster, title)
        val bid = JSONObject(api("POST", "tasks/$id/bids", worker, """{"amount_in_cents":2000,"message":"Posso"}""")).getString("id")
        api("POST", "bids/$bid/accept", poster, "{}")
        val time = JSONObject(api("POST", "tasks/$id/proposed_times", worker, """{"starts_at":"2030-01-10T09:30:00Z"}""")).getString("id")
        api("PUT", "tasks/$id/proposed_times/$time/accept", poster, "{}")
        api("POST", "tasks/$id/complete", worker, "{}")
        api("POST", "tasks/$id/payments/release", poster, "{}")
        api("POST", "tasks/$id/reviews", poster, """{"rating":$rating,"body":"$body"}""")
    }

    @Test fun publicProfileShowsCardBadgesRatingAndReviews() {
        val bruno = signIn("bruno@example.pt", "Bruno Costa", "airtasker")
        completeProfile(bruno)
        // Session.user reflects whoever signed in last, so this id is captured before the second
        // sign-in replaces the session.
        val brunoId = Session.user(app)!!.id
        val ana = signIn("ana@example.pt", "Ana Silva")
        reviewed(ana, bruno, "Levar o sofá", 5, "Rápido e cuidadoso")
        reviewed(ana, bruno, "Montar um armário", 4, "Bom trabalho")

        val root = launch(PublicProfileActivity::class.java,
            Intent(app, PublicProfileActivity::class.java).putExtra("user_id", brunoId)).window.decorView
        // Waits for the body of the second review, so the list has rendered before anything is
        // read.
        await({ root }, "Bom trabalho")
        val shown = texts(root).filter { it.isShown }.map { it.text.toString() }
        // Ratings 5 and 4 average to 4.5, shown with a comma as "★ 4,5"; "BC" is the initials of
        // the two-word name.
        listOf("BC", "Bruno Costa", "Biscateiro", "★ 4,5", "Identidade verificada", "Perfil completo").forEach { assertTrue(it, it in shown) }
        // Only shown views count, in tree order: the 4-star review posted second appears before
        // the 5-star one, each with its stars before its body.
        assertEquals(listOf("★★★★", "Bom trabalho", "★★★★★", "Rápido e cuidadoso"), shown.filter { it.startsWith("★★") || it.startsWith("Bom") || it.startsWith("Rápido") })

        // Without a user_id extra the screen shows the signed-in user's own profile: here the
        // poster, with no reviews and a 0,0 rating.
        val mine = launch(PublicProfileActivity::class.java).window.decorView
        await({ mine }, "Ainda sem avaliações.")
        val mineShown = texts(mine).filter { it.isShown }.map { it.text.toString() }
        listOf("Ana Silva", "Cliente", "★ 0,0").forEach { assertTrue(it, it in mineShown) }
        assertEquals(2, mineShown.count { it == "Por completar" })

        // An unknown id ends in the load error with a retry action rather than an empty profile.
        val none = launch(PublicProfileActivity::class.java,
            Intent(app, PublicProfileActivity::class.java).putExtra("user_id", "u999")).window.decorView
        await({ none }, "Não foi possível carregar o perfil.")
        assertNotNull(find(none, "Tentar outra vez"))
    }
}
