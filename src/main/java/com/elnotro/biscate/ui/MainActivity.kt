package com.elnotro.biscate.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.elnotro.biscate.R
import com.elnotro.biscate.data.ApiConfig
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.design.Ui
import com.elnotro.biscate.ui.intro.IntroActivity
import com.elnotro.biscate.ui.tabs.AccountFragment
import com.elnotro.biscate.ui.tabs.BrowseFragment
import com.elnotro.biscate.ui.tabs.GetItDoneFragment
import com.elnotro.biscate.ui.tabs.MessagesFragment
import com.elnotro.biscate.ui.tabs.MyTasksFragment

/**
 * The signed-in shell: a five-tab bottom navigation bar hosting the fragments
 * from `ui.tabs`.
 *
 * It first guards for a stored session: with none it forwards to the intro flow.
 * Otherwise it builds the [LinearLayout] chrome in code (a content [FrameLayout]
 * above a white bottom bar of five tab buttons), then lazy-instantiates each
 * fragment on first selection and shows/hides them via the fragment manager so
 * state survives tab switches. The selected tab (index) is restored on rotation.
 */
class MainActivity : AppCompatActivity() {

    private val fragments = arrayOfNulls<Fragment>(5)
    private lateinit var container: FrameLayout
    private lateinit var navBar: LinearLayout
    private var current: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning before setContentView leaves container and navBar uninitialized, so nothing
        // past this guard may run when there is no session.
        if (!Session.isLoggedIn(this)) {
            goToIntro()
            return
        }
        // Restore any server override so requests target the right backend.
        ApiConfig.serverOverride = Session.server(this)

        val root = Ui.column(this).apply { setBackgroundColor(Ui.getWhiteC(this@MainActivity)) }

        container = FrameLayout(this).apply { id = CONTAINER_ID }
        root.addView(container, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Bottom navigation bar — five tabs share the width equally.
        navBar = Ui.row(this).apply {
            setBackgroundColor(Ui.getWhiteC(this@MainActivity))
            setPadding(0, Ui.dp(this@MainActivity, 6f), 0, Ui.dp(this@MainActivity, 6f))
        }
        buildTabs()
        root.addView(navBar, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 66f)))

        setContentView(root)
        applyInsets(root)

        // After recreation the fragment manager has restored the tab fragments; they are reused.
        destinations.indices.forEach { fragments[it] = supportFragmentManager.findFragmentByTag("tab$it") }
        // An explicit EXTRA_TAB wins over the saved tab, which wins over 0; the two keys share a
        // string but are read from different bundles.
        val start = intent.getIntExtra(EXTRA_TAB, savedInstanceState?.getInt(KEY_TAB) ?: 0)
        // The clamp keeps a bad extra such as 9 or -1 from indexing past fragments and the tab
        // lists; 9 becomes 4.
        selectTab(start.coerceIn(0, destinations.lastIndex))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Without the extra the current tab stays selected; setIntent above makes later intent
        // reads see this extra.
        selectTab(intent.getIntExtra(EXTRA_TAB, current).coerceIn(0, destinations.lastIndex))
    }

    // -------- Tabs --------------------------------------------------------

    private fun buildTabs() {
        destinations.forEachIndexed { index, dest ->
            val tab = Ui.column(this).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                isClickable = true
            }
            // The active-route pill sits behind the glyph.
            val pill = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(Ui.dp(this@MainActivity, 56f),
                    Ui.dp(this@MainActivity, 30f))
                background = Ui.rounded(this@MainActivity, Color.TRANSPARENT, 15f)
            }
            val glyph = Ui.icon(this, dest.icon, 23f, Ui.getInkMuted(this))
            pill.addView(glyph, FrameLayout.LayoutParams(Ui.dp(this, 23f), Ui.dp(this, 23f),
                Gravity.CENTER))
            pills.add(pill)
            icons.add(glyph)
            tab.addView(pill)

            val label = Ui.text(this, getString(dest.label), 11f, Ui.getInkMuted(this), gravity = Gravity.CENTER)
                .apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, Ui.dp(this@MainActivity, 2f), 0, 0)
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                }
            labels.add(label)
            tab.addView(label)
            tab.setOnClickListener { selectTab(index) }
            navBar.addView(tab)
        }
    }

    private val icons = ArrayList<ImageView>(5)
    private val labels = ArrayList<TextView>(5)
    private val pills = ArrayList<View>(5)
    private val destinations: List<Destination> = listOf(
        Destination(R.string.nav_home, R.drawable.ic_home_check) { GetItDoneFragment() },
        Destination(R.string.nav_browse, R.drawable.ic_search) { BrowseFragment() },
        Destination(R.string.nav_tasks, R.drawable.ic_clipboard) { MyTasksFragment() },
        Destination(R.string.nav_messages, R.drawable.ic_chat) { MessagesFragment() },
        Destination(R.string.nav_account, R.drawable.ic_person) { AccountFragment() }
    )

    /** Show the fragment at [index], hiding the rest; add it on first visit. */
    private fun selectTab(index: Int) {
        val tx = supportFragmentManager.beginTransaction()
        // A fragment is created and added only on its first visit; after that it is reused and
        // only shown or hidden.
        val target = fragments[index] ?: destinations[index].factory().also {
            fragments[index] = it
            tx.add(container.id, it, "tab$index")
        }
        fragments.forEachIndexed { i, f ->
            if (f != null && i != index && f.isAdded) tx.hide(f)
        }
        tx.show(target)
        tx.commit()
        current = index
        // paintTab relies on buildTabs having filled icons, labels and pills in destinations
        // order.
        paintTab(index)
        // Keep the status-bar icons dark on a white bar — except the account tab,
        // which gets a primary-colored status bar.
        val lightBars = index != 4
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = lightBars
        window.statusBarColor = getColor(if (lightBars) R.color.white else R.color.primary_600)
    }

    /** Tint the five tabs — the active one gets the filled pill. */
    private fun paintTab(selected: Int) {
        destinations.indices.forEach { i ->
            val active = i == selected
            icons[i].setColorFilter(getColor(if (active) R.color.primary_600 else R.color.ink_400))
            labels[i].setTextColor(getColor(if (active) R.color.primary_600 else R.color.ink_400))
            labels[i].typeface = Typeface.create("sans-serif", if (active) Typeface.BOLD else Typeface.NORMAL)
            pills[i].background = Ui.rounded(this,
                if (active) getColor(R.color.nav_active) else Color.TRANSPARENT, 15f)
        }
    }

    /** Switch to Browse seeded with a search query. */
    fun openBrowse(query: String) {
        selectTab(1)
        // The query is set before the asynchronous commit above runs: a newly added Browse
        // fragment (whose reload does nothing before it is attached) then loads it once when it
        // resumes, instead of an unfiltered load racing the filtered one. One already added
        // reloads with it right away.
        (fragments[1] as? BrowseFragment)?.applyQuery(query)
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Keep the chrome off the system bars: pad the top for the status bar so the
     * screen content starts below it, make the navigation bar white, and lift the
     * bottom tab bar above it.
     */
    private fun applyInsets(root: View) {
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightNavigationBars = true
        window.navigationBarColor = getColor(R.color.white)

        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, bars.top, 0, 0)
            // Clear the system bars, with a bit of breathing room beneath the icons.
            val bottom = maxOf(bars.bottom, Ui.dp(this, 22f))
            navBar.layoutParams = navBar.layoutParams.apply {
                // This replaces the 66dp height set in onCreate: 62dp plus the bottom inset, e.g.
                // 62dp + 22dp = 84dp.
                height = Ui.dp(this@MainActivity, 62f) + bottom
            }
            // The top padding drops from the 6dp set in onCreate to 4dp once insets arrive.
            navBar.setPadding(0, Ui.dp(this, 4f), 0, bottom)
            insets
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, current)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first returns to the home tab; only from the home tab does it leave the activity.
        if (current != 0) selectTab(0) else super.onBackPressed()
    }

    // -------- Nav ---------------------------------------------------------

    private fun goToIntro() {
        startActivity(Intent(this, IntroActivity::class.java))
        finish()
    }

    private data class Destination(val label: Int, val icon: Int, val factory: () -> Fragment)

    companion object {
        private const val KEY_TAB = "tab"
        /**
         * A fixed id gives the fragment manager a stable container for tx.add.
         */
        private const val CONTAINER_ID = 0x0B15C001

        /**
         * Sign out from anywhere — clears the stored session and returns to the
         * intro flow.
         */
        fun logout(activity: Activity) {
            // The session is cleared before launching intro, so a later MainActivity start fails
            // the login guard and forwards to intro again.
            Session.clear(activity)
            activity.startActivity(Intent(activity, IntroActivity::class.java))
            activity.finish()
        }

        /** Intent extra (Int): tab index to open on launch. */
        const val EXTRA_TAB = "tab"
    }
}
