/*
 * Shows the chat thread for one task and lets the user post to it. onCreate reads the task id,
 * title and other party's name from the launching intent, closes the screen when the id is blank,
 * and builds the whole layout in code: a header, a scrolling message column and a composer row.
 * Each onResume calls load, which fetches the thread through MessageRepository and fills the
 * column with bubbles, an empty state or an error card. send posts the trimmed draft, locks the
 * send button until the request ends, then reloads on success or restores the draft on failure.
 */
package com.elnotro.biscate.ui.chat

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elnotro.biscate.R
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.model.ChatMessage
import com.elnotro.biscate.data.repo.MessageRepository
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui

/** Per-task chat thread. */
class MessageThreadActivity : AppCompatActivity() {

    /**
     * Intent extra keys that callers use to pass the task and the other party to this screen.
     */
    companion object {
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_TASK_TITLE = "task_title"
        const val EXTRA_OTHER_NAME = "other_name"
    }

    private lateinit var taskId: String
    private lateinit var taskTitle: String
    private lateinit var otherName: String
    private lateinit var threadBox: LinearLayout
    private lateinit var scrollView: ScrollView
    private lateinit var input: EditText
    private lateinit var sendButton: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // orEmpty turns a missing extra into an empty string, so the blank check below catches
        // both an absent and an empty id.
        taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
        taskTitle = intent.getStringExtra(EXTRA_TASK_TITLE).orEmpty()
        otherName = intent.getStringExtra(EXTRA_OTHER_NAME).orEmpty()
        if (taskId.isBlank()) {
            // finish() inside onCreate makes Android skip onStart and onResume, so load never runs
            // against the uninitialized lateinit views.
            finish()
            return
        }

        val root = Ui.column(this)
        root.setBackgroundColor(Ui.getField(this))

        // Header
        val header = Ui.column(this)
        header.setBackgroundColor(Ui.getWhiteC(this))
        // Falls back to the generic thread title when no name was passed; the back action just
        // closes the screen.
        header.addView(Cards.backBar(this, otherName.ifBlank { getString(R.string.messages_thread_title) }) {
            finish()
        })
        if (taskTitle.isNotBlank()) {
            val sub = Ui.text(this, taskTitle, 12.5f, Ui.getInkMuted(this))
            sub.setPadding(Ui.dp(this, 20f), 0, Ui.dp(this, 20f), Ui.dp(this, 10f))
            header.addView(sub)
        }
        root.addView(header)

        // Thread, scrolled to the bottom after each load
        threadBox = Ui.column(this)
        threadBox.setPadding(Ui.dp(this, 16f), Ui.dp(this, 10f), Ui.dp(this, 16f), Ui.dp(this, 16f))
        scrollView = Cards.scrollable(this, threadBox)
        // Full width, zero height and weight 1 give the scroll view all the height left between
        // header and composer, which keeps the composer pinned to the bottom.
        root.addView(scrollView, LinearLayout.LayoutParams(-1, 0, 1f))

        // Composer
        val composer = Ui.row(this)
        composer.setBackgroundColor(Ui.getWhiteC(this))
        composer.setPadding(Ui.dp(this, 12f), Ui.dp(this, 8f), Ui.dp(this, 8f), Ui.dp(this, 12f))
        input = EditText(this).apply {
            hint = getString(R.string.messages_input_hint)
            textSize = 15f
            maxLines = 4
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_SEND
            background = Ui.rounded(this@MessageThreadActivity, Ui.getField(this@MessageThreadActivity), 24f)
            setPadding(
                Ui.dp(this@MessageThreadActivity, 16f), Ui.dp(this@MessageThreadActivity, 10f),
                Ui.dp(this@MessageThreadActivity, 16f), Ui.dp(this@MessageThreadActivity, 10f)
            )
            // Zero width with weight 1 lets the input fill the row except the 48dp button and its
            // 8dp margin.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            // The keyboard's send action goes to the same send() as the button; returning true
            // consumes only that action.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    send()
                    true
                } else false
            }
        }
        composer.addView(input)

        sendButton = FrameLayout(this).apply {
            val size = Ui.dp(this@MessageThreadActivity, 48f)
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginStart = Ui.dp(this@MessageThreadActivity, 8f)
            }
            background = Ui.rounded(this@MessageThreadActivity, Ui.getBlue(this@MessageThreadActivity), 24f)
            isClickable = true
            isFocusable = true
            contentDescription = getString(R.string.messages_send)
            setOnClickListener { send() }
        }
        sendButton.addView(
            Ui.icon(this, R.drawable.ic_send, 20f, Ui.getWhiteC(this)),
            FrameLayout.LayoutParams(Ui.dp(this, 20f), Ui.dp(this, 20f), Gravity.CENTER)
        )
        composer.addView(sendButton)
        root.addView(composer)

        setContentView(root)
    }

    /**
     * Loading on every resume also refreshes the thread when the user comes back from another
     * screen.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        threadBox.removeAllViews()
        threadBox.addView(Ui.text(this, getString(R.string.messages_loading), 13.5f, Ui.getInkMuted(this)))
        // The result is handled inside runOnUiThread because it replaces views; the error card's
        // retry calls load again.
        MessageRepository.thread(Session.token(this), taskId) { result ->
            runOnUiThread {
                result.onSuccess { render(it) }
                result.onFailure { error ->
                    threadBox.removeAllViews()
                    threadBox.addView(Cards.errorState(
                        this, Ui.apiErrorMessage(this, error, getString(R.string.messages_thread_error))
                    ) { load() })
                }
            }
        }
    }

    private fun render(messages: List<ChatMessage>) {
        threadBox.removeAllViews()
        if (messages.isEmpty()) {
            threadBox.addView(Cards.emptyState(this, R.drawable.ic_chat, getString(R.string.messages_thread_empty)))
            return
        }
        // A message counts as the user's own when its senderId equals the session user's id.
        val myId = Session.user(this)?.id
        messages.forEach { message -> threadBox.addView(bubble(message, message.senderId == myId)) }
        // scroll to the newest message
        scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * Builds one message: a wrap-content column aligned to the END side for own messages and the
     * START side for others. Own bubbles are blue with white text and no border; others are white
     * with a line-colored border.
     */
    private fun bubble(message: ChatMessage, mine: Boolean): View {
        val wrap = Ui.column(this).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                gravity = if (mine) Gravity.END else Gravity.START
                bottomMargin = Ui.dp(this@MessageThreadActivity, 10f)
            }
            setPadding(0, Ui.dp(this@MessageThreadActivity, 2f), 0, 0)
        }
        val text = Ui.text(
            this, message.body, 14.5f, if (mine) Ui.getWhiteC(this) else Ui.getInk(this)
        )
        text.background = Ui.rounded(
            this,
            if (mine) Ui.getBlue(this) else Ui.getWhiteC(this),
            16f,
            if (mine) null else Ui.getLine(this)
        )
        text.setPadding(Ui.dp(this, 14f), Ui.dp(this, 10f), Ui.dp(this, 14f), Ui.dp(this, 10f))
        // Caps the bubble at 78% of the screen width, for example 842px on a 1080px-wide display.
        text.maxWidth = (resources.displayMetrics.widthPixels * 0.78f).toInt()
        text.setLineSpacing(Ui.dp(this, 3f).toFloat(), 1f)
        wrap.addView(text)

        // The time line is added only when Cards.dateTime returns a non-blank string; it is full
        // width so its gravity follows the bubble's side.
        Cards.dateTime(message.createdAt).takeIf { it.isNotBlank() }?.let {
            val whenText = Ui.text(this, it, 10.5f, Ui.getInkMuted(this), gravity = if (mine) Gravity.END else Gravity.START)
            whenText.setPadding(Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f), 0)
            whenText.layoutParams = LinearLayout.LayoutParams(-1, -2)
            wrap.addView(whenText)
        }
        return wrap
    }

    private fun send() {
        // The draft is trimmed, and a blank one returns without clearing the field or disabling
        // the button.
        val body = input.text.toString().trim()
        if (body.isBlank()) return
        // The field is cleared at once, while the local body keeps the text so a failure can put
        // it back.
        input.setText("")
        // Disabling the button blocks a second tap while a request is pending, and the lowered
        // alpha shows that state; both are reset when the callback arrives.
        sendButton.isEnabled = false
        sendButton.alpha = 0.6f
        MessageRepository.send(Session.token(this), taskId, body) { result ->
            runOnUiThread {
                sendButton.isEnabled = true
                sendButton.alpha = 1f
                if (result.isSuccess) {
                    // A successful send reloads the whole thread instead of appending a bubble, so
                    // the new message appears as the server returns it.
                    load()
                }
                if (result.isFailure) {
                    // restore the draft so the user can try again
                    input.setText(body)
                    input.setSelection(body.length)
                    Toast.makeText(this, R.string.messages_send_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
