package com.elnotro.biscate.ui.detail

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.elnotro.biscate.R
import com.elnotro.biscate.data.ApiException
import com.elnotro.biscate.data.Session
import com.elnotro.biscate.data.model.Bid
import com.elnotro.biscate.data.model.ProposedTime
import com.elnotro.biscate.data.model.Review
import com.elnotro.biscate.data.model.Task
import com.elnotro.biscate.data.repo.ProfileRepository
import com.elnotro.biscate.data.repo.TaskRepository
import com.elnotro.biscate.ui.design.Cards
import com.elnotro.biscate.ui.design.Ui
import com.elnotro.biscate.ui.profile.ProfileGateActivity
import org.json.JSONObject
import java.util.Locale

/**
 * Shows one task's full story: the task itself, its offers, proposed times and reviews. The screen
 * lays that out plainly and puts one clear action in front of you.
 *
 * What you can do depends on who you are for this task: the poster sees their offers and chooses;
 * the assigned runner sees the time step and, once it is agreed, marks the task done. Actions
 * simply appear for whoever may take them.
 */
class TaskDetailActivity : AppCompatActivity() {

  /**
   * Bound to the main looper so refresh runs on the UI thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var taskId: String
  private lateinit var body: LinearLayout
  private lateinit var feedbackView: TextView
  /**
   * The last task rendered; the background poll compares against it to skip redraws when nothing
   * has changed.
   */
  private var current: Task? = null
  /** Set by say(): the next render keeps that message (an action's confirmation survives its reload). */
  private var keepFeedback = false
  // The scroll view holding the whole screen, so a refresh can return the reader to where they
  // were reading instead of throwing them back to the top.
  private var scrollView: ScrollView? = null
  // Once the profile gate finishes successfully, continue straight to the bid dialog.
  private val profileLauncher =
    registerForActivityResult(
      ActivityResultContracts.StartActivityForResult(),
    ) { result ->
      if (result.resultCode == android.app.Activity.RESULT_OK) showBidDialog()
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
    // Without a task id there is nothing to load, so the screen closes before building any views.
    if (taskId.isBlank()) { finish(); return }

    val root = Ui.column(this).apply { setBackgroundColor(Ui.getField(this@TaskDetailActivity)) }

    // Top bar: back on the left, overflow on the right. Overflow holds refresh and close.
    val top = Ui.row(this).apply {
      setPadding(Ui.dp(this@TaskDetailActivity, 8f), Ui.dp(this@TaskDetailActivity, 8f),
        Ui.dp(this@TaskDetailActivity, 8f), Ui.dp(this@TaskDetailActivity, 8f))
      setBackgroundColor(Ui.getWhiteC(this@TaskDetailActivity))
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        Ui.dp(this@TaskDetailActivity, 56f))
    }
    // The left button leads back to where the reader came from.
    top.addView(Cards.iconButton(this, R.drawable.ic_arrow, getString(R.string.detail_back)) {
      finish()
    }.apply { rotation = 180f })
    top.addView(Ui.flex(this))
    top.addView(Cards.iconButton(this, R.drawable.ic_more, getString(R.string.detail_more)) { overflow() })
    root.addView(top)

    body = Ui.column(this)
    feedbackView = Ui.text(this, "", 13.5f, Ui.getMint(this)).apply {
      setPadding(Ui.dp(this@TaskDetailActivity, 20f), Ui.dp(this@TaskDetailActivity, 4f),
        Ui.dp(this@TaskDetailActivity, 20f), Ui.dp(this@TaskDetailActivity, 16f))
      visibility = View.GONE
    }
    val content = Ui.column(this).apply { addView(body); addView(feedbackView) }
    scrollView = Cards.scrollable(this, content)
    // Zero height with weight 1 lets the scroll area take all the space left under the fixed 56dp
    // top bar.
    root.addView(scrollView!!, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
    ))
    setContentView(root)

    load()
  }

  // While the screen is visible, check for changes every five seconds; polling stops as soon as
  // the screen is paused.
  override fun onResume() {
    super.onResume()
    // Polling starts one interval after resume, not at once; onCreate has already loaded. refresh
    // re-posts itself every 5000 ms until onPause removes it.
    handler.postDelayed(refresh, 5_000)
  }

  override fun onPause() {
    super.onPause()
    handler.removeCallbacks(refresh)
  }

  private val refresh = object : Runnable {
    override fun run() {
      // Guards against a tick that is already queued when finish() has been called.
      if (isFinishing) return
      load()
      handler.postDelayed(this, 5_000)
    }
  }

  /**
   * Pulls the latest view of the task. A normal load only rebuilds the screen when something
   * actually changed, so reading at your own pace is never interrupted. A forced reload from the
   * menu redraws at once, keeping your place.
   */
  private fun load(redraw: Boolean = false) {
    // The callback may arrive off the main thread, so results hop to the UI thread before touching
    // views or current.
    TaskRepository.detail(Session.token(this), taskId) { result ->
      runOnUiThread {
        result.onSuccess { task ->
          if (redraw || task != current) {
            current = task
            render(task)
          }
        }
        result.onFailure {
          // A failed poll only toasts; the last rendered task stays on screen.
          Toast.makeText(this, Ui.apiErrorMessage(this, it, getString(R.string.feed_error)), Toast.LENGTH_SHORT).show()
        }
      }
    }
  }

  private fun render(task: Task) {
    // Refreshes happen while you read. Note where you are so the redraw can put you back there
    // instead of throwing you to the top every few seconds.
    val keepScroll = scrollView?.scrollY ?: 0

    val session = Session.user(this)
    val me = session?.id
    val isPoster = task.posterId == me
    // The null check keeps a task with no assignee from matching a user whose id is null.
    val isAssigned = task.airtaskerId != null && task.airtaskerId == me
    val isParticipant = isPoster || isAssigned
    // These statuses mean the task is still taking offers. They also pick "budget" over "agreed
    // price" in the task card and gate bid acceptance.
    val isBroadcast = task.status in listOf("requested", "offered", "open")

    // Only the first bid by this user counts for the "already offered" check.
    val myBid = task.bids.firstOrNull { it.airtaskerId == me }
    // A pending proposal from someone other than me is something I must confirm.
    val pendingProposal = task.proposedTimes.firstOrNull { it.status == "proposed" && it.proposerId != me }
    val acceptedTime = task.proposedTimes.firstOrNull { it.status == "accepted" }
    val alreadyReviewed = task.reviews.any { it.authorId == me }

    // One clear action, chosen by the task's state and my role in it. Where there is none, some
    // states are explained in the feedback line instead. A message said since the last render
    // stays until this one.
    if (!keepFeedback) feedbackView.visibility = View.GONE
    var primaryLabel: String? = null
    var primaryAction: (() -> Unit)? = null

    // The first matching branch wins, so the order sets priority. An airtasker who already bid on
    // a broadcast task gets a message and no button, even if a time is pending. A pending proposal
    // outranks proposing a time, completing, releasing and reviewing.
    when {
      session?.role == "airtasker" && isBroadcast && myBid != null -> {
        // You have already offered on this one; say so.
        say(getString(R.string.detail_bid_already))
      }
      session?.role == "airtasker" && isBroadcast -> {
        primaryLabel = getString(R.string.detail_bid); primaryAction = { askBid() }
      }
      pendingProposal != null -> {
        primaryLabel = getString(R.string.detail_confirm_time)
        primaryAction = { acceptTime(pendingProposal.id) }
      }
      // A participant may propose a time only while none has been accepted. Once one is accepted,
      // only the assignee gets the complete action.
      isParticipant && task.status in listOf("assigned", "accepted", "scheduled") && acceptedTime == null -> {
        primaryLabel = getString(R.string.detail_propose_time); primaryAction = { askTime() }
      }
      isAssigned && task.status in listOf("assigned", "accepted", "scheduled") && acceptedTime != null -> {
        primaryLabel = getString(R.string.detail_complete); primaryAction = { complete() }
      }
      isPoster && task.status in listOf("completed", "pending_release") -> {
        primaryLabel = getString(R.string.detail_release); primaryAction = { release() }
      }
      isParticipant && task.status in listOf("completed", "paid", "reviewed") && !alreadyReviewed -> {
        primaryLabel = getString(R.string.detail_review); primaryAction = { askReview() }
      }
      task.status == "cancelled" -> say(getString(R.string.detail_cancelled_state))
      task.status == "expired" -> say(getString(R.string.detail_expired_state))
    }
    keepFeedback = false

    body.removeAllViews()

    // The offer block leads — it is the reason you came.
    if (primaryLabel != null && primaryAction != null) {
      // A bid is recognised by comparing the label text with the bid string, so the two must stay
      // the same resource.
      val isBid = primaryLabel == getString(R.string.detail_bid)
      body.addView(offerBlock(task, primaryLabel, primaryAction, isBid))
    }

    // The story: what, where, when, who, worth.
    body.addView(taskCard(task, isPoster))

    // What is already happening around this task.
    body.addView(sections(task, isPoster, isParticipant, me))

    // Cancel stays reachable but quiet — a small outlined control, still never loud.
    if (isParticipant && task.status !in listOf("paid", "cancelled", "reviewed", "expired")) {
      val cancelBox = Ui.column(this).apply {
        setPadding(Ui.dp(this@TaskDetailActivity, 20f), Ui.dp(this@TaskDetailActivity, 18f),
          Ui.dp(this@TaskDetailActivity, 20f), Ui.dp(this@TaskDetailActivity, 26f))
        addView(outlined(getString(R.string.detail_cancel)) { cancelTask() })
      }
      body.addView(cancelBox)
    }

    // Put the reader back where they were. On the very first load there was no earlier position,
    // so this harmlessly leaves them at the top.
    scrollView?.post { scrollView?.scrollTo(0, keepScroll) }
  }

  /**
   * The one action as a full-width button inside a white panel. For a bid, a title and the number
   * of offers so far sit above the button.
   */
  private fun offerBlock(task: Task, label: String?, action: (() -> Unit)?, isBid: Boolean): View {
    return Ui.column(this).apply {
      setBackgroundColor(Ui.getWhiteC(this@TaskDetailActivity))
      setPadding(Ui.dp(this@TaskDetailActivity, 20f), Ui.dp(this@TaskDetailActivity, 6f),
        Ui.dp(this@TaskDetailActivity, 20f), Ui.dp(this@TaskDetailActivity, 18f))
      // With no label or action, the panel keeps only its background and padding. render never
      // calls it that way.
      if (label == null || action == null) return@apply

      if (isBid) {
        addView(Ui.text(this@TaskDetailActivity,
          getString(R.string.detail_offer_title), 18f, Ui.getInk(this@TaskDetailActivity), bold = true))
      }
      if (isBid) addView(Ui.space(this@TaskDetailActivity, 4f))
      if (isBid) {
        val sub = if (task.bids.isEmpty()) getString(R.string.detail_offer_sub_none)
        else getString(R.string.detail_offer_sub, task.bids.size)
        addView(Ui.text(this@TaskDetailActivity, sub, 13f, Ui.getInkMuted(this@TaskDetailActivity)))
      }
      addView(Ui.space(this@TaskDetailActivity, 12f))
      addView(
        Ui.row(this@TaskDetailActivity).apply {
          background = Ui.rounded(this@TaskDetailActivity, Ui.getBlue(this@TaskDetailActivity), 24f)
          gravity = Gravity.CENTER
          layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            Ui.dp(this@TaskDetailActivity, 48f))
          addView(Ui.text(this@TaskDetailActivity, label, 15.5f, Ui.getWhiteC(this@TaskDetailActivity), bold = true))
          setOnClickListener { action() }
        },
      )
    }
  }

  /**
   * The story of the task — title, who asked, where, when, worth. The agreed/budget price sits as
   * a labelled number.
   */
  private fun taskCard(task: Task, isPoster: Boolean): View {
    val s = this@TaskDetailActivity

    return Ui.column(s).apply {
      background = Ui.rounded(s, Ui.getWhiteC(s), 20f)
      setPadding(Ui.dp(s, 20f), Ui.dp(s, 22f), Ui.dp(s, 20f), Ui.dp(s, 20f))

      // Title — large serif 28
      addView(Ui.text(s, task.title, 28f, Ui.getInk(s), bold = true, condensed = true))
      addView(Ui.space(s, 16f))

      // Posted by row
      addView(
        Ui.row(s).apply {
          addView(avatar(task))
          addView(Ui.space(s, 0f, 12f))
          addView(
            Ui.column(s).apply {
              val who = when {
                isPoster -> getString(R.string.detail_you)
                task.posterName.isNotBlank() -> task.posterName
                else -> getString(R.string.detail_poster)
              }
              addView(Ui.text(s, who, 15f, Ui.getInk(s)))
              if (task.posterRating > 0) {
                // Portuguese formatting uses a comma decimal with one digit, so 4.5 reads "★ 4,5".
                // A rating of zero or below shows the new-poster label instead.
                val stars = String.format(Locale("pt", "PT"), "★ %.1f", task.posterRating)
                addView(Ui.text(s, stars, 12.5f, Ui.getInkMuted(s), bold = true))
              } else {
                addView(
                  Ui.text(
                    s,
                    getString(R.string.detail_poster_new),
                    12.5f,
                    Ui.getBlue(s),
                    bold = true,
                  ),
                )
              }
            },
          )
          addView(Ui.flex(s))
          addView(Ui.icon(s, R.drawable.ic_chevron, 18f, 0xFFB9BFCC.toInt()))
        },
      )

      addView(Ui.space(s, 12f))

      // ── Facts ────────────────────────────────────────────────────────────
      // Where, when it was posted, and what it pays, as calm rows rather than boxes.

      val whereValue = task.location.ifBlank { getString(R.string.detail_remote) }
      // The map link is offered only for a real location, never for the remote fallback text.
      addView(infoRow(R.drawable.ic_pin, whereValue, mapLink = task.location.isNotBlank()))
      val createdLabel = Cards.relativeTime(task.createdAt)
      // The creation row is omitted when the relative label comes back blank.
      if (createdLabel.isNotBlank()) {
        addView(infoRow(R.drawable.ic_calendar, createdLabel))
      }
      val priceLabel = if (task.status in listOf("requested", "offered", "open")) {
        R.string.detail_budget
      } else {
        R.string.detail_agreed_price
      }
      addView(
        infoRow(
          R.drawable.ic_card,
          Cards.money(task.priceCents),
          caption = getString(priceLabel),
        ),
      )

      // Description — set off from the facts
      if (task.description.isNotBlank()) {
        addView(Ui.space(s, 18f))
        addView(Ui.divider(s))
        addView(Ui.space(s, 16f))
        addView(
          Ui.text(s, task.description, 15f, Ui.getInk(s)).apply {
            setLineSpacing(Ui.dp(s, 5f).toFloat(), 1.0f)
          },
        )
      }
    }
  }

  /**
   * One calm fact row. "View in maps" opens the spot in a maps app as a quiet inline link, never
   * a button: this screen is for reading.
   */
  private fun infoRow(
    iconRes: Int,
    value: String,
    mapLink: Boolean = false,
    caption: String? = null,
  ): View {
    val s = this@TaskDetailActivity
    return Ui.row(s).apply {
      setPadding(0, Ui.dp(s, 8f), 0, Ui.dp(s, 8f))
      addView(Ui.icon(s, iconRes, 19f, Ui.getInk(s)))
      addView(Ui.space(s, 0f, 14f))
      addView(
        Ui.column(s).apply {
          addView(Ui.text(s, value, 15f, Ui.getInk(s)))
          if (caption != null) addView(Ui.text(s, caption, 12.5f, Ui.getInkMuted(s)))
        },
      )
      addView(Ui.flex(s))
      if (mapLink) {
        addView(
          Ui.text(s, getString(R.string.detail_view_map), 13.5f, Ui.getBlue(s)).apply {
            // Padding enlarges the tappable area.
            setPadding(Ui.dp(s, 6f), Ui.dp(s, 6f), 0, Ui.dp(s, 6f))
            setOnClickListener {
              runCatching {
                startActivity(
                  Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + Uri.encode(value)),
                  ),
                )
              }.onFailure {
                Toast.makeText(s, R.string.error_generic, Toast.LENGTH_SHORT).show()
              }
            }
          },
        )
      }
    }
  }

  /** Initial of the task title — a plain round mark. */
  private fun avatar(task: Task): View {
    val s = this@TaskDetailActivity
    // The mark is the first non-space character of the title, upper-cased, or "?" for a blank
    // title.
    val initial = task.title.trim().firstOrNull()?.uppercase() ?: "?"
    return TextView(s).apply {
      text = initial
      textSize = 14f
      gravity = Gravity.CENTER
      setTextColor(Ui.getInk(s))
      background = Ui.rounded(s, Ui.getField(s), 22f)
      layoutParams = LinearLayout.LayoutParams(Ui.dp(s, 32f), Ui.dp(s, 32f))
    }
  }

  /**
   * Every offer, every proposed time and any reviews, all visible. A time proposed by the other
   * participant can be confirmed right in its row.
   */
  private fun sections(task: Task, isPoster: Boolean, isParticipant: Boolean, me: String?): View {
    val s = this@TaskDetailActivity

    return Ui.column(s).apply {
      setPadding(Ui.dp(s, 14f), Ui.dp(s, 10f), Ui.dp(s, 14f), 0)

      // Bids — white card with column spacing
      val bidsCard = Ui.column(s).apply {
        background = Ui.rounded(s, Ui.getWhiteC(s), 16f)
        setPadding(Ui.dp(s, 16f), Ui.dp(s, 14f), Ui.dp(s, 16f), Ui.dp(s, 14f))

        addView(Ui.microLabel(s, getString(R.string.detail_bids_title)))
        addView(Ui.space(s, 8f))

        if (task.bids.isEmpty()) {
          addView(
            Ui.text(s, getString(R.string.detail_no_bids), 14f, Ui.getInkMuted(s)),
          )
        } else {
          for (bid in task.bids) {
            addView(bidRow(bid, isPoster, task, isParticipant))
          }
        }
      }
      addView(bidsCard)

      // Proposed times — white card
      val timesCard = Ui.column(s).apply {
        background = Ui.rounded(s, Ui.getWhiteC(s), 16f)
        setPadding(Ui.dp(s, 16f), Ui.dp(s, 14f), Ui.dp(s, 16f), Ui.dp(s, 14f))

        addView(Ui.microLabel(s, getString(R.string.detail_time_section)))
        addView(Ui.space(s, 8f))

        if (task.proposedTimes.isEmpty()) {
          addView(
            Ui.text(s, getString(R.string.detail_time_none), 14f, Ui.getInkMuted(s)),
          )
        } else {
          for (pt in task.proposedTimes) {
            // Same rule as pendingProposal in render, but here it also requires the viewer to be
            // the poster or the assignee.
            val canConfirm = isParticipant && pt.status == "proposed" && pt.proposerId != me
            addView(
              timeRow(
                pt.startsAt,
                pt.status,
                canConfirm,
              ) { acceptTime(pt.id) },
            )
          }
        }
      }
      addView(Ui.space(s, 10f))
      addView(timesCard)

      // Reviews — white card (only if reviews exist)
      if (task.reviews.isNotEmpty()) {
        val reviewsCard = Ui.column(s).apply {
          background = Ui.rounded(s, Ui.getWhiteC(s), 16f)
          setPadding(Ui.dp(s, 16f), Ui.dp(s, 14f), Ui.dp(s, 16f), Ui.dp(s, 14f))

          addView(Ui.microLabel(s, getString(R.string.detail_reviews_section)))
          addView(Ui.space(s, 8f))

          for (review in task.reviews) {
            addView(
              Ui.text(
                s,
                String(CharArray(review.rating) { '★' }),
                14f,
                Ui.getBlue(s),
              ),
            )
            // Reviews without text show only their stars.
            if (review.body.isNotBlank()) {
              addView(
                Ui.text(s, review.body, 14f, Ui.getInk(s)).apply {
                  setPadding(0, Ui.dp(s, 2f), 0, Ui.dp(s, 10f))
                },
              )
            }
          }
        }
        addView(Ui.space(s, 10f))
        addView(reviewsCard)
      }
    }
  }

  /**
   * One offer: who made it, their message, availability and status, with the amount on the right.
   * The poster may accept this offer; anyone else may not.
   */
  private fun bidRow(bid: Bid, isPoster: Boolean, task: Task, isParticipant: Boolean): View {
    val s = this@TaskDetailActivity

    return Ui.row(s).apply {
      setPadding(0, Ui.dp(s, 6f), 0, Ui.dp(s, 6f))

      val info = Ui.column(s).apply {
        addView(Ui.text(s, bid.authorName.ifBlank { getString(R.string.detail_poster) }, 15f, Ui.getInk(s), bold = true))
        if (bid.message.isNotBlank()) {
          addView(Ui.text(s, bid.message, 13f, Ui.getInkMuted(s)))
        }
        if (bid.availability.isNotBlank()) {
          addView(
            Ui.text(
              s,
              "\u23F1 " + bid.availability,
              12.5f,
              Ui.getInkMuted(s),
            ),
          )
        }
        addView(
          Ui.text(s, bidStatusLabel(bid.status), 12.5f, Ui.getInkMuted(s)),
        )
      }
      addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

      // A zero or negative amount is shown as the hidden-price text instead of a money value.
      val priceTxt = if (bid.amountCents > 0) Cards.money(bid.amountCents)
        else getString(R.string.bid_hidden)
      addView(Ui.text(s, priceTxt, 15f, Ui.getInk(s), bold = true))

      // The poster may say yes to this offer, if there is still a choice to make.
      val canAccept = isPoster && task.status in listOf("open", "requested", "offered")
        && bid.status in listOf("pending", "sent")
      if (canAccept) {
        addView(
          Ui.text(s, getString(R.string.detail_accept), 14f, Ui.getBlue(s),
            bold = true, gravity = Gravity.CENTER).apply {
            // A flat link — no fill, no border, just the accent colour read as "this is a link".
            background = Ui.rounded(s, Color.TRANSPARENT, 20f)
            minWidth = Ui.dp(s, 72f)
            minHeight = Ui.dp(s, 44f)
            // Breathing room so this reads as a control, not as a bare word grazing the price.
            setPadding(Ui.dp(s, 12f), 0, Ui.dp(s, 12f), 0)
            isClickable = true; isFocusable = true; Ui.clickable(this)
            setOnClickListener { acceptBid(bid.id) }
          },
          LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(s, 48f)),
        )
      }
    }
  }

  private fun timeRow(
    startsAt: String,
    status: String,
    canConfirm: Boolean,
    onConfirm: () -> Unit,
  ): View {
    val s = this@TaskDetailActivity

    return Ui.row(s).apply {
      setPadding(0, Ui.dp(s, 6f), 0, Ui.dp(s, 6f))

      addView(Ui.icon(s, R.drawable.ic_clock, 17f, Ui.getInkMuted(s)))
      addView(Ui.space(s, 0f, 10f))
      addView(Ui.text(s, Cards.dateTime(startsAt) + " \u00B7 " + timeStatusLabel(status),
        14f, Ui.getInk(s)))
      addView(Ui.flex(s))

      if (canConfirm) {
        addView(
          Ui.text(s, getString(R.string.detail_confirm_time), 14f, Ui.getBlue(s), bold = true).apply {
            setPadding(Ui.dp(s, 10f), Ui.dp(s, 8f), 0, Ui.dp(s, 8f))
            setOnClickListener { onConfirm() }
          },
        )
      }
    }
  }

  /** A quiet outlined control for the rare, destructive action — present but never loud. */
  private fun outlined(label: String, action: () -> Unit): View {
    val s = this@TaskDetailActivity
    return TextView(s).apply {
      text = label
      textSize = 15f
      gravity = Gravity.CENTER
      setTextColor(Ui.getInk(s))
      setBackground(Ui.rounded(s, Ui.getWhiteC(s), 24f, Ui.getInkMuted(s)))
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(s, 48f))
      setOnClickListener { action() }
    }
  }

  private fun say(message: String) {
    feedbackView.setTextColor(Ui.getMint(this))
    feedbackView.text = message
    feedbackView.visibility = View.VISIBLE
    keepFeedback = true
  }

  private fun overflow() {
    val options = arrayOf(getString(R.string.detail_refresh), getString(R.string.detail_close))
    // Item 0 forces a full redraw; any other item closes the screen.
    MaterialAlertDialogBuilder(this).setItems(options) { _, which ->
      if (which == 0) load(redraw = true) else finish()
    }.show()
  }

  // ── Actions ──────────────────────────────────────────────────────────────────

  private fun askBid() {
    ProfileRepository.get(Session.token(this)) { result ->
      runOnUiThread {
        // An incomplete profile is sent through the gate first; profileLauncher opens the bid
        // dialog when the gate returns RESULT_OK. If the profile cannot be fetched, the dialog
        // opens anyway. The server can still refuse with profile_incomplete, and that case is
        // handled when the bid is sent.
        result.onSuccess { profile -> if (profile.complete) showBidDialog() else openProfileGate() }
        result.onFailure { showBidDialog() }
      }
    }
  }

  private fun openProfileGate() {
    profileLauncher.launch(Intent(this, ProfileGateActivity::class.java))
  }

  /** The amount is the whole point of a bid, so it gets the first field. */
  private fun showBidDialog() {
    val s = this@TaskDetailActivity
    val field = Ui.column(s).apply {
      setPadding(Ui.dp(s, 20f), Ui.dp(s, 8f), Ui.dp(s, 20f), 0)
    }
    val amount = android.widget.EditText(s).apply {
      inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
      hint = getString(R.string.detail_bid_dialog_hint)
      textSize = 15f
      setSingleLine(true)
    }
    val message = android.widget.EditText(s).apply {
      inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
        android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
      hint = getString(R.string.detail_bid_message_hint)
      textSize = 15f
      minLines = 2; maxLines = 4
      gravity = Gravity.TOP
    }
    val availability = android.widget.EditText(s).apply {
      inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
      hint = getString(R.string.detail_bid_availability_hint)
      textSize = 15f
      setSingleLine(true)
    }
    field.addView(amount); field.addView(Ui.space(s, 8f))
    field.addView(message); field.addView(Ui.space(s, 8f))
    field.addView(availability)

    val dialog = MaterialAlertDialogBuilder(s)
      .setTitle(R.string.detail_bid_dialog_title)
      .setView(field)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(android.R.string.ok, null)
      .create()
    dialog.setOnShowListener {
      // The positive button's click listener is replaced only once the dialog is showing, because
      // a listener given to the builder always dismisses the dialog. This way an invalid amount
      // leaves the dialog open with the field error set, and the dialog closes only on success or
      // when the server says the profile is incomplete.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // A comma is accepted as the decimal mark, so "12,50" parses as 12.5 and is sent as 1250
        // cents. Blank, non-numeric, zero or negative input is rejected before any request is
        // made.
        val typed = amount.text.toString().replace(',', '.').toDoubleOrNull()
        if (typed == null || typed <= 0) {
          amount.error = getString(R.string.detail_bid_invalid); return@setOnClickListener
        }
        // The button stays disabled while the bid is sent, so a second tap sends nothing.
        it.isEnabled = false
        TaskRepository.bid(Session.token(s), taskId, Math.round(typed * 100).toInt(),
          message.text.toString().trim(), availability.text.toString().trim()) { result ->
          runOnUiThread {
            // Success closes the dialog, confirms in the feedback line and reloads so the new bid
            // appears.
            result.onSuccess { dialog.dismiss(); say(getString(R.string.detail_bid_sent)); load() }
            result.onFailure { err ->
              it.isEnabled = true
              if (isProfileIncomplete(err)) { dialog.dismiss(); openProfileGate() } else toast(err)
            }
          }
        }
      }
    }
    dialog.show()
  }

  /** A moment to meet at, typed as a date and time into a plain prompt. */
  private fun askTime() {
    val field = android.widget.EditText(this).apply {
      inputType = android.text.InputType.TYPE_CLASS_TEXT
      hint = getString(R.string.detail_time_dialog_hint)
    }
    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.detail_time_dialog_title)
      .setView(field)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        val value = field.text.toString().trim()
        // A blank entry closes the dialog without sending anything.
        if (value.isBlank()) return@setPositiveButton
        TaskRepository.proposeTime(Session.token(this), taskId, normaliseDate(value)) { result ->
          runOnUiThread {
            result.onSuccess { say(getString(R.string.detail_time_sent)); load() }
            result.onFailure { toast(it) }
          }
        }
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  /** "2026-07-20 09:30" or "2026-07-20T09:30" becomes a UTC timestamp; a bare date gets 09:00. */
  private fun normaliseDate(raw: String): String {
    // A space between date and time is treated like the ISO 'T' separator.
    val spaced = raw.replace(' ', 'T')
    return when {
      // Sixteen characters means a date plus hours and minutes, so "2026-07-20 09:30" becomes
      // "2026-07-20T09:30Z". Longer forms such as "2026-07-20T09:30:00" pass through unchanged,
      // with no zone added.
      spaced.contains('T') && spaced.length == 16 -> "${spaced}Z"
      spaced.contains('T') -> spaced
      else -> "${spaced}T09:00:00Z"
    }
  }

  private fun askReview() {
    val ratings = arrayOf("5 \u2605", "4 \u2605", "3 \u2605", "2 \u2605", "1 \u2605")
    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.detail_review_title)
      .setItems(ratings) { _, which ->
        TaskRepository.review(Session.token(this), taskId, 5 - which, "") { result ->
          runOnUiThread {
            result.onSuccess { say(getString(R.string.detail_review_sent)); load() }
            result.onFailure { toast(it) }
          }
        }
      }
      .show()
  }

  private fun acceptBid(bidId: String) {
    TaskRepository.acceptBid(Session.token(this), bidId) { result ->
      runOnUiThread {
        result.onSuccess { say(getString(R.string.detail_accepted)); load() }
        result.onFailure { toast(it) }
      }
    }
  }

  private fun acceptTime(proposalId: String) {
    TaskRepository.acceptTime(Session.token(this), taskId, proposalId) { result ->
      runOnUiThread {
        result.onSuccess { say(getString(R.string.detail_time_ok)); load() }
        result.onFailure { toast(it) }
      }
    }
  }

  private fun complete() {
    TaskRepository.complete(Session.token(this), taskId) { result ->
      runOnUiThread {
        result.onSuccess { say(getString(R.string.detail_completed)); load() }
        result.onFailure { toast(it) }
      }
    }
  }

  private fun release() {
    TaskRepository.release(Session.token(this), taskId) { result ->
      runOnUiThread {
        result.onSuccess { say(getString(R.string.detail_released)); load() }
        result.onFailure { toast(it) }
      }
    }
  }

  private fun cancelTask() {
    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.detail_cancel)
      .setMessage(R.string.detail_cancel_confirm)
      .setPositiveButton(R.string.detail_cancel) { _, _ ->
        TaskRepository.cancel(Session.token(this), taskId, "cancelada pelo utilizador") { result ->
          runOnUiThread {
            result.onSuccess { say(getString(R.string.detail_cancelled)); load() }
            result.onFailure { toast(it) }
          }
        }
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  private fun isProfileIncomplete(error: Throwable): Boolean {
    // Only an ApiException message is read, as a JSON body with a "code" field. Any other error
    // yields an empty string, and JSONObject then throws, so the result is false rather than a
    // crash.
    val raw = (error as? ApiException)?.message.orEmpty()
    return try { JSONObject(raw).optString("code") == "profile_incomplete" } catch (_: Throwable) { false }
  }

  /** Shows the error in the feedback line; conflicts and forbidden actions get their own wording. */
  private fun toast(error: Throwable) {
    val err = error as? ApiException
    val text = when {
      // 409 and 403 get their own wording; every other failure, including non-API errors, gets the
      // generic message.
      err?.status == 409 -> getString(R.string.error_conflict)
      err?.status == 403 -> getString(R.string.error_forbidden)
      else -> getString(R.string.error_generic)
    }
    say(text)
    feedbackView.setTextColor(getColor(R.color.accent_600))
  }

  /**
   * Unknown statuses are shown as the raw server value.
   */
  private fun bidStatusLabel(status: String) = when (status) {
    "pending", "sent" -> getString(R.string.bid_pending)
    "accepted" -> getString(R.string.bid_accepted)
    "declined", "rejected" -> getString(R.string.bid_declined)
    "withdrawn" -> getString(R.string.bid_withdrawn)
    else -> status
  }

  private fun timeStatusLabel(status: String) = when (status) {
    "proposed" -> getString(R.string.detail_time_proposed)
    "accepted" -> getString(R.string.detail_time_accepted)
    "declined", "rejected" -> getString(R.string.detail_time_declined)
    else -> status
  }

  private fun statusLabel(status: String) = when (status) {
    "requested", "open" -> getString(R.string.status_requested)
    "offered" -> getString(R.string.status_offered)
    "accepted", "assigned" -> getString(R.string.status_accepted)
    "scheduled" -> getString(R.string.status_scheduled)
    "completed" -> getString(R.string.status_completed)
    "pending_release" -> getString(R.string.status_pending_release)
    "paid" -> getString(R.string.status_paid)
    "reviewed" -> getString(R.string.status_reviewed)
    "cancelled" -> getString(R.string.status_cancelled)
    "expired" -> getString(R.string.status_expired)
    "disputed" -> getString(R.string.status_disputed)
    else -> getString(R.string.status_requested)
  }

  companion object {
    /**
     * The key for the task id the caller must put in the launching intent; without it the screen
     * closes at once.
     */
    const val EXTRA_TASK_ID = "task_id"
  }
}
