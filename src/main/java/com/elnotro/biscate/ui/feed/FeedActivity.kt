/*
 * Shows the logged-in user's task feed and reloads it through TaskRepository whenever the tab,
 * search text, location or server events change. The filter state lives in fields (mine, query,
 * useZone, lat, lng) that load() reads when it is called, so each trigger sets those fields before
 * calling load(). While the screen is resumed, a main-thread Handler runs a five-second poll that
 * asks for events after the last seen id and for the unread notification count, and onPause stops
 * it. The location is read once at creation, after a permission request if one is needed, and is
 * applied only while useZone is set.
 */
package com.elnotro.biscate.ui.feed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.elnotro.biscate.R
import com.elnotro.biscate.data.ApiClient
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.repo.NotificationRepository
import com.elnotro.biscate.data.repo.TaskRepository
import com.elnotro.biscate.databinding.ActivityFeedBinding
import com.elnotro.biscate.ui.detail.TaskDetailActivity
import com.elnotro.biscate.ui.intro.IntroActivity
import com.elnotro.biscate.ui.post.PostTaskActivity
import org.json.JSONObject

class FeedActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFeedBinding
    /**
     * The adapter is created with the activity, before binding exists; a tapped item's id is
     * passed to openDetail.
     */
    private val adapter = TaskAdapter { openDetail(it.id) }

    /**
     * One main-looper Handler carries both the search debounce and the poll loop, so both run on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the highest event id seen so far and is sent as the after= cursor; starting at 0 means
     * the first poll asks from the beginning.
     */
    private var lastEventId = 0
    private var firstPoll = true
    /**
     * Holds the pending debounce runnable so the next edit can cancel it.
     */
    private var searchRunnable: Runnable? = null

    private var mine = false
    private var query = ""
    private var useZone = true
    /**
     * Stays null until readLocation finds a cached fix; load() sends null coordinates while either
     * is absent or zone filtering is off.
     */
    private var lat: Double? = null
    private var lng: Double? = null
    /** Counts load() calls, so only the newest request's answer is shown. */
    private var loadSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session the activity hands off to the intro screen and finishes before
        // inflating anything.
        if (!Session.isLoggedIn(this)) { goToIntro(); return }
        // The server override is set before any request leaves this screen.
        ApiConfig.serverOverride = Session.server(this)
        binding = ActivityFeedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.postTask.setOnClickListener { startActivity(Intent(this, PostTaskActivity::class.java)) }
        binding.roleButton.setOnClickListener { confirmLogout() }
        binding.notificationsBanner.setOnClickListener { showNotices() }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the pending search and schedules a new one 400 ms out, so
                // typing "pai" quickly gives one load for "pai" rather than three.
                searchRunnable?.let { handler.removeCallbacks(it) }
                val text = s?.toString()?.trim().orEmpty()
                // query is assigned only when the runnable fires, so a load that runs during the
                // wait still uses the previous query.
                val runnable = Runnable { query = text; load() }
                searchRunnable = runnable
                handler.postDelayed(runnable, 400)
            }
        })

        val user = Session.user(this)
        binding.subtitle.text = getString(R.string.feed_greeting, user?.name ?: "")
        binding.roleButton.text = "${roleLabel(user?.role)} · ${getString(R.string.session_logout)}"

        // Home lists all tasks and narrows them to the zone once a location is known.
        binding.navHome.setOnClickListener { mine = false; useZone = true; selectNav(binding.navHome); load() }
        binding.navBrowse.setOnClickListener { mine = false; useZone = false; selectNav(binding.navBrowse); load() }
        // Own tasks are listed wherever they are, so no zone applies.
        binding.navTasks.setOnClickListener { mine = true; useZone = false; selectNav(binding.navTasks); load() }
        // Messages only highlights its item and shows a toast; it neither changes filters nor
        // loads.
        binding.navMessages.setOnClickListener { selectNav(binding.navMessages); Toast.makeText(this, R.string.feed_messages_empty, Toast.LENGTH_SHORT).show() }
        binding.navAccount.setOnClickListener { selectNav(binding.navAccount); confirmLogout() }
        // Home is highlighted first, which matches the defaults mine=false and useZone=true.
        selectNav(binding.navHome)

        // This may cause a second load once a cached fix is found.
        requestLocation()
    }

    private fun selectNav(selected: View) {
        // Unselected items are dimmed to 0.45 alpha, and the selected one is fully opaque.
        listOf(binding.navHome, binding.navBrowse, binding.navTasks, binding.navMessages, binding.navAccount).forEach { it.alpha = if (it === selected) 1f else 0.45f }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows changes made in other screens, and the poll starts at
        // once because post has no delay.
        load()
        handler.post(pollTask)
    }

    override fun onPause() {
        super.onPause()
        // Because each run reschedules itself, removing the callback ends the loop, but a request
        // already in flight still calls back.
        handler.removeCallbacks(pollTask)
    }

    private fun load() {
        binding.loading.visibility = View.VISIBLE
        val seq = ++loadSeq
        TaskRepository.feed(Session.token(this), mine, query, if (useZone) lat else null, if (useZone) lng else null) { result ->
            runOnUiThread {
                // An answer to an older request (another tab or query) arriving late is dropped.
                if (seq != loadSeq) return@runOnUiThread
                binding.loading.visibility = View.GONE
                result.onSuccess { list ->
                    adapter.submit(list)
                    // With a search active the empty text names the query; it is shown only when
                    // the list is empty.
                    binding.empty.text = if (query.isNotBlank()) getString(R.string.feed_no_results, query) else getString(R.string.feed_empty)
                    binding.empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                }
                result.onFailure {
                    // On failure the adapter keeps its previous list, and the error text is shown
                    // in the empty view.
                    binding.empty.text = getString(R.string.feed_error)
                    binding.empty.visibility = View.VISIBLE
                    Toast.makeText(this, R.string.feed_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private val pollTask: Runnable = object : Runnable {
        override fun run() {
            pollEvents()
            refreshNotifications()
            // Rescheduling at the end keeps the runs about five seconds apart; both requests are
            // asynchronous, so they add no delay.
            handler.postDelayed(this, POLL_MS)
        }
    }

    private fun pollEvents() {
        ApiClient.get("events?after=$lastEventId", Session.token(this)) { result ->
            val body = result.getOrNull() ?: return@get
            val events = runCatching { JSONObject(body).optJSONArray("events") }.getOrNull() ?: return@get
            // An empty batch still ends the first-poll phase, so later events will reload.
            if (events.length() == 0) { firstPoll = false; return@get }
            // The cursor moves to the largest id in the batch whatever the order; for example, ids
            // 7, 12, 9 after 5 give 12. An entry without an id reads as 0 and never lowers it.
            for (i in 0 until events.length()) lastEventId = maxOf(lastEventId, events.getJSONObject(i).optInt("id"))
            // The first poll only catches up to the latest event id without reloading
            if (!firstPoll) runOnUiThread { load() }
            firstPoll = false
        }
    }

    private fun refreshNotifications() {
        NotificationRepository.unread(Session.token(this)) { count ->
            runOnUiThread {
                // The banner uses the singular text for exactly 1 and the count text otherwise,
                // and it is hidden at zero.
                if (count > 0) {
                    binding.notificationsBanner.visibility = View.VISIBLE
                    binding.notificationsBanner.text = if (count == 1) getString(R.string.feed_notifications_one) else getString(R.string.feed_notifications, count)
                } else binding.notificationsBanner.visibility = View.GONE
            }
        }
    }

    private fun showNotices() {
        NotificationRepository.list(Session.token(this)) { result ->
            runOnUiThread {
                val items = result.getOrNull()
                // A null result means the request failed, which is kept apart from an empty list.
                if (items == null) { Toast.makeText(this, R.string.notifications_error, Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                if (items.isEmpty()) { Toast.makeText(this, R.string.feed_notifications_none, Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                // Tapping an item does nothing; only OK marks the notifications read and then
                // refreshes the banner count.
                AlertDialog.Builder(this)
                    .setTitle(if (items.size == 1) getString(R.string.feed_notifications_one) else getString(R.string.feed_notifications, items.size))
                    .setItems(items.map { it.body }.toTypedArray()) { _, _ -> }
                    .setPositiveButton(android.R.string.ok) { _, _ -> NotificationRepository.markRead(Session.token(this)) { runOnUiThread { refreshNotifications() } } }
                    .show()
            }
        }
    }

    private fun openDetail(taskId: String) { startActivity(Intent(this, TaskDetailActivity::class.java).putExtra("task_id", taskId)) }
    /**
     * Confirming clears the session and returns to the intro screen; Cancel just dismisses.
     */
    private fun confirmLogout() { AlertDialog.Builder(this).setTitle(Session.user(this)?.name ?: "").setMessage(R.string.session_logout).setPositiveButton(android.R.string.ok) { _, _ -> Session.clear(this); goToIntro() }.setNegativeButton(android.R.string.cancel, null).show() }

    private fun requestLocation() {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Both coarse and fine access are requested, and the location is read later from the
        // permission callback.
        if (!granted) { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), REQ_LOCATION); return }
        readLocation()
    }

    @Suppress("MissingPermission")
    private fun readLocation() {
        // A SecurityException is swallowed, which leaves the location unknown and the feed
        // unzoned.
        try {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only cached fixes are used, network first and then GPS; no new fix is requested, so
            // lat and lng stay null when nothing is cached.
            val location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location != null) { lat = location.latitude; lng = location.longitude; load() }
        } catch (_: SecurityException) {}
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted entry is enough, so coarse access alone lets the location be read.
        if (requestCode == REQ_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) readLocation()
    }

    private fun goToIntro() { startActivity(Intent(this, IntroActivity::class.java)); finish() }
    /**
     * A null or unrecognised role falls back to the tasker label.
     */
    private fun roleLabel(role: String?): String = when (role) { "airtasker" -> getString(R.string.role_airtasker); "admin" -> getString(R.string.role_admin); else -> getString(R.string.role_tasker) }

    /**
     * REQ_LOCATION ties the permission request to its result callback.
     */
    companion object { private const val POLL_MS = 5_000L; private const val REQ_LOCATION = 42 }
}
