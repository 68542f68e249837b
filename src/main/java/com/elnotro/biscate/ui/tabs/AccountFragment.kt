/*
 * Builds the account tab as a view tree in code rather than from an XML layout. A blue header
 * shows the user's initials, name and email, all read once from Session when the view is created,
 * with links to notifications, the public profile and profile editing. A white sheet below lists
 * setting rows, each starting a dedicated activity, logging out, or calling open, which reaches
 * one shared settings list activity keyed by a section string. Header and sheet stack in one
 * content column that is wrapped in a scroll container filling the root. Because user data is read
 * only in onCreateView, profile changes show up only after the view is rebuilt.
 */
package com.elnotro.biscate.ui.tabs

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.elnotro.biscate.R
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.MainActivity
import com.elnotro.biscate.ui.account.DashboardActivity
import com.elnotro.biscate.ui.account.NotificationsActivity
import com.elnotro.biscate.ui.account.SettingsListActivity
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui
import com.elnotro.biscate.ui.profile.ProfileGateActivity
import com.elnotro.biscate.ui.profile.PublicProfileActivity

class AccountFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {
        val c = requireContext()
        val root = Ui.column(c).apply { setBackgroundColor(Ui.getWhiteC(c)) }
        val content = Ui.column(c)

        // Blue header.
        val header = Ui.column(c).apply {
            setBackgroundColor(Ui.getBlue(c))
            setPadding(Ui.dp(c, 20f), Ui.dp(c, 6f), Ui.dp(c, 20f), Ui.dp(c, 26f))
        }
        header.addView(Ui.row(c).apply {
            addView(Ui.flex(c))
            addView(Cards.bellButton(c) { startActivity(Intent(c, NotificationsActivity::class.java)) })
        })
        // Session.user may return null, and each use below falls back to a default rather than
        // failing, so the header still renders with no user.
        val user = Session.user(c)
        // Takes the first letter of up to two non-blank words and uppercases it. For example, "ana
        // maria silva" gives "AM", because the empty piece from the doubled space is filtered out;
        // a null or blank name gives "?".
        val initials = (user?.name ?: "").split(' ').filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }.ifBlank { "?" }
        header.addView(TextView(c).apply {
            text = initials; textSize = 20f; gravity = Gravity.CENTER
            // 0x33FFFFFF is a translucent white, so the avatar circle tints the blue header
            // instead of covering it.
            setTextColor(Ui.getWhiteC(c)); background = Ui.rounded(c, 0x33FFFFFF, 40f)
            layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 68f), Ui.dp(c, 68f))
        })
        header.addView(Ui.space(c, 14f))
        header.addView(Ui.text(c, user?.name?.takeIf { it.isNotBlank() }
            ?: getString(R.string.account_fallback_name), 25f, Ui.getWhiteC(c), true, gravity = Gravity.CENTER))
        header.addView(Ui.space(c, 4f))
        // A null or blank email shows the fallback string resource in its place.
        header.addView(Ui.text(c, (user?.email ?: "").ifBlank { getString(R.string.account_fallback_location) },
            14f, 0xCCFFFFFF.toInt()))
        header.addView(Ui.row(c).apply {
            setPadding(0, Ui.dp(c, 14f), 0, 0)
            addView(Ui.text(c, getString(R.string.account_public_profile), 14f, Ui.getWhiteC(c), true).apply {
                // With no user, user_id is still sent, as an empty string.
                setOnClickListener { startActivity(Intent(c, PublicProfileActivity::class.java)
                    .putExtra("user_id", user?.id ?: "")) }
                Ui.clickable(this)
            })
            addView(Ui.space(c, 0f, 18f))
            addView(Ui.row(c).apply {
                addView(Ui.icon(c, R.drawable.ic_edit, 15f, Ui.getWhiteC(c)))
                addView(Ui.space(c, 0f, 6f))
                addView(Ui.text(c, getString(R.string.account_edit), 14f, Ui.getWhiteC(c), true))
                setOnClickListener { startActivity(Intent(c, ProfileGateActivity::class.java)) }
                Ui.clickable(this)
            })
        })
        content.addView(header)

        // White sheet.
        val sheet = Ui.column(c).apply {
            setBackgroundColor(Ui.getWhiteC(c)); setPadding(0, Ui.dp(c, 10f), 0, Ui.dp(c, 18f))
        }

        sheet.addView(Cards.sectionHeader(c, getString(R.string.account_settings)))
        sheet.addView(Cards.settingRow(c, R.drawable.ic_card, getString(R.string.account_payments)) {
            open("payments")
        })
        sheet.addView(Cards.settingRow(c, R.drawable.ic_bell, getString(R.string.account_notifications)) {
            open("notifications")
        })
        sheet.addView(Cards.settingRow(c, R.drawable.ic_lock, getString(R.string.account_personal)) {
            open("personal")
        })

        sheet.addView(Cards.sectionHeader(c, getString(R.string.account_earning)))
        sheet.addView(Cards.settingRow(c, R.drawable.ic_chart, getString(R.string.account_dashboard)) {
            startActivity(Intent(c, DashboardActivity::class.java))
        })
        sheet.addView(Cards.settingRow(c, R.drawable.ic_alert, getString(R.string.account_alerts),
            subtitle = getString(R.string.account_alerts_sub)) { open("alerts") })
        sheet.addView(Ui.space(c, 10f))
        sheet.addView(Cards.settingRow(c, R.drawable.ic_lock, getString(R.string.session_logout)) {
            // Logging out goes through MainActivity with the hosting activity, not through this
            // fragment.
            MainActivity.logout(requireActivity())
        })
        content.addView(sheet)

        // Width -1 is MATCH_PARENT; a zero height with weight 1 lets the scroll container take the
        // space left in root.
        root.addView(Cards.scrollable(c, content), LinearLayout.LayoutParams(-1, 0, 1f))
        return root
    }

    /**
     * Shared by the payments, notifications, personal and alerts rows, which differ only in the
     * section extra passed to SettingsListActivity.
     */
    private fun open(section: String) =
        startActivity(Intent(requireContext(), SettingsListActivity::class.java).putExtra("section", section))
}
