/*
 * Shows the user's conversations as a list of cards under a top bar, with each card opening that
 * conversation's thread screen. onCreateView builds the adapter, the RecyclerView and a
 * FrameLayout host around it. reload fetches conversations with the session token and, on the UI
 * thread, either submits them to the adapter or puts an empty or error view over the list.
 * showState and clearState share the host and the "state" tag, so only one state view is present
 * at a time. Because showState hides the list, the success path has to make it visible again.
 */
package com.elnotro.biscate.ui.tabs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnotro.biscate.R
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.model.Conversation
import com.elnotro.biscate.data.repo.MessageRepository
import com.elnotro.biscate.ui.MainActivity
import com.elnotro.biscate.ui.account.NotificationsActivity
import com.elnotro.biscate.ui.chat.MessageThreadActivity
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui

/**
 * Messages tab: lists the conversations. Each opens MessageThreadActivity.
 *
 * The list is re-fetched on each resume and when the tab is shown again.
 */
class MessagesFragment : Fragment() {
    private var list: RecyclerView? = null
    private var host: FrameLayout? = null
    /**
     * Assigned in onCreateView; reload's callback calls submit on it, so it relies on the view
     * having been created before any reload runs.
     */
    private lateinit var adapter: Ui.Adapter<Conversation>

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {
        val c = requireContext()
        val root = Ui.column(c).apply { setBackgroundColor(Ui.getWhiteC(c)) }
        root.addView(Cards.topBar(c, getString(R.string.messages_title)) {
            startActivity(Intent(c, NotificationsActivity::class.java))
        })

        // Each row is an empty FrameLayout whose 10dp bottom padding spaces the cards. The bind
        // lambda clears it and builds a new card, because a recycled holder still contains the
        // previous conversation's card.
        adapter = Ui.Adapter({ pc ->
            FrameLayout(pc.context).apply { setPadding(0, 0, 0, Ui.dp(pc.context, 10f)) }
        }) { view, conv ->
            (view as FrameLayout).run {
                removeAllViews()
                addView(conversationCard(context, conv))
            }
        }

        val rv = RecyclerView(c).apply {
            layoutManager = LinearLayoutManager(c)
            adapter = this@MessagesFragment.adapter
            setPadding(Ui.dp(c, 14f), 0, Ui.dp(c, 14f), Ui.dp(c, 18f))
            clipToPadding = false
        }
        list = rv
        // The host stacks an empty or error view on top of the RecyclerView. Height 0 with weight
        // 1 gives it all the space below the top bar.
        val h = FrameLayout(c).apply { addView(rv, FrameLayout.LayoutParams(-1, -1)) }
        host = h
        root.addView(h, LinearLayout.LayoutParams(-1, 0, 1f))
        return root
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) reload()
    }

    private fun reload() {
        // Detached fragments have no context, so no fetch is started; the captured c is reused
        // inside the callback.
        val c = context ?: return
        // The callback is marshalled onto the UI thread. If the activity is already gone by then,
        // runOnUiThread is not reached and the result is dropped.
        MessageRepository.conversations(Session.token(c)) { result ->
            activity?.runOnUiThread {
                // A fragment destroyed meanwhile (e.g. on rotation) has no context for the result.
                if (!isAdded) return@runOnUiThread
                result.onSuccess {
                    if (it.isEmpty()) {
                        // The empty state's action calls openBrowse only when the host is
                        // MainActivity; under any other activity the tap does nothing.
                        showState(Cards.emptyState(
                            c, R.drawable.ic_chat,
                            getString(R.string.messages_empty),
                            getString(R.string.messages_empty_cta)
                        ) { (activity as? MainActivity)?.openBrowse("") })
                    } else {
                        clearState()
                        // An earlier empty or error result left the list GONE, so it must be shown
                        // again here.
                        list?.visibility = View.VISIBLE
                        adapter.submit(it)
                    }
                }
                result.onFailure {
                    // The message comes from Ui.apiErrorMessage with messages_error as the
                    // fallback, and the retry action calls reload again.
                    showState(Cards.errorState(c, Ui.apiErrorMessage(c, it, getString(R.string.messages_error))) { reload() })
                }
            }
        }
    }

    /** Initials avatar + name + task + last-message preview + timestamp, with a blue unread badge. */
    private fun conversationCard(c: Context, conv: Conversation): View {
        val card = Ui.column(c).apply {
            background = Ui.rounded(c, Ui.getWhiteC(c), 16f, Ui.getLine(c))
            setPadding(Ui.dp(c, 14f), Ui.dp(c, 12f), Ui.dp(c, 14f), Ui.dp(c, 12f))
        }
        val row = Ui.row(c)
        row.addView(TextView(c).apply {
            text = initials(conv.otherName)
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(Ui.getInk(c))
            background = Ui.rounded(c, Ui.getField(c), 21f)
            layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 42f), Ui.dp(c, 42f))
        })
        row.addView(Ui.space(c, 0f, 12f))

        val textCol = Ui.column(c)
        val top = Ui.row(c)
        // A blank name is shown as "Biscate".
        top.addView(Ui.text(c, conv.otherName.ifBlank { "Biscate" }, 15.5f, Ui.getInk(c), true))
        top.addView(Ui.flex(c))
        // The timestamp label is added only when relativeTime returns non-blank text.
        Cards.relativeTime(conv.lastAt).takeIf { it.isNotBlank() }?.let {
            top.addView(Ui.text(c, it, 11.5f, Ui.getInkMuted(c)))
        }
        textCol.addView(top)
        textCol.addView(Ui.text(c, conv.title, 12.5f, Ui.getBlue(c)).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        textCol.addView(Ui.text(c, conv.lastBody.ifBlank { getString(R.string.messages_thread_empty) }, 13.5f, Ui.getInkMuted(c)).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, Ui.dp(c, 4f), 0, 0)
        })
        // Width 0 with weight 1 lets the text column take the space left by the 42dp avatar and
        // the badge, with long lines ellipsized.
        row.addView(textCol, LinearLayout.LayoutParams(0, -2, 1f))
        if (conv.unread > 0) {
            row.addView(TextView(c).apply {
                // The count is capped at two characters: 3 shows "3", 12 shows "9+". A count of
                // zero or less adds no badge at all.
                text = if (conv.unread > 9) "9+" else conv.unread.toString()
                textSize = 11f
                gravity = Gravity.CENTER
                setTextColor(Ui.getWhiteC(c))
                background = Ui.rounded(c, Ui.getBlue(c), 11f)
                layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 22f), Ui.dp(c, 22f)).apply {
                    marginStart = Ui.dp(c, 8f)
                }
            })
        }
        card.addView(row)
        card.setOnClickListener { openThread(conv) }
        Ui.clickable(card)
        return card
    }

    /**
     * Splits on single spaces and drops empty parts, so "ana  maria silva" gives "AM". A blank
     * name yields "?".
     */
    private fun initials(name: String): String =
        name.split(' ').filter { it.isNotBlank() }
            .take(2).joinToString("") { it.first().uppercase() }
            .ifBlank { "?" }

    private fun openThread(conv: Conversation) {
        // The conversation id is sent under the "task_id" key, so the thread screen receives it as
        // a task id.
        startActivity(
            Intent(requireContext(), MessageThreadActivity::class.java)
                .putExtra("task_id", conv.id)
                .putExtra("task_title", conv.title)
                .putExtra("other_name", conv.otherName)
        )
    }

    /**
     * Removing any earlier tagged view before adding keeps repeated failures from stacking views
     * in the host.
     */
    private fun showState(view: View) {
        val h = host ?: return
        list?.visibility = View.GONE
        h.findViewWithTag<View>("state")?.let { h.removeView(it) }
        view.tag = "state"
        h.addView(view)
    }

    /**
     * The list's visibility is left unchanged here; the caller has to restore it.
     */
    private fun clearState() {
        val h = host ?: return
        h.findViewWithTag<View>("state")?.let { h.removeView(it) }
    }
}
