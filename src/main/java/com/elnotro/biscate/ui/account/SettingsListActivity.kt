/*
 * Builds a settings screen entirely in code, with a string extra on the launching intent choosing
 * which rows appear. onCreate reads that extra, then stacks a back bar titled by titleFor above a
 * scrollable column that a when over the section keys fills. Most rows and buttons call soon,
 * which only shows a short toast; only the profile row opens another screen. An unrecognised
 * section value gets the personal title but no rows, since the when in onCreate has no else
 * branch.
 */
package com.elnotro.biscate.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elnotro.biscate.R
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui
import com.elnotro.biscate.ui.profile.ProfileGateActivity

/**
 * Generic settings screen; the [EXTRA_SECTION] extra picks which rows are shown.
 */
class SettingsListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a missing extra falls back to personal; a present but unknown string is kept and
        // yields an empty list.
        val section = intent.getStringExtra(EXTRA_SECTION) ?: SECTION_PERSONAL

        // The root column holds the back bar on top and the scroll area below; the back bar's
        // action simply finishes this activity.
        val root = Ui.column(this).apply { setBackgroundColor(Ui.getWhiteC(this@SettingsListActivity)) }
        root.addView(Cards.backBar(this, titleFor(section)) { finish() })

        // The 20dp bottom padding leaves space after the last row, with only 4dp above the first.
        val content = Ui.column(this).apply { setPadding(0, Ui.dp(this@SettingsListActivity, 4f), 0, Ui.dp(this@SettingsListActivity, 20f)) }

        when (section) {
            SECTION_PERSONAL -> {
                content.addView(Cards.sectionHeader(this, getString(R.string.account_profile_section)))
                content.addView(Cards.settingRow(this, R.drawable.ic_person, getString(R.string.account_profile_row),
                    subtitle = getString(R.string.account_profile_sub)) {
                    // This is the only row in this file that starts another activity instead of
                    // showing the coming-soon toast.
                    startActivity(Intent(this, ProfileGateActivity::class.java))
                })
                content.addView(Ui.divider(this))
                content.addView(row(R.drawable.ic_lock, getString(R.string.settings_change_password)))
                content.addView(row(R.drawable.ic_alert, getString(R.string.settings_mobile)))
                content.addView(row(R.drawable.ic_doc, getString(R.string.settings_delete_account)))
            }
            SECTION_ALERTS -> {
                content.addView(Cards.sectionHeader(this, getString(R.string.alerts_section)))
                // The body text gets 16dp side padding, 8dp top padding and 5dp extra line spacing
                // with a multiplier of 1.
                content.addView(Ui.text(this, getString(R.string.alerts_body), 15f, Ui.getInk(this)).apply {
                    setPadding(Ui.dp(this@SettingsListActivity, 16f), Ui.dp(this@SettingsListActivity, 8f), Ui.dp(this@SettingsListActivity, 16f), 0); setLineSpacing(Ui.dp(this@SettingsListActivity, 5f).toFloat(), 1f)
                })
                // Each button wraps its width at a fixed 44dp height, indented 16dp from the
                // start; the second uses a smaller 10dp top gap.
                content.addView(Cards.softButton(this, getString(R.string.alerts_add)) { soon() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 44f)).apply { topMargin = Ui.dp(this@SettingsListActivity, 16f); marginStart = Ui.dp(this@SettingsListActivity, 16f) })
                content.addView(Cards.softButton(this, getString(R.string.alerts_view)) { soon() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 44f)).apply { topMargin = Ui.dp(this@SettingsListActivity, 10f); marginStart = Ui.dp(this@SettingsListActivity, 16f) })
            }
            SECTION_NOTIFICATIONS -> {
                content.addView(Cards.sectionHeader(this, getString(R.string.notif_section_transactional)))
                // Only the transactional, task-update and task-reminder rows pass the channels
                // text as a hint; the rest have none.
                content.addView(row(R.drawable.ic_card, getString(R.string.notif_transactional), getString(R.string.notif_channels)))
                content.addView(Cards.sectionHeader(this, getString(R.string.notif_section_updates)))
                content.addView(row(R.drawable.ic_clipboard, getString(R.string.notif_task_updates), getString(R.string.notif_channels)))
                content.addView(row(R.drawable.ic_clock, getString(R.string.notif_task_reminders), getString(R.string.notif_channels)))
                content.addView(Cards.sectionHeader(this, getString(R.string.notif_section_alerts)))
                content.addView(row(R.drawable.ic_alert, getString(R.string.notif_keyword)))
                content.addView(row(R.drawable.ic_star, getString(R.string.notif_recommended)))
                content.addView(Cards.sectionHeader(this, getString(R.string.notif_section_other)))
                content.addView(row(R.drawable.ic_doc, getString(R.string.notif_helpful)))
                content.addView(row(R.drawable.ic_chat, getString(R.string.notif_news)))
            }
            // Unlike the other sections, payments adds no section header before its rows.
            SECTION_PAYMENTS -> {
                content.addView(row(R.drawable.ic_card, getString(R.string.payments_history)))
                content.addView(row(R.drawable.ic_plus, getString(R.string.payments_methods)))
            }
        }
        // A height of 0 with weight 1 makes the scroll area take all the height the back bar
        // leaves.
        root.addView(Cards.scrollable(this, content), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    /**
     * Wraps Cards.settingRow with the toast as its click action; the hint is optional and defaults
     * to null.
     */
    private fun row(iconRes: Int, title: String, hint: String? = null): View =
        Cards.settingRow(this, iconRes, title, hint = hint) { soon() }

    private fun soon() { Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show() }

    /**
     * These keys must match those handled in onCreate; any other value, including personal, falls
     * to the personal title.
     */
    private fun titleFor(section: String): String = when (section) {
        SECTION_ALERTS -> getString(R.string.settings_alerts_title)
        SECTION_NOTIFICATIONS -> getString(R.string.settings_notifications_title)
        SECTION_PAYMENTS -> getString(R.string.settings_payments_title)
        else -> getString(R.string.settings_personal_title)
    }

    companion object {
        /**
         * Callers put one of the SECTION_ values below under this key.
         */
        const val EXTRA_SECTION = "section"
        const val SECTION_PERSONAL = "personal"
        const val SECTION_ALERTS = "alerts"
        const val SECTION_NOTIFICATIONS = "notifications"
        const val SECTION_PAYMENTS = "payments"
    }
}
