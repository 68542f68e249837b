/*
 * Shows a read-only public profile, building every view in code inside a scrolling column under a
 * back bar. load() shows a loading line, picks the user id and fetches the profile. On success,
 * renderProfile() redraws the content and creates reviewsBox, and only then does loadReviews()
 * fetch the reviews into that box. If the profile fails, an error state with a retry runs load()
 * again. Both callbacks touch views only inside runOnUiThread.
 */
package com.elnotro.biscate.ui.profile

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elnotro.biscate.R
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.model.ProfileReview
import com.elnotro.biscate.data.model.PublicProfile
import com.elnotro.biscate.data.repo.ProfileRepository
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui
import java.util.Locale

/**
 * Perfil público de um utilizador: iniciais, nome, papel, avaliação, indicadores e
 * avaliações recebidas. Ecrã de consulta — não edita nada.
 *
 * O indicador "Verificado" corresponde a ter o KYC aprovado.
 *
 * Acessível por `user_id`; sem extra carrega o utilizador da sessão atual.
 */
class PublicProfileActivity : AppCompatActivity() {

    private lateinit var content: LinearLayout
    /**
     * Set afresh by each renderProfile(); loadReviews() relies on it, so it must not run before a
     * profile has rendered.
     */
    private lateinit var reviewsBox: LinearLayout
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = getColor(R.color.white)
        window.navigationBarColor = getColor(R.color.white)

        val root = Ui.column(this).apply { setBackgroundColor(Ui.getWhiteC(this@PublicProfileActivity)) }
        root.addView(Cards.backBar(this, getString(R.string.public_profile_title)) { finish() })

        scroll = ScrollView(this)
        content = Ui.column(this).apply {
            setPadding(
                Ui.dp(this@PublicProfileActivity, 16f),
                0,
                Ui.dp(this@PublicProfileActivity, 16f),
                Ui.dp(this@PublicProfileActivity, 24f),
            )
        }
        scroll.addView(content)
        // Height 0 with weight 1 lets the scroll view take all the height left below the back bar.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        load()
    }

    private fun load() {
        // Clearing first also removes an earlier error state when load() is re-run from the retry
        // button.
        content.removeAllViews()
        content.addView(
            Ui.text(this, getString(R.string.public_profile_loading), 15f, Ui.getInkMuted(this)).apply {
                setPadding(0, Ui.dp(this@PublicProfileActivity, 28f), 0, 0)
            },
        )
        // A blank extra counts as missing; the id then falls back to the session user's id, or to
        // an empty string when there is no session user.
        val userId = intent.getStringExtra(EXTRA_USER_ID)?.takeIf { it.isNotBlank() }
            ?: Session.user(this)?.id.orEmpty()
        ProfileRepository.publicProfile(Session.token(this), userId) { result ->
            runOnUiThread {
                result.onSuccess { p ->
                    renderProfile(p)
                    // Reviews are requested only after renderProfile(), because that is where
                    // reviewsBox is created; they use the same resolved userId.
                    loadReviews(userId)
                }
                result.onFailure { error ->
                    content.removeAllViews()
                    // The retry lambda calls load(), which repeats the whole sequence: loading
                    // text, profile fetch, then reviews.
                    content.addView(
                        Cards.errorState(
                            this,
                            Ui.apiErrorMessage(this, error, getString(R.string.public_profile_error)),
                        ) { load() },
                    )
                }
            }
        }
    }

    private fun renderProfile(p: PublicProfile) {
        content.removeAllViews()

        // Cabeçalho: iniciais + nome + papel + avaliação.
        val head = Ui.row(this).apply {
            setPadding(0, Ui.dp(this@PublicProfileActivity, 18f), 0, Ui.dp(this@PublicProfileActivity, 18f))
        }
        // Takes the first letter of at most two non-blank words, upper-cased: "ana maria silva"
        // gives "AM", "ana" gives "A", and a blank name gives "?".
        val initials = p.name.split(' ').filter { it.isNotBlank() }
            .take(2).joinToString("") { it.first().toString().uppercase() }.ifBlank { "?" }
        head.addView(
            TextView(this).apply {
                text = initials
                textSize = 22f
                gravity = Gravity.CENTER
                setTextColor(Ui.getInk(this@PublicProfileActivity))
                // The 36 radius is half of the 72 side set on the layout params below.
                background = Ui.rounded(this@PublicProfileActivity, Ui.getField(this@PublicProfileActivity), 36f)
            },
            LinearLayout.LayoutParams(Ui.dp(this, 72f), Ui.dp(this, 72f)),
        )
        head.addView(Ui.space(this, 0f, 16f))
        val meta = Ui.column(this)
        meta.addView(Ui.text(this, p.name.ifBlank { getString(R.string.account_fallback_name) }, 24f, Ui.getInk(this), bold = true))
        meta.addView(Ui.text(this, roleLabel(p.role), 14f, Ui.getInkMuted(this)))
        meta.addView(
            Ui.row(this).apply {
                setPadding(0, Ui.dp(this@PublicProfileActivity, 6f), 0, 0)
                addView(
                    Ui.text(
                        this@PublicProfileActivity,
                        getString(R.string.public_profile_rating, "%.1f".format(Locale("pt", "PT"), p.rating)),
                        15f,
                        Ui.getInk(this@PublicProfileActivity),
                        bold = true,
                    ),
                )
            },
        )
        // Zero width with weight 1 lets the name column fill the row width left beside the
        // initials.
        head.addView(meta, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        content.addView(head)

        // Indicadores de qualidade.
        val badges = Ui.row(this)
        // Only the exact string "approved" counts as verified. Any other value shows the
        // "incomplete" label in the muted colour, the same label the second badge uses when the
        // profile is not complete.
        badges.addView(
            badge(
                if (p.kyc == "approved") getString(R.string.public_profile_verified) else getString(R.string.public_profile_incomplete),
                if (p.kyc == "approved") Ui.getMint(this) else Ui.getInkMuted(this),
            ),
        )
        badges.addView(Ui.space(this, 0f, 8f))
        badges.addView(
            badge(
                if (p.complete) getString(R.string.public_profile_complete) else getString(R.string.public_profile_incomplete),
                if (p.complete) Ui.getBlue(this) else Ui.getInkMuted(this),
            ),
        )
        content.addView(badges)

        // Avaliações.
        content.addView(Cards.sectionHeader(this, getString(R.string.public_profile_reviews)))
        reviewsBox = Ui.column(this)
        content.addView(reviewsBox)
    }

    private fun loadReviews(userId: String) {
        ProfileRepository.reviews(Session.token(this), userId) { result ->
            runOnUiThread {
                // The box is cleared before either outcome, so a reload never stacks old and new
                // reviews.
                reviewsBox.removeAllViews()
                result.onSuccess { reviews ->
                    if (reviews.isEmpty()) {
                        reviewsBox.addView(
                            Ui.text(this, getString(R.string.public_profile_no_reviews), 15f, Ui.getInkMuted(this)).apply {
                                setPadding(0, Ui.dp(this@PublicProfileActivity, 6f), 0, Ui.dp(this@PublicProfileActivity, 8f))
                            },
                        )
                    } else {
                        reviews.forEach { reviewsBox.addView(reviewCard(it)) }
                    }
                }
                // A reviews failure appears inline under the header with no retry; the profile
                // already drawn above it stays in place.
                result.onFailure { error ->
                    reviewsBox.addView(
                        Ui.text(
                            this,
                            Ui.apiErrorMessage(this, error, getString(R.string.public_profile_reviews_error)),
                            14f,
                            Ui.getInkMuted(this),
                        ).apply {
                            setPadding(0, Ui.dp(this@PublicProfileActivity, 6f), 0, Ui.dp(this@PublicProfileActivity, 8f))
                        },
                    )
                }
            }
        }
    }

    /** Etiqueta-pílula para um indicador de qualidade. */
    private fun badge(label: String, color: Int): TextView =
        Ui.text(this, label, 12.5f, color, bold = true).apply {
            background = Ui.rounded(this@PublicProfileActivity, Ui.getField(this@PublicProfileActivity), 12f)
            setPadding(
                Ui.dp(this@PublicProfileActivity, 10f),
                Ui.dp(this@PublicProfileActivity, 6f),
                Ui.dp(this@PublicProfileActivity, 10f),
                Ui.dp(this@PublicProfileActivity, 6f),
            )
        }

    /**
     * Builds one bordered card: a stars row with an optional relative time on the right, then the
     * body if it has text. The card is wrapped in a frame for spacing.
     */
    private fun reviewCard(r: ProfileReview): View {
        val box = Ui.column(this).apply {
            background = Ui.rounded(
                this@PublicProfileActivity,
                Ui.getWhiteC(this@PublicProfileActivity),
                14f,
                Ui.getLine(this@PublicProfileActivity),
            )
            setPadding(
                Ui.dp(this@PublicProfileActivity, 16f),
                Ui.dp(this@PublicProfileActivity, 14f),
                Ui.dp(this@PublicProfileActivity, 16f),
                Ui.dp(this@PublicProfileActivity, 14f),
            )
        }
        box.addView(
            Ui.row(this).apply {
                addView(
                    Ui.text(
                        this@PublicProfileActivity,
                        "★".repeat(r.rating.coerceIn(0, 5)),
                        14f,
                        Ui.getBlue(this@PublicProfileActivity),
                        bold = true,
                    ),
                )
                // The flexible spacer pushes the time label to the far end of the row.
                addView(Ui.flex(this@PublicProfileActivity))
                // The time label is added only when relativeTime gives non-blank text.
                Cards.relativeTime(r.createdAt).takeIf { it.isNotBlank() }?.let {
                    addView(Ui.text(this@PublicProfileActivity, it, 12.5f, Ui.getInkMuted(this@PublicProfileActivity)))
                }
            },
        )
        // A blank body adds no text view, so the card holds just the stars row.
        if (r.body.isNotBlank()) {
            box.addView(
                Ui.text(this, r.body, 14f, Ui.getInk(this)).apply {
                    setPadding(0, Ui.dp(this@PublicProfileActivity, 8f), 0, 0)
                    setLineSpacing(Ui.dp(this@PublicProfileActivity, 4f).toFloat(), 1f)
                },
            )
        }
        // The frame's bottom padding spaces cards 10dp apart, without adding margin inside the
        // bordered box.
        return FrameLayout(this).apply {
            setPadding(0, 0, 0, Ui.dp(this@PublicProfileActivity, 10f))
            addView(box)
        }
    }

    /**
     * Any role other than "airtasker", including an empty or unknown value, gets the tasker label.
     */
    private fun roleLabel(role: String): String = when (role) {
        "airtasker" -> getString(R.string.public_profile_airtasker)
        else -> getString(R.string.public_profile_tasker)
    }

    companion object {
        /** `user_id` do utilizador a consultar. Sem ele, mostramos o perfil da conta atual. */
        const val EXTRA_USER_ID = "user_id"
    }
}
