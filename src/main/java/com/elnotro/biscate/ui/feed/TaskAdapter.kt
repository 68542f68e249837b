/*
 * Shows Task rows in a RecyclerView. submit replaces the whole backing list and redraws.
 * onBindViewHolder hands each task to Holder.bind, which fills the title, place, date, avatar
 * letter, price and status label, and sends a row tap to the onClick callback. formatDate and
 * statusLabel turn raw server strings into display text, falling back to "Flexível" and the
 * requested label when the input is unusable.
 */
package com.elnotro.biscate.ui.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnotro.biscate.R
import com.elnotro.biscate.data.model.Task
import com.elnotro.biscate.databinding.ItemTaskBinding
import java.text.SimpleDateFormat
import java.util.Locale

/** Adapter da lista de tarefas. */
class TaskAdapter(
    private val onClick: (Task) -> Unit,
) : RecyclerView.Adapter<TaskAdapter.Holder>() {

    /**
     * Owned by the adapter; submit copies the caller's tasks into it, so later changes to the
     * caller's list are not shown until submit is called again.
     */
    private val items = mutableListOf<Task>()

    /**
     * Replaces everything and redraws every row without diffing; an empty list simply clears the
     * feed.
     */
    fun submit(tasks: List<Task>) {
        items.clear()
        items.addAll(tasks)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) =
        holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    inner class Holder(private val binding: ItemTaskBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(task: Task) {
            binding.title.text = task.title
            // A non-blank location wins; a blank one shows "Online" for online tasks, otherwise
            // stays empty, and the empty case hides the whole location row.
            val place = task.location.ifBlank { if (task.online) "Online" else "" }
            binding.location.text = place
            binding.locationRow.visibility = if (place.isBlank()) View.GONE else View.VISIBLE
            binding.date.text = formatDate(task.createdAt)
            // The first character of the trimmed title, uppercased; a blank title leaves the
            // avatar empty.
            binding.avatar.text = task.title.trim().take(1).uppercase()
            // Cents become euros with a Portuguese decimal comma, e.g. 1250 -> 12.5 -> "12,50 €".
            binding.price.text = String.format(Locale("pt", "PT"), "%.2f €", task.priceCents / 100.0)
            binding.status.setText(statusLabel(task.status))
            // Set on every bind, so a recycled row reports the task it currently shows.
            binding.root.setOnClickListener { onClick(task) }
        }
    }

    /**
     * Any parse exception, or a null parse result, falls back to "Flexível"; a parsed time prints
     * as day and short Portuguese month name.
     */
    private fun formatDate(raw: String): String {
        if (raw.isBlank()) return "Flexível"
        return runCatching {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            // A trailing fraction after '.' and a final 'Z' are dropped so the fixed pattern
            // matches; a final 'Z' means UTC, else the time is read in the device's default zone.
            if (raw.endsWith("Z")) fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val date = fmt.parse(raw.substringBefore('.').removeSuffix("Z")) ?: return "Flexível"
            SimpleDateFormat("d MMM", Locale("pt", "PT")).format(date)
        }.getOrDefault("Flexível")
    }

    /**
     * Maps server status strings to label resources; "accepted"/"assigned" and "open"/"requested"
     * share labels, and any unknown status shows as requested.
     */
    private fun statusLabel(status: String): Int = when (status) {
        "completed" -> R.string.status_completed
        "cancelled" -> R.string.status_cancelled
        "expired" -> R.string.status_expired
        "reviewed" -> R.string.status_reviewed
        "paid" -> R.string.status_paid
        "disputed" -> R.string.status_disputed
        "accepted", "assigned" -> R.string.status_accepted
        "offered" -> R.string.status_offered
        "scheduled" -> R.string.status_scheduled
        "open", "requested" -> R.string.status_requested
        "pending_release" -> R.string.status_pending_release
        else -> R.string.status_requested
    }
}
