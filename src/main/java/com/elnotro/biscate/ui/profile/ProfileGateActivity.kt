/*
 * Loads the user's profile, shows five fields with a progress bar and a done-or-missing status for
 * each, and lets each field be edited in a dialog that checks the value before storing it. Data
 * moves from the server into `values`, which `render` draws, which `edit` changes, and which
 * `save` sends back. The mutable state is `values`, `saving` and `completeOnServer`. `updateSave`
 * reads all three to decide whether the footer button is enabled and how it looks.
 */
package com.elnotro.biscate.ui.profile

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elnotro.biscate.R
import com.elnotro.biscate.data.ApiException
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.repo.ProfileRepository
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui

import java.time.LocalDate
import java.time.Period

import org.json.JSONObject

class ProfileGateActivity : AppCompatActivity() {
    /**
     * Describes one profile entry. `key` is used to read the value from the loaded profile, to
     * index `values` and as the map key sent on save. `title`, `hint` and `icon` are resource ids.
     */
    private data class Field(
        val key: String,
        val title: Int,
        val hint: Int,
        val icon: Int,
        val inputType: Int,
        val multiline: Boolean = false
    )

    /**
     * List order sets row order, and the list size (five) is the denominator for progress and the
     * "all filled" check.
     */
    private val fields = listOf(
        Field("photo_url", R.string.profile_gate_photo, R.string.profile_gate_hint_photo, R.drawable.ic_person, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
        Field("bank_account", R.string.profile_gate_bank, R.string.profile_gate_hint_bank, R.drawable.ic_card, InputType.TYPE_CLASS_TEXT),
        Field("billing_address", R.string.profile_gate_address, R.string.profile_gate_hint_address, R.drawable.ic_pin, InputType.TYPE_CLASS_TEXT, true),
        Field("date_of_birth", R.string.profile_gate_dob, R.string.profile_gate_hint_dob, R.drawable.ic_calendar, InputType.TYPE_CLASS_TEXT),
        Field("phone", R.string.profile_gate_phone, R.string.profile_gate_hint_phone, R.drawable.ic_phone, InputType.TYPE_CLASS_PHONE)
    )

    /**
     * Keyed by `Field.key`. It only ever holds non-blank strings: `load` skips blank server values
     * and `edit` rejects blank input.
     */
    private val values = linkedMapOf<String, String>()
    private lateinit var content: LinearLayout
    private lateinit var saveButton: TextView
    /**
     * True while an update request is in flight. It disables the button and makes repeated `save`
     * calls return early.
     */
    private var saving = false
    /**
     * Set from the server's `complete` flag. Any local edit sets it back to false so the profile
     * can be saved again.
     */
    private var completeOnServer = false

    /**
     * The outer layout is built once here. Only `content` is rebuilt later by `render` or the
     * error state. `load` is called last because its callbacks call `updateSave`, which needs
     * `saveButton` to be initialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.column(this).apply { setBackgroundColor(Ui.getField(context)) }
        root.addView(Cards.backBar(this, getString(R.string.profile_gate_title)) { finish() })
        content = Ui.column(this).apply {
            setPadding(Ui.dp(this@ProfileGateActivity, 16f), Ui.dp(this@ProfileGateActivity, 4f), Ui.dp(this@ProfileGateActivity, 16f), Ui.dp(this@ProfileGateActivity, 20f))
        }
        root.addView(Cards.scrollable(this, content), LinearLayout.LayoutParams(-1, 0, 1f))
        val footer = Ui.column(this).apply {
            setBackgroundColor(Ui.getWhiteC(context))
            setPadding(Ui.dp(context, 20f), Ui.dp(context, 10f), Ui.dp(context, 20f), Ui.dp(context, 20f))
        }
        saveButton = TextView(this).apply {
            textSize = 15.5f
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            layoutParams = LinearLayout.LayoutParams(-1, Ui.dp(context, 52f))
            setOnClickListener { save() }
        }
        footer.addView(saveButton)
        root.addView(footer)
        setContentView(root)
        load()
    }

    private fun load() {
        // The result may arrive off the main thread, so all view work is wrapped in
        // `runOnUiThread`.
        ProfileRepository.get(Session.token(this)) { result ->
            runOnUiThread {
                result.onSuccess {
                    completeOnServer = it.complete
                    // Cleared first so a reload does not keep values the server no longer returns.
                    values.clear()
                    fields.forEach { field ->
                        it.value(field.key).takeIf { value -> value.isNotBlank() }?.let { value -> values[field.key] = value }
                    }
                    render()
                }
                result.onFailure {
                    content.removeAllViews()
                    // The retry action calls `load` again, which replaces this error view on
                    // success.
                    content.addView(Cards.errorState(this, getString(R.string.feed_error)) { load() })
                    updateSave()
                }
            }
        }
    }

    private fun render() {
        content.removeAllViews()
        // Number of filled fields, for example 3 when three of the five keys have non-blank
        // values.
        val done = fields.count { !values[it.key].isNullOrBlank() }
        val intro = Ui.column(this).apply {
            background = Ui.rounded(context, Ui.getWhiteC(context), 18f)
            setPadding(Ui.dp(context, 20f), Ui.dp(context, 22f), Ui.dp(context, 20f), Ui.dp(context, 18f))
            addView(Ui.text(context, getString(R.string.profile_gate_headline), 27f, Ui.getInk(context), true, true))
            addView(Ui.space(context, 8f))
            addView(Ui.text(context, getString(R.string.profile_gate_intro), 14f, Ui.getInkMuted(context)).apply {
                setLineSpacing(Ui.dp(context, 4f).toFloat(), 1.0f)
            })
            addView(Ui.space(context, 14f))
            addView(progress(done))
            addView(Ui.space(context, 8f))
            addView(Ui.text(context, getString(R.string.profile_gate_progress, done), 12.5f, Ui.getInkMuted(context)))
        }
        content.addView(intro)
        content.addView(Ui.space(this, 12f))
        val card = Ui.column(this).apply {
            background = Ui.rounded(context, Ui.getWhiteC(context), 18f)
            setPadding(0, Ui.dp(context, 4f), 0, Ui.dp(context, 4f))
        }
        fields.forEachIndexed { index, field ->
            val complete = !values[field.key].isNullOrBlank()
            card.addView(
                Cards.settingRow(
                    this,
                    field.icon,
                    getString(field.title),
                    getString(if (complete) R.string.profile_gate_status_done else R.string.profile_gate_status_missing),
                    if (complete) "✓" else null
                ) { edit(field) }
            )
            // Dividers go only between rows, so none follows the last one.
            if (index < fields.lastIndex) card.addView(Ui.divider(this))
        }
        content.addView(card)
        content.addView(Ui.space(this, 14f))
        content.addView(Ui.text(this, getString(R.string.profile_gate_footer), 12.5f, Ui.getInkMuted(this)).apply {
            setPadding(Ui.dp(context, 4f), 0, Ui.dp(context, 4f), 0)
            setLineSpacing(Ui.dp(context, 3f).toFloat(), 1.0f)
        })
        // Called after every render so the button state always matches the freshly drawn values.
        updateSave()
    }

    private fun progress(done: Int): View {
        val track = FrameLayout(this).apply {
            background = Ui.rounded(context, 0xFFE8EBF3.toInt(), 4f)
        }
        val fill = View(this).apply { background = Ui.rounded(context, Ui.getBlue(context), 4f) }
        track.addView(fill, FrameLayout.LayoutParams(0, Ui.dp(this, 7f)))
        // Deferred until after layout, because `track.width` is 0 before it is measured. With a
        // 300px track and 2 of 5 done, the width is 300*2/5 = 120. The 7dp minimum keeps a single
        // completed field visible as a dot, and 0 done gives no fill.
        track.post {
            val width = if (done == 0) 0 else (track.width * done / fields.size).coerceAtLeast(Ui.dp(this, 7f))
            fill.layoutParams = FrameLayout.LayoutParams(width, Ui.dp(this, 7f))
            fill.requestLayout()
        }
        return track
    }

    private fun updateSave() {
        // Enabled only when all five fields are filled, the server has not already marked the
        // profile complete, and no save is running.
        val ready = fields.all { !values[it.key].isNullOrBlank() } && !completeOnServer && !saving
        saveButton.isEnabled = ready
        saveButton.text = when {
            saving -> getString(R.string.profile_gate_save)
            completeOnServer -> getString(R.string.profile_gate_complete_title)
            else -> getString(R.string.profile_gate_save)
        }
        saveButton.background = Ui.rounded(this, if (ready) Ui.getBlue(this) else 0xFFE3E7F0.toInt(), 26f)
        saveButton.setTextColor(if (ready) Ui.getWhiteC(this) else Ui.getInkMuted(this))
        saveButton.alpha = if (ready) 1f else 0.9f
    }

    private fun edit(field: Field) {
        val input = EditText(this).apply {
            setText(values[field.key].orEmpty())
            hint = getString(field.hint)
            inputType = field.inputType
            if (field.multiline) {
                setSingleLine(false)
                minLines = 2
            } else setSingleLine(true)
            setPadding(Ui.dp(context, 14f), Ui.dp(context, 8f), Ui.dp(context, 14f), Ui.dp(context, 8f))
        }
        // Listeners are passed as null here and attached in the show listener through `getButton`.
        // That way a failed validation can return without the dialog closing on its own.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(field.title)
            .setView(input)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null).apply {
                if (field.key == "photo_url") setNeutralButton(R.string.profile_gate_use_avatar, null)
            }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = input.text.toString().trim()
                val message = validationError(field.key, value)
                // A non-zero result is a string resource id. The dialog stays open so the user can
                // correct the text.
                if (message != 0) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                values[field.key] = value
                // The value was changed locally, so the server's completeness no longer applies
                // and saving is re-enabled.
                completeOnServer = false
                render()
                dialog.dismiss()
            }
            if (field.key == "photo_url") {
                // Uses a generated avatar built from the user's initials instead of a photo URL
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    val initials = Session.user(this)?.name.orEmpty().split(' ').filter { it.isNotBlank() }.take(2)
                        .joinToString("") { it.first().toString().lowercase() }.ifBlank { "perfil" }
                    values[field.key] = "avatar://$initials"
                    completeOnServer = false
                    render()
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    /**
     * Returns 0 when valid, otherwise a message resource. The blank check comes first, so each
     * later rule only sees non-blank text. A phone such as "+351 912 345 678" passes because 12 of
     * its characters are digits. A bank value is measured with spaces removed.
     */
    private fun validationError(key: String, value: String): Int = when {
        value.isBlank() -> R.string.profile_gate_required
        key == "phone" && value.count(Char::isDigit) < 9 -> R.string.profile_gate_bad_phone
        key == "bank_account" && value.replace(" ", "").length < 8 -> R.string.profile_gate_required
        key == "billing_address" && value.length < 5 -> R.string.profile_gate_required
        key == "photo_url" && value.length < 3 -> R.string.profile_gate_required
        key == "date_of_birth" && !validDateOfBirth(value) -> R.string.profile_gate_bad_dob
        else -> 0
    }

    private fun validDateOfBirth(value: String): Boolean {
        // `LocalDate.parse` accepts ISO `yyyy-MM-dd` text. Anything it cannot parse counts as
        // invalid.
        val birthday = runCatching { LocalDate.parse(value) }.getOrNull() ?: return false
        val today = LocalDate.now()
        // Rejects future dates and anyone under 18. A birthday one day short of its 18th
        // anniversary gives `years` = 17, so it fails.
        return !birthday.isAfter(today) && Period.between(birthday, today).years >= 18
    }

    private fun save() {
        // Guards against a second request even if a click gets through before the button is
        // redrawn.
        if (saving) return
        saving = true
        updateSave()
        // `toMap` hands the request a separate copy, so edits made while the request is pending do
        // not change what is sent.
        ProfileRepository.update(Session.token(this), values.toMap()) { result ->
            runOnUiThread {
                saving = false
                result.onSuccess {
                    Toast.makeText(this, getString(R.string.profile_gate_saved), Toast.LENGTH_LONG).show()
                    // Lets the calling screen know the profile was saved before this screen
                    // closes.
                    setResult(RESULT_OK)
                    finish()
                }
                result.onFailure {
                    // `saving` is already false here, so this re-enables the button when all
                    // fields are still filled.
                    updateSave()
                    Toast.makeText(this, apiMessage(it), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Only an `ApiException` is inspected. Its message is parsed as JSON and its `error` field is
     * used. Non-JSON text, a missing or blank field, or any other exception type falls back to the
     * generic error string.
     */
    private fun apiMessage(error: Throwable): String = (error as? ApiException)
        ?.let { runCatching { JSONObject(it.message.orEmpty()).optString("error") }.getOrDefault("") }
        ?.ifBlank { getString(R.string.profile_gate_error) }
        ?: getString(R.string.profile_gate_error)
}
