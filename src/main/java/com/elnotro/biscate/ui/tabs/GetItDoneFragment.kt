/*
 * Builds the home tab's whole view tree in code: a fixed header row with a bell that opens
 * notifications, above a scroll area holding a blue hero block and a grid of category cards. Taps
 * lead two ways: the hint field and the call-to-action start the post-task screen, while chips and
 * category cards pass a query string to the hosting MainActivity's browse method. No state is kept
 * in fields; each onCreateView call builds fresh views and reads the signed-in user's name from
 * Session while building the hero.
 */
package com.elnotro.biscate.ui.tabs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elnotro.biscate.R
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.ui.MainActivity
import com.elnotro.biscate.ui.account.NotificationsActivity
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui
import com.elnotro.biscate.ui.post.PostTaskActivity

class GetItDoneFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {
        val c = requireContext()
        val root = Ui.column(c)
        root.setBackgroundColor(Ui.getWhiteC(c))
        root.addView(
            Ui.row(c).apply {
                setPadding(Ui.dp(c, 16f), Ui.dp(c, 8f), Ui.dp(c, 8f), Ui.dp(c, 8f))
                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Ui.dp(c, 58f),
                    )
                addView(Ui.text(c, "Biscate", 23f, Ui.getBlue(c), true, condensed = true))
                addView(Ui.flex(c))
                addView(Cards.bellButton(c) { startActivity(Intent(c, NotificationsActivity::class.java)) })
            },
        )
        val content = Ui.column(c)
        content.addView(hero(c))
        content.addView(section(c))
        // The scroll area gets zero height with weight 1, so it takes only the space left under
        // the 58dp header and scrolls inside it rather than pushing the header off screen.
        root.addView(
            Cards.scrollable(c, content),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        return root
    }

    private fun hero(c: Context): View {
        val hero = Ui.column(c)
        hero.setBackgroundColor(Ui.getBlue(c))
        hero.setPadding(Ui.dp(c, 20f), Ui.dp(c, 18f), 0, Ui.dp(c, 24f))
        // Keeps the text before the first space of the name; a name with no space is used whole,
        // and a missing user or name gives an empty string, which selects the plain greeting
        // below.
        val first = Session.user(c)?.name?.substringBefore(' ').orEmpty()
        hero.addView(
            Ui.text(
                c,
                if (first.isBlank()) getString(R.string.home_greeting_plain) else getString(R.string.home_greeting, first),
                13f,
                0xD9FFFFFF.toInt(),
            ),
        )
        hero.addView(Ui.space(c, 10f))
        hero.addView(Ui.text(c, getString(R.string.home_title), 33f, Ui.getWhiteC(c), true, condensed = true))
        hero.addView(Ui.space(c, 18f))
        // Styled to look like an input field, but it is a plain TextView that takes no typing and
        // only opens the post screen when tapped.
        hero.addView(
            TextView(c).apply {
                text = getString(R.string.home_field_hint)
                textSize = 15.5f
                setTextColor(0xFF8B93A7.toInt())
                gravity = Gravity.CENTER_VERTICAL
                background = Ui.rounded(c, Ui.getWhiteC(c), 12f)
                setPadding(Ui.dp(c, 16f), 0, Ui.dp(c, 16f), 0)
                layoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 56f)).apply {
                        marginEnd = Ui.dp(c, 20f)
                    }
                setOnClickListener { openPost() }
            },
        )
        hero.addView(Ui.space(c, 12f))
        // A second way into the same post screen; a 28dp corner radius on a 56dp-tall row gives it
        // fully round ends.
        hero.addView(Ui.row(c).apply {
            background = Ui.rounded(c, Ui.getInk(c), 28f)
            setPadding(Ui.dp(c, 22f), 0, Ui.dp(c, 18f), 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 56f)).apply { marginEnd = Ui.dp(c, 20f) }
            addView(Ui.text(c, getString(R.string.home_cta), 16f, Ui.getWhiteC(c), true))
            addView(Ui.flex(c))
            addView(Ui.icon(c, R.drawable.ic_arrow, 20f, Ui.getWhiteC(c)))
            setOnClickListener { openPost() }
        })
        hero.addView(Ui.space(c, 18f))
        // Chips sit in a horizontal scroller so they can run past the screen width; the hero has
        // zero end padding, so the row's own 16dp end padding leaves a gap after the last chip.
        hero.addView(
            HorizontalScrollView(c).apply {
                isHorizontalScrollBarEnabled = false
                addView(
                    Ui.row(c).apply {
                        setPadding(0, 0, Ui.dp(c, 16f), 0)
                        // Each chip pairs a localized label with a fixed query, and only the query
                        // goes to browse, so the search term stays the same whatever the display
                        // language.
                        listOf(
                            getString(R.string.chip_cleaning) to "Limpeza",
                            getString(R.string.chip_assembly) to "Montagem",
                            getString(R.string.chip_gardening) to "Jardim",
                        ).forEach { (label, query) ->
                            addView(
                                Cards.chip(c, label, R.drawable.ic_doc) { openBrowse(query) },
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(c, 42f)).apply {
                                    marginEnd = Ui.dp(c, 10f)
                                },
                            )
                        }
                    },
                )
            },
        )
        return hero
    }

    private fun section(c: Context): View {
        val section = Ui.column(c)
        section.setBackgroundColor(Ui.getWhiteC(c))
        section.setPadding(Ui.dp(c, 20f), Ui.dp(c, 24f), Ui.dp(c, 20f), Ui.dp(c, 18f))
        section.addView(Ui.text(c, getString(R.string.home_section_title), 22f, Ui.getInk(c), true, condensed = true))
        section.addView(Ui.space(c, 4f))
        section.addView(Ui.text(c, getString(R.string.home_section_sub), 13f, Ui.getInkMuted(c)))
        section.addView(Ui.space(c, 18f))
        // chunked(2) turns the six categories into three rows of two; unlike the chips, each card
        // sends its localized label itself as the browse query.
        listOf(
            getString(R.string.cat_gardening) to R.drawable.ic_doc,
            getString(R.string.cat_painting) to R.drawable.ic_edit,
            getString(R.string.cat_cleaning) to R.drawable.ic_doc,
            getString(R.string.cat_assembly) to R.drawable.ic_clipboard,
            getString(R.string.cat_moving) to R.drawable.ic_pin,
            getString(R.string.cat_repairs) to R.drawable.ic_clock,
        ).chunked(2).forEach { pair ->
            section.addView(
                Ui.row(c).apply {
                    pair.forEachIndexed { index, (label, icon) ->
                        addView(
                            Cards.categoryCard(c, label, icon) { openBrowse(label) },
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                                // Both cards have zero width and weight 1, so they split the row
                                // evenly; only the first gets the 12dp gap so the second sits
                                // flush with the section's end padding.
                                marginEnd = if (index == 0) Ui.dp(c, 12f) else 0
                            },
                        )
                    }
                    // Pad an odd last row so its single card keeps half width
                    if (pair.size == 1) addView(View(c), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 104f)).apply {
                    bottomMargin = Ui.dp(c, 12f)
                },
            )
        }
        return section
    }

    /**
     * The cast yields null when the host is not MainActivity or the fragment is detached, and then
     * the tap does nothing.
     */
    private fun openBrowse(query: String) {
        (activity as? MainActivity)?.openBrowse(query)
    }

    private fun openPost() {
        // requireContext throws IllegalStateException if the fragment is not attached when the tap
        // arrives.
        startActivity(Intent(requireContext(), PostTaskActivity::class.java))
    }
}
