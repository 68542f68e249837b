/*
 * Shows a scrollable feed of tasks from TaskRepository, narrowed by a search query, a filter set,
 * a sort key and, when known, the device's coordinates. The search dialog, filter sheet and sort
 * sheet each change the fragment's query, filters, lat or lng fields and then call reload. reload
 * fetches asynchronously and hops back to the UI thread to show a list, an empty state or an error
 * state inside one shared frame. Location is gathered lazily by withLocation: it requests
 * permission first, parks the action until onRequestPermissionsResult, then uses the last known
 * fix or one live update bounded by a timeout.
 */
package com.elnotro.biscate.ui.tabs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elnotro.biscate.R
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.model.Task
import com.elnotro.biscate.data.model.TaskFilters
import com.elnotro.biscate.data.repo.TaskRepository
import com.elnotro.biscate.ui.account.NotificationsActivity
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui
import com.elnotro.biscate.ui.detail.TaskDetailActivity
import com.elnotro.biscate.ui.post.PostTaskActivity

/**
 * Navegar tarefas com filtros, ordenação e localização.
 */
class BrowseFragment : Fragment() {

    /**
     * Both stay null until the end of onCreateView; showState, clearState and the reload callback
     * check host before touching views.
     */
    private var list: RecyclerView? = null
    private lateinit var adapter: Ui.Adapter<Task>
    private var host: FrameLayout? = null
    private lateinit var filterLabel: TextView

    /**
     * Every fetch reads these four fields, so a change to any of them only takes effect on the
     * next reload.
     */
    private var filters = TaskFilters()
    private var lat: Double? = null
    private var lng: Double? = null
    private var query = ""
    /**
     * Holds the action to resume while the permission dialog is open; it is cleared once the
     * result arrives.
     */
    private var pendingLocationAction: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = Ui.column(ctx).apply { setBackgroundColor(Ui.getWhiteC(ctx)) }

        root.addView(Cards.topBar(ctx, getString(R.string.browse_title),
            onSearch = { askSearch() },
            onBell = { startActivity(Intent(ctx, NotificationsActivity::class.java)) }))

        // Barra: [Filtrar (N)]            [Ordenar]
        val bar = Ui.row(ctx).apply { setPadding(Ui.dp(ctx, 16f), Ui.dp(ctx, 2f), Ui.dp(ctx, 16f), Ui.dp(ctx, 12f)) }

        val filtersBox = Ui.row(ctx).apply {
            addView(Ui.icon(ctx, R.drawable.ic_filter, 18f, Ui.getInk(ctx)))
            addView(Ui.space(ctx, 0f, 8f))
            // Kept as a field so updateFilterLabel can rewrite its text to show the active filter
            // count.
            filterLabel = Ui.text(ctx, getString(R.string.browse_filter), 15f, Ui.getInk(ctx), true)
            addView(filterLabel)
            setOnClickListener { openFilters() }
        }
        val sortBox = Ui.row(ctx).apply {
            addView(Ui.text(ctx, getString(R.string.browse_sort), 15f, Ui.getInk(ctx), true))
            addView(Ui.space(ctx, 0f, 6f))
            addView(Ui.icon(ctx, R.drawable.ic_sort, 16f, Ui.getInk(ctx)))
            setOnClickListener { openSort() }
        }
        bar.addView(filtersBox)
        bar.addView(Ui.flex(ctx))
        bar.addView(sortBox)
        root.addView(bar)

        // Each row is a padded FrameLayout; binding removes the old card and adds a fresh one, so
        // a recycled row never keeps another task's card.
        adapter = Ui.Adapter(
            onCreate = { p -> FrameLayout(p.context).apply { setPadding(0, 0, 0, Ui.dp(p.context, 10f)) } },
            onBind = { v, t -> (v as FrameLayout).apply { removeAllViews(); addView(Cards.taskCard(v.context, t) { openDetail(t.id) }) } },
        )
        val recycler = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = this@BrowseFragment.adapter
            setPadding(Ui.dp(ctx, 14f), 0, Ui.dp(ctx, 14f), Ui.dp(ctx, 18f))
            clipToPadding = false
        }
        // The frame holds the recycler plus at most one overlay tagged "state" for empty or error
        // screens.
        val frame = FrameLayout(ctx).apply { addView(recycler, FrameLayout.LayoutParams(-1, -1)) }
        // Zero height with weight 1 makes the frame fill whatever space the top bar and the filter
        // bar leave.
        root.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        host = frame
        list = recycler
        return root
    }

    /**
     * Runs on every return to this screen, for example after posting a task or leaving a detail
     * page, so the feed and the label are refreshed.
     */
    override fun onResume() {
        super.onResume()
        updateFilterLabel()
        reload()
    }

    private fun reload() {
        val ctx = context ?: return
        // Sends a snapshot of the current query, coordinates and filters; lat and lng may be null.
        TaskRepository.feed(Session.token(ctx), false, query, lat, lng, filters = filters) { r ->
            activity?.runOnUiThread {
                // Results that arrive before the frame exists, or after the fragment was destroyed
                // (e.g. on rotation), are dropped. A null activity also drops them.
                if (host == null || !isAdded) return@runOnUiThread
                r.onSuccess { render(it) }
                // The error state's retry button calls reload again with the same fields.
                r.onFailure { showState(Cards.errorState(ctx, Ui.apiErrorMessage(ctx, it, getString(R.string.browse_error))) { reload() }) }
            }
        }
    }

    /**
     * An empty result shows a call to action that opens PostTaskActivity. Otherwise any overlay is
     * removed and the list is shown again before the adapter gets the tasks.
     */
    private fun render(tasks: List<Task>) {
        val ctx = context ?: return
        if (tasks.isEmpty()) {
            showState(Cards.emptyState(ctx, R.drawable.ic_inbox, getString(R.string.browse_empty),
                getString(R.string.home_cta)) { startActivity(Intent(ctx, PostTaskActivity::class.java)) })
        } else { clearState(); list?.visibility = View.VISIBLE; adapter.submit(tasks) }
    }

    /**
     * Replaces any earlier overlay instead of stacking a new one, and hides the list underneath
     * it.
     */
    private fun showState(view: View) {
        val frame = host ?: return
        list?.visibility = View.GONE
        frame.findViewWithTag<View>("state")?.let { frame.removeView(it) }
        view.tag = "state"
        frame.addView(view)
    }
    private fun clearState() {
        val frame = host ?: return
        frame.findViewWithTag<View>("state")?.let { frame.removeView(it) }
    }

    private fun openSort() {
        // Distance sorting needs coordinates, so the location step runs first. It can still finish
        // without them, which is why applySort checks again.
        BrowseSheets.showSort(requireContext(), filters.sort) { key ->
            if (key == "distance" && (lat == null || lng == null)) {
                // Pedir localização antes de ordenar por distância
                withLocation { applySort(key) }
            } else applySort(key)
        }
    }

    private fun applySort(key: String) {
        // Example: key "distance" chosen after location permission was denied, so lat is null and
        // the stored sort becomes "recent", with a toast explaining why.
        filters = filters.copy(sort = if (key == "distance" && (lat == null || lng == null)) "recent" else key)
        if (key == "distance" && (lat == null || lng == null)) toast(getString(R.string.sort_distance_unavailable))
        updateFilterLabel()
        reload()
    }

    private fun openFilters() {
        // The filter sheet always opens after a location attempt, so hasLocation reflects fresh
        // coordinates. locationError is true when neither permission is held when the sheet opens.
        withLocation {
            BrowseSheets.showFilters(
                requireContext(), filters,
                hasLocation = lat != null && lng != null,
                locationError = !hasLocationPermission(),
            ) { applied ->
                filters = applied
                updateFilterLabel()
                reload()
            }
        }
    }

    private fun hasLocationPermission(): Boolean {
        val ctx = requireContext()
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun updateFilterLabel() {
        if (!::filterLabel.isInitialized) return
        val count = filters.activeCount()
        // Example: two active filters show the filter_active string formatted with 2; zero shows
        // the plain label.
        filterLabel.text = if (count == 0) getString(R.string.browse_filter)
        else getString(R.string.filter_active, count)
    }

    // ── Localização ────────────────────────────────────────────────────
    private fun withLocation(onReady: () -> Unit) {
        // Without either permission the action is parked and both permissions are requested. With
        // permission, lat and lng are refreshed before onReady runs.
        val ctx = requireContext()
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            // A second call made while a request is pending replaces the earlier parked action.
            pendingLocationAction = onReady
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQ_LOCATION)
            return
        }
        // Tenta última localização conhecida; senão pede a localização atual
        val last = lastKnownLocation()
        if (last != null) { lat = last.latitude; lng = last.longitude; onReady() }
        else {
            requestCurrentLocation(onReady)
        }
    }

    /**
     * Tries the network provider's fix before GPS. It returns null when permission is missing, no
     * fix is cached, or a SecurityException is thrown.
     */
    private fun lastKnownLocation(): Location? {
        val ctx = context ?: return null
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return null
        return try {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (_: SecurityException) { null }
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun requestCurrentLocation(onReady: () -> Unit) {
        val ctx = context ?: run { onReady(); return }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred when enabled. With neither provider enabled, onReady runs at once with
        // the coordinates unchanged.
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
        if (provider == null) { onReady(); return }

        // The live fix and the timeout both call finish. delivered makes sure onReady runs once,
        // whichever comes first.
        var delivered = false
        var listener: LocationListener? = null

        fun finish() {
            if (delivered) return
            delivered = true
            // Stops updates before resuming, and ignores any error from removeUpdates.
            listener?.let { runCatching { lm.removeUpdates(it) } }
            // A fragment detached meanwhile (its screen was left) has no context for the action.
            if (isAdded) onReady()
        }

        listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                lat = location.latitude
                lng = location.longitude
                finish()
            }

            @Deprecated("Compatibilidade API < 30")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        try {
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // If no fix arrives within 3000 ms, finish resumes with whatever lat and lng already
            // held, possibly null. The delayed call is not cancelled; the delivered flag turns it
            // into a no-op.
            Handler(Looper.getMainLooper()).postDelayed({ finish() }, 3000L)
        } catch (_: SecurityException) {
            // A rejected request resumes the action straight away instead of leaving it waiting.
            finish()
        } catch (_: IllegalArgumentException) {
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are not handled here.
        if (requestCode != REQ_LOCATION) return
        val action = pendingLocationAction
        pendingLocationAction = null
        // Granting either permission re-enters withLocation, which now passes its check. A denial
        // still runs the action, but without coordinates.
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        if (granted && action != null) withLocation(action)
        else if (action != null) action()
    }

    private fun askSearch() {
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            // Prefilled with the current query so it can be edited; a blank input clears the
            // search.
            hint = getString(R.string.feed_search_hint); setSingleLine(); textSize = 15f; setText(query)
            setPadding(Ui.dp(ctx, 14f), Ui.dp(ctx, 6f), Ui.dp(ctx, 14f), Ui.dp(ctx, 6f))
            background = Ui.rounded(ctx, Ui.getField(ctx), 12f)
        }
        AlertDialog.Builder(ctx).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> query = input.text.toString().trim(); reload() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun openDetail(id: String) {
        // The detail screen receives the task id under the "task_id" extra.
        startActivity(Intent(requireContext(), TaskDetailActivity::class.java).putExtra("task_id", id))
    }

    /**
     * Sets the query from outside without trimming and fetches at once. Before the view exists,
     * the result is dropped by the host check in reload.
     */
    fun applyQuery(value: String) {
        query = value
        reload()
    }

    /**
     * requireContext throws if the fragment is detached when this is called.
     */
    private fun toast(message: String) =
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

    /**
     * Matched in onRequestPermissionsResult to recognise this fragment's location request.
     */
    companion object { private const val REQ_LOCATION = 4242 }
}
