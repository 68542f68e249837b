/*
 * Shows the tasks the user posted as a list of task cards, under a top bar and a filter bar.
 * reload fetches from TaskRepository.feed with the session token and narrows the result in memory
 * when onlyWithOffers is set. Every pick in the filter dialog updates the flag and the label, then
 * fetches again. Empty and error views share the host through the "state" tag, as in the messages
 * tab.
 */
package com.elnotro.biscate.ui.tabs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnotro.biscate.R
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.model.Task
import com.elnotro.biscate.data.repo.TaskRepository
import com.elnotro.biscate.ui.account.NotificationsActivity
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui
import com.elnotro.biscate.ui.detail.TaskDetailActivity
import com.elnotro.biscate.ui.post.PostTaskActivity

/**
 * My tasks tab: the tasks you posted. The "Offers" filter narrows to tasks
 * that already have bids.
 */
class MyTasksFragment : Fragment() {
    private var list: RecyclerView? = null
    private var host: FrameLayout? = null
    private lateinit var adapter: Ui.Adapter<Task>
    /**
     * Starts false in each new instance. buildFilterBar reads it for the initial label, pickFilter
     * changes it, and reload's success path filters on it.
     */
    private var onlyWithOffers = false
    /** The filter bar's label, rewritten on each pick. */
    private var filterLabel: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {
        val c = requireContext()
        val root = Ui.column(c).apply { setBackgroundColor(Ui.getWhiteC(c)) }
        root.addView(Cards.topBar(c, getString(R.string.my_tasks_title)) {
            startActivity(Intent(c, NotificationsActivity::class.java))
        })
        root.addView(buildFilterBar(c))

        adapter = Ui.Adapter({ pc ->
            FrameLayout(pc.context).apply { setPadding(0, 0, 0, Ui.dp(pc.context, 10f)) }
        }) { view, task ->
            (view as FrameLayout).run {
                removeAllViews()
                // Tapping a card opens the task's detail screen by id.
                addView(Cards.taskCard(context, task) { openDetail(task.id) })
            }
        }

        val rv = RecyclerView(c).apply {
            layoutManager = LinearLayoutManager(c)
            adapter = this@MyTasksFragment.adapter
            setPadding(Ui.dp(c, 14f), 0, Ui.dp(c, 14f), Ui.dp(c, 18f))
            clipToPadding = false
        }
        list = rv
        val h = FrameLayout(c).apply { addView(rv, FrameLayout.LayoutParams(-1, -1)) }
        host = h
        root.addView(h, LinearLayout.LayoutParams(-1, 0, 1f))
        return root
    }

    /** Filter label ("All" / "Offers") that opens the filter picker when tapped. */
    private fun buildFilterBar(c: Context): View = Ui.row(c).apply {
        setPadding(Ui.dp(c, 16f), Ui.dp(c, 2f), Ui.dp(c, 16f), Ui.dp(c, 12f))
        // The label is read from onlyWithOffers when the bar is built, and again on each pick.
        addView(Ui.text(c, getString(if (onlyWithOffers) R.string.my_tasks_offers else R.string.my_tasks_all), 15f, Ui.getInk(c), true)
            .also { filterLabel = it })
        addView(Ui.space(c, 0f, 6f))
        addView(Ui.icon(c, R.drawable.ic_sort, 14f, Ui.getInk(c)))
        // The whole row takes the tap, not only the label or the icon.
        setOnClickListener { pickFilter() }
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    /** Fetch the user's own tasks and apply the Offers filter. */
    private fun reload() {
        val c = context ?: return
        // The result is posted to the UI thread and dropped if the fragment is no longer added.
        TaskRepository.feed(Session.token(c), true) { result ->
            activity?.runOnUiThread {
                // A fragment destroyed meanwhile (e.g. on rotation) has no context for the result.
                if (!isAdded) return@runOnUiThread
                // Filtering happens after the fetch. For example, 5 tasks with 2 that have bids
                // show 2 under Offers, and if none have bids the empty state appears even though
                // tasks exist.
                result.onSuccess { all ->
                    val tasks = if (onlyWithOffers) all.filter { it.bids.isNotEmpty() } else all
                    if (tasks.isEmpty()) {
                        // The empty state's action opens the post-task screen.
                        showState(Cards.emptyState(
                            c, R.drawable.ic_inbox,
                            getString(R.string.my_tasks_empty),
                            getString(R.string.my_tasks_empty_cta)
                        ) { startActivity(Intent(c, PostTaskActivity::class.java)) })
                    } else {
                        clearState()
                        list?.visibility = View.VISIBLE
                        adapter.submit(tasks)
                    }
                }
                result.onFailure {
                    // Falls back to the browse_error string, and the retry action calls reload
                    // again.
                    showState(Cards.errorState(c, Ui.apiErrorMessage(c, it, getString(R.string.browse_error))) { reload() })
                }
            }
        }
    }

    /**
     * Hides the list and replaces any earlier tagged state view, so only one is ever shown.
     */
    private fun showState(view: View) {
        val h = host ?: return
        list?.visibility = View.GONE
        h.findViewWithTag<View>("state")?.let { h.removeView(it) }
        view.tag = "state"
        h.addView(view)
    }

    /**
     * Leaves the list's visibility to the caller, which sets it back to VISIBLE.
     */
    private fun clearState() {
        val h = host ?: return
        h.findViewWithTag<View>("state")?.let { h.removeView(it) }
    }

    private fun pickFilter() {
        val options = arrayOf(getString(R.string.my_tasks_all), getString(R.string.my_tasks_offers))
        // Index 0 is All and index 1 is Offers, matching the order of options. Choosing either one
        // dismisses the dialog and reloads, even when the current choice is picked again.
        AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(options, if (onlyWithOffers) 1 else 0) { dialog, which ->
                onlyWithOffers = (which == 1)
                filterLabel?.setText(if (onlyWithOffers) R.string.my_tasks_offers else R.string.my_tasks_all)
                dialog.dismiss()
                reload()
            }.show()
    }

    private fun openDetail(id: String) {
        // Only the task id is passed to the detail screen.
        startActivity(Intent(requireContext(), TaskDetailActivity::class.java).putExtra("task_id", id))
    }
}
