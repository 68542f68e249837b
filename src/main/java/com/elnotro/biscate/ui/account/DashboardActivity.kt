/*
 * Builds the dashboard screen in code, with no layout file: a back bar, the current and next tier
 * rows, an earnings heading with a progress bar and a four-label scale, and a help row. onCreate
 * assembles one padded content column, wraps it in a scroll container under the back bar and sets
 * the result as the content view. tierRow and progress build the repeated or layout-dependent
 * pieces. The progress fill is resized in a posted callback, so its final width exists only after
 * the first layout pass.
 */
package com.elnotro.biscate.ui.account

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elnotro.biscate.R
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui

class DashboardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.column(this); root.setBackgroundColor(Ui.getWhiteC(this))
        // The back bar's callback finishes the activity, returning to whatever screen launched it.
        root.addView(Cards.backBar(this, getString(R.string.dashboard_title)) { finish() })

        val content = Ui.column(this)
        content.setPadding(Ui.dp(this, 20f), Ui.dp(this, 6f), Ui.dp(this, 20f), Ui.dp(this, 24f))

        content.addView(Ui.microLabel(this, getString(R.string.dashboard_tier)))
        // The current tier is passed as unlocked, so it gets the normal ink icon and no lock
        // badge.
        content.addView(tierRow(R.drawable.ic_medal, getString(R.string.dashboard_bronze), getString(R.string.dashboard_fee), false))
        content.addView(Ui.space(this, 18f))
        content.addView(Ui.divider(this))
        content.addView(Ui.space(this, 18f))
        content.addView(Ui.microLabel(this, getString(R.string.dashboard_next)))
        // The next tier is passed as locked, which mutes its icon and adds the lock badge beside
        // its name.
        content.addView(tierRow(R.drawable.ic_medal, getString(R.string.dashboard_silver), getString(R.string.dashboard_fee_next), true))
        content.addView(Ui.space(this, 30f))

        content.addView(Ui.text(this, getString(R.string.dashboard_earnings), 18f, Ui.getInk(this), bold = true))
        content.addView(Ui.space(this, 6f))
        content.addView(Ui.text(this, getString(R.string.dashboard_earnings_sub), 13.5f, Ui.getInkMuted(this))
            .apply { setLineSpacing(Ui.dp(this@DashboardActivity, 4f).toFloat(), 1.0f) })
        content.addView(Ui.space(this, 16f))

        // The ratio is fixed here, so the bar shows the same fill regardless of any real earnings.
        content.addView(progress(0.08f))
        content.addView(Ui.space(this, 8f))
        val scale = Ui.row(this)
        listOf("0 €", "880 €", "2 650 €", "5 300 €+").forEachIndexed { i, label ->
            val tv = Ui.text(this, label, 11.5f, Ui.getInkMuted(this))
            // A zero width with weight 1 gives each of the four labels an equal quarter of the
            // row.
            scale.addView(tv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Only the first and last labels are realigned, to the start and end edges; the middle
            // two keep the gravity Ui.text gives them.
            if (i == 0) tv.gravity = Gravity.START
            if (i == 3) tv.gravity = Gravity.END
        }
        content.addView(scale)
        content.addView(Ui.space(this, 26f))

        val help = Ui.row(this)
        help.addView(Ui.text(this, "?", 16f, Ui.getBlue(this), bold = true, gravity = Gravity.CENTER).apply {
            background = Ui.rounded(this@DashboardActivity, Ui.getField(this@DashboardActivity), 9f)
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@DashboardActivity, 18f), Ui.dp(this@DashboardActivity, 18f))
        })
        help.addView(Ui.space(this, 0f, 10f))
        help.addView(Ui.text(this, getString(R.string.dashboard_help), 15f, Ui.getBlue(this), bold = true))
        // The listener sits on the whole row, so tapping the icon or the text shows the same
        // coming-soon toast.
        help.setOnClickListener { Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show() }
        content.addView(help)

        // A zero height with weight 1 lets the scroll area take all the height left below the back
        // bar.
        root.addView(Cards.scrollable(this, content), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    /**
     * Builds an icon plus a name-and-fee column; locked switches the icon to the muted colour and
     * appends a small lock icon after the name.
     */
    private fun tierRow(iconRes: Int, name: String, fee: String, locked: Boolean): View {
        val row = Ui.row(this)
        row.setPadding(0, Ui.dp(this, 8f), 0, 0)
        row.addView(Ui.icon(this, iconRes, 34f, if (locked) Ui.getInkMuted(this) else Ui.getInk(this)))
        val col = Ui.column(this)
        col.setPadding(Ui.dp(this, 14f), 0, 0, 0)
        val nameRow = Ui.row(this)
        nameRow.addView(Ui.text(this, name, 20f, Ui.getInk(this), bold = true))
        if (locked) {
            nameRow.addView(Ui.space(this, 0f, 8f))
            nameRow.addView(Ui.icon(this, R.drawable.ic_lock, 15f, Ui.getInk(this)))
        }
        col.addView(nameRow)
        col.addView(Ui.text(this, fee, 13.5f, Ui.getInkMuted(this)))
        row.addView(col)
        return row
    }

    /**
     * Returns a rounded track holding a fill view whose width is ratio times the track width.
     */
    private fun progress(ratio: Float): View {
        val track = FrameLayout(this)
        track.background = Ui.rounded(this, Ui.getField(this), 5f)
        val fill = View(this).apply {
            setBackgroundColor(Ui.getBlue(this@DashboardActivity))
            background = Ui.rounded(this@DashboardActivity, Ui.getBlue(this@DashboardActivity), 5f)
        }
        // The fill starts at zero width because the track has not been measured yet.
        track.addView(fill, FrameLayout.LayoutParams(0, Ui.dp(this, 10f)))
        // The fill width depends on the measured track width, so size it after layout.
        track.post {
            // With a 300 px track and ratio 0.08, the product is 24 px; if Ui.dp(10f) were 30 px,
            // the coerce would widen the fill to 30 px, so a small ratio still shows a visible
            // stub.
            val w = (track.width * ratio).toInt().coerceAtLeast(Ui.dp(this, 10f))
            fill.layoutParams = FrameLayout.LayoutParams(w, Ui.dp(this, 10f))
            fill.requestLayout()
        }
        return track
    }
}
