package com.elnotro.biscate.ui.post

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elnotro.biscate.R
import com.elnotro.biscate.data.ApiException
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.model.TaskDraft
import com.elnotro.biscate.data.repo.TaskRepository
import com.elnotro.biscate.ui.design.Ui

/**
 * Posting a task in three steps: what (title and description), where (location) and the budget
 * (price in euros). Each step is checked before the next one shows; the last one sends the draft.
 */
class PostTaskActivity : AppCompatActivity() {

    companion object {
        /** Keep post_title_min's wording in step with this. */
        const val TITLE_MIN = 5
        private const val KEY_STEP = "step"
        /** Whole euros (up to 7 digits) with an optional comma or point and one or two decimals. */
        private val PRICE = Regex("""\d{1,7}([.,]\d{1,2})?""")
        private val STEPS = listOf(
            R.string.post_step1_title to R.string.post_step1_sub,
            R.string.post_step2_title to R.string.post_step2_sub,
            R.string.post_step3_title to R.string.post_step3_sub,
        )

        /** "12,5" or "12.50" gives 1250; zero, negative or anything else gives null. */
        fun cents(raw: String): Int? = raw.trim().takeIf { PRICE.matches(it) }
            ?.replace(',', '.')?.toBigDecimal()?.movePointRight(2)?.toInt()?.takeIf { it > 0 }
    }

    private var step = 1
    private lateinit var stepCount: TextView
    private lateinit var stepTitle: TextView
    private lateinit var stepSub: TextView
    private lateinit var titleInput: EditText
    private lateinit var descriptionInput: EditText
    private lateinit var locationInput: EditText
    private lateinit var priceInput: EditText
    private lateinit var submit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_task)
        stepCount = ActivityCompat.requireViewById(this, R.id.meta)
        stepTitle = ActivityCompat.requireViewById(this, R.id.title)
        stepSub = ActivityCompat.requireViewById(this, R.id.subtitle)
        titleInput = ActivityCompat.requireViewById(this, R.id.title_input)
        descriptionInput = ActivityCompat.requireViewById(this, R.id.description_input)
        locationInput = ActivityCompat.requireViewById(this, R.id.location_input)
        priceInput = ActivityCompat.requireViewById(this, R.id.price_input)
        submit = ActivityCompat.requireViewById(this, R.id.submit)

        // The fields keep their text across recreation by themselves; only the step needs saving.
        step = savedInstanceState?.getInt(KEY_STEP) ?: 1
        ActivityCompat.requireViewById<View>(this, R.id.back).setOnClickListener { goBack() }
        submit.setOnClickListener { next() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })
        show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_STEP, step)
    }

    private fun show() {
        stepCount.text = getString(R.string.post_step, step)
        stepTitle.setText(STEPS[step - 1].first)
        stepSub.setText(STEPS[step - 1].second)
        titleInput.visibility = if (step == 1) View.VISIBLE else View.GONE
        descriptionInput.visibility = titleInput.visibility
        locationInput.visibility = if (step == 2) View.VISIBLE else View.GONE
        priceInput.visibility = if (step == 3) View.VISIBLE else View.GONE
        submit.setText(if (step == 3) R.string.post_submit else R.string.post_continue)
    }

    /** An earlier step first; on the first step, leaving with anything typed asks before discarding. */
    private fun goBack() {
        val typed = listOf(titleInput, descriptionInput, locationInput, priceInput).any { it.text.isNotBlank() }
        when {
            step > 1 -> { step--; show() }
            typed -> MaterialAlertDialogBuilder(this)
                .setTitle(R.string.post_discard_title)
                .setMessage(R.string.post_discard_body)
                .setNegativeButton(R.string.post_discard_keep, null)
                .setPositiveButton(R.string.post_discard_confirm) { _, _ -> finish() }
                .show()
            else -> finish()
        }
    }

    /** Checks the current step: the error goes on its field, otherwise the next step (or sending). */
    private fun next() {
        val (field, error) = when (step) {
            1 -> titleInput to if (titleInput.text.trim().length < TITLE_MIN) R.string.post_title_min else 0
            2 -> locationInput to if (locationInput.text.isBlank()) R.string.post_location_required else 0
            else -> priceInput to if (cents(priceInput.text.toString()) == null) R.string.post_price_invalid else 0
        }
        if (error != 0) {
            field.error = getString(error)
            field.requestFocus()
            return
        }
        if (step < 3) {
            step++
            show()
        } else send()
    }

    private fun send() {
        val draft = TaskDraft(
            title = titleInput.text.toString().trim(),
            description = descriptionInput.text.toString().trim(),
            priceCents = cents(priceInput.text.toString()) ?: return,
            location = locationInput.text.toString().trim(),
        )
        // Disabled until the answer arrives, so a second tap can't post the task twice.
        submit.isEnabled = false
        submit.alpha = 0.5f
        TaskRepository.create(Session.token(this), draft) { result ->
            runOnUiThread {
                result.onSuccess {
                    Toast.makeText(this, R.string.post_done, Toast.LENGTH_LONG).show()
                    finish()
                }
                result.onFailure {
                    // The typed fields stay as they were, so the user can simply try again.
                    submit.isEnabled = true
                    submit.alpha = 1f
                    val fallback = getString(if (it is ApiException) R.string.post_invalid else R.string.error_generic)
                    Toast.makeText(this, Ui.apiErrorMessage(this, it, fallback), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
