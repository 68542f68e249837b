/*
 * Builds the Android views the app's main screens share and formats money and backend timestamps
 * for display. Each function takes a Context, assembles a fresh, unattached view tree from Ui
 * helpers and returns it, wiring any callback as a click listener. taskCard is the largest path:
 * it runs a Task through money, relativeTime, statusLabel, offersLabel, meta and avatar into one
 * column. errorState delegates to emptyState, which uses softButton for its call to action, and
 * both top bars reuse iconButton. The only state kept between calls is the currency formatter.
 */
package com.elnotro.biscate.ui.design

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elnotro.biscate.R
import com.elnotro.biscate.data.model.Task
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Higher-level building blocks shared across the main screens: task cards,
 * category tiles, chips, empty/error states, top bars and setting rows. Built
 * from Ui primitives.
 */
object Cards {

    /**
     * Created once with the pt-PT locale, so the currency symbol and separators follow Portuguese
     * conventions whatever the device locale is.
     */
    private val eur: NumberFormat =
        NumberFormat.getCurrencyInstance(Locale("pt", "PT"))

    /**
     * Cents become decimal euros before formatting, e.g. 1250 becomes 12.5. Non-breaking spaces in
     * the formatted output are swapped for plain spaces.
     */
    fun money(cents: Int): String = eur.format(cents / 100.0).replace("\u00A0", " ")

    /** "há 3 min" style relative time from a backend timestamp. */
    fun relativeTime(raw: String): String {
        // A blank timestamp yields an empty string, and taskCard then leaves out the age row.
        if (raw.isBlank()) return ""
        return try {
            // Spaces become "T" and the string is cut to 16 characters, so "yyyy-MM-dd HH:mm:ss"
            // becomes "yyyy-MM-ddTHH:mm". Seconds and fractions are dropped before parsing.
            val iso = raw.replace(" ", "T").take(16)
            // A full ISO instant (with its zone designator) is turned into device-local time.
            // Otherwise a 10-character result is date-only, so midnight is appended to make it
            // parse as a LocalDateTime.
            val t = runCatching { Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDateTime() }
                .getOrElse { LocalDateTime.parse(if (iso.length == 10) "${iso}T00:00" else iso) }
            // A timestamp without a zone is read as device-local time. A future timestamp gives
            // negative minutes and falls into "agora".
            val mins = Duration.between(t, LocalDateTime.now()).toMinutes()
            // Divisions are integer, so the value is truncated: 90 minutes gives "há 1 h", 1439
            // minutes still gives "há 23 h", and 3000 minutes gives "há 2 d".
            when {
                mins < 1 -> "agora"
                mins < 60 -> "há $mins min"
                mins < 60 * 24 -> "há ${mins / 60} h"
                else -> "há ${mins / (60 * 24)} d"
            }
        } catch (_: Throwable) {
            ""
        }
    }

    /** A timestamp formatted for reading: "dd/MM/yyyy HH:mm". */
    fun dateTime(raw: String): String {
        // A blank value yields an empty string instead of a parse attempt.
        if (raw.isBlank()) return ""
        val out = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        // If both parses fail, the raw string is returned unchanged. Unlike relativeTime, no
        // midnight is appended here, so a date-only value such as "yyyy-MM-dd" is shown as given.
        return try {
            // Instant.parse succeeds only when the string carries a zone designator, such as a
            // trailing Z. The instant is then shown in the device's zone.
            out.format(Instant.parse(raw).atZone(ZoneId.systemDefault()))
        } catch (_: Throwable) {
            // Not an instant: read it as a bare local date-time instead.
            runCatching { LocalDateTime.parse(raw.replace(' ', 'T').take(16)).format(out) }
                .getOrDefault(raw)
        }
    }

    /** Big page title with optional action icons. */
    fun topBar(
        c: Context,
        title: String,
        onSearch: (() -> Unit)? = null,
        onBell: (() -> Unit)? = null,
    ): View {
        // A fixed 60dp height keeps the bar the same size whether or not action buttons are
        // present.
        val row = Ui.row(c).apply {
            setPadding(Ui.dp(c, 16f), Ui.dp(c, 8f), Ui.dp(c, 8f), Ui.dp(c, 8f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 60f),
            )
        }
        row.addView(Ui.text(c, title, 21f, Ui.getInk(c), bold = true))
        // The flex spacer pushes the optional buttons to the trailing edge. Each button is added
        // only when its callback is non-null, with search placed before the bell.
        row.addView(Ui.flex(c))
        if (onSearch != null) row.addView(iconButton(c, R.drawable.ic_search, "Procurar", onSearch))
        if (onBell != null) row.addView(bellButton(c, onBell))
        return row
    }

    /**
     * The 44dp frame holds a 23dp icon centred inside it, so the touch area is larger than the
     * drawn icon. The listener sits on the frame, not on the icon.
     */
    fun iconButton(c: Context, resId: Int, description: String, onClick: () -> Unit): View {
        val wrap = FrameLayout(c).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 44f), Ui.dp(c, 44f))
        }
        val icon = Ui.icon(c, resId, 23f, Ui.getInk(c)).apply { contentDescription = description }
        wrap.addView(
            icon,
            FrameLayout.LayoutParams(Ui.dp(c, 23f), Ui.dp(c, 23f), Gravity.CENTER),
        )
        wrap.setOnClickListener { onClick() }
        Ui.clickable(wrap)
        return wrap
    }

    /**
     * Built the same way as iconButton, but with the bell drawable and the "Avisos" description
     * fixed.
     */
    fun bellButton(c: Context, onClick: () -> Unit): View {
        val wrap = FrameLayout(c).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.dp(c, 44f), Ui.dp(c, 44f))
        }
        wrap.addView(
            Ui.icon(c, R.drawable.ic_bell, 23f, Ui.getInk(c)).apply { contentDescription = "Avisos" },
            FrameLayout.LayoutParams(Ui.dp(c, 23f), Ui.dp(c, 23f), Gravity.CENTER),
        )
        wrap.setOnClickListener { onClick() }
        Ui.clickable(wrap)
        return wrap
    }

    /** Back arrow + title bar. */
    fun backBar(c: Context, title: String, onBack: () -> Unit): View {
        val row = Ui.row(c).apply {
            setPadding(Ui.dp(c, 8f), Ui.dp(c, 8f), Ui.dp(c, 16f), Ui.dp(c, 8f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 60f),
            )
        }
        // The shared arrow drawable is rotated 180 degrees for the back action. The title that
        // follows has no weight or spacer, so it sits right after the arrow.
        row.addView(
            iconButton(c, R.drawable.ic_arrow, "Voltar", onBack).apply { rotation = 180f },
        )
        row.addView(Ui.text(c, title, 21f, Ui.getInk(c), bold = true))
        return row
    }

    /** A white task card: title + price, location + age, status and an offer hint. */
    fun taskCard(c: Context, task: Task, onClick: () -> Unit): View {
        val card = Ui.column(c).apply {
            background = Ui.rounded(c, Ui.getWhiteC(c), 14f, Ui.getLine(c))
            setPadding(Ui.dp(c, 16f), Ui.dp(c, 14f), Ui.dp(c, 16f), Ui.dp(c, 14f))
        }
        val top = Ui.row(c)
        // A zero width with weight 1 lets the title take only the space the price leaves. Long
        // titles wrap to two lines and then end in an ellipsis, while the price keeps its natural
        // width.
        top.addView(
            Ui.text(c, task.title, 16.5f, Ui.getInk(c), bold = true).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = Ui.dp(c, 12f) },
        )
        top.addView(Ui.text(c, money(task.priceCents), 16.5f, Ui.getInk(c), bold = true))
        card.addView(top)

        // A blank location is shown as "Remoto".
        card.addView(meta(c, R.drawable.ic_pin, task.location.ifBlank { "Remoto" }))
        val age = relativeTime(task.createdAt)
        // The age row is left out when relativeTime returns an empty string, which happens for
        // blank or unparseable timestamps.
        if (age.isNotBlank()) card.addView(meta(c, R.drawable.ic_clock, age))

        val offers = Ui.row(c).apply {
            setPadding(0, Ui.dp(c, 10f), 0, 0)
        }
        offers.addView(
            Ui.text(c, statusLabel(task.status), 14f, Ui.getBlue(c), bold = true),
        )
        // The bid count appears only when there are bids and the status is not "offered". For
        // example, an "accepted" task with three bids shows "Atribuída  ·  3 propostas".
        if (task.bids.isNotEmpty() && task.status != "offered") {
            offers.addView(
                Ui.text(c, "  ·  ${offersLabel(task.bids.size)}", 13f, Ui.getInkMuted(c)),
            )
        }
        offers.addView(Ui.flex(c))
        offers.addView(avatar(c, task))
        card.addView(offers)

        // Unlike the icon buttons and clickable setting rows, the card is not passed to
        // Ui.clickable.
        card.setOnClickListener { onClick() }
        return card
    }

    /**
     * Only exactly one gets the singular form. taskCard calls this only with a non-empty bid list.
     */
    private fun offersLabel(n: Int) = if (n == 1) "1 proposta" else "$n propostas"

    /**
     * Any status not listed here, including an empty one, is shown as "Aberta", the same label as
     * "requested".
     */
    private fun statusLabel(status: String) = when (status) {
        "requested" -> "Aberta"
        "offered" -> "Com propostas"
        "accepted" -> "Atribuída"
        "scheduled" -> "Agendada"
        "completed" -> "Concluída"
        "paid" -> "Paga"
        "reviewed" -> "Avaliada"
        "disputed" -> "Em revisão"
        "cancelled" -> "Cancelada"
        "expired" -> "Expirada"
        else -> "Aberta"
    }

    /**
     * Builds one muted line of the task card: a 15dp icon, an 8dp spacer and 13sp text, with 6dp
     * above the row to separate it from the line before.
     */
    private fun meta(ctx: Context, icon: Int, text: String) =
        Ui.row(ctx).apply {
            setPadding(0, Ui.dp(ctx, 6f), 0, 0)
            addView(Ui.icon(ctx, icon, 15f, Ui.getInkMuted(ctx)))
            addView(Ui.space(ctx, 0f, 8f))
            addView(Ui.text(ctx, text, 13f, Ui.getInkMuted(ctx)))
        }

    private fun avatar(ctx: Context, task: Task): View {
        // The avatar shows the first non-whitespace character of the title in upper case. A blank
        // title shows "?".
        val initial = task.title.trim().firstOrNull()?.uppercase() ?: "?"
        return TextView(ctx).apply {
            text = initial
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Ui.getInk(ctx))
            background = Ui.rounded(ctx, Ui.getField(ctx), 24f)
            layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 32f), Ui.dp(ctx, 32f))
        }
    }

    /** Rounded-square category tile: icon above a short label. */
    fun categoryCard(c: Context, label: String, iconRes: Int, onClick: () -> Unit): View {
        val card = Ui.column(c).apply {
            background = Ui.rounded(c, Ui.getField(c), 12f)
            gravity = Gravity.CENTER
            setPadding(Ui.dp(c, 12f), Ui.dp(c, 18f), Ui.dp(c, 12f), Ui.dp(c, 18f))
        }
        card.addView(Ui.icon(c, iconRes, 28f, Ui.getInk(c)))
        card.addView(Ui.space(c, heightDp = 10f))
        card.addView(
            Ui.text(c, label, 15f, Ui.getInk(c), gravity = Gravity.CENTER).apply {
                // The label spans the full card width, so its centre gravity centres the text
                // under the icon.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            },
        )
        card.setOnClickListener { onClick() }
        return card
    }

    /** Outlined white pill with an optional leading icon. */
    fun chip(c: Context, label: String, iconRes: Int?, onClick: () -> Unit): View {
        val row = Ui.row(c).apply {
            // The chip's icon and label are drawn in the Ui white colour.
            background = Ui.rounded(c, 0, 24f, 0x66FFFFFF)
            setPadding(Ui.dp(c, 16f), Ui.dp(c, 10f), Ui.dp(c, 16f), Ui.dp(c, 10f))
        }
        if (iconRes != null) {
            row.addView(Ui.icon(c, iconRes, 17f, Ui.getWhiteC(c)))
            row.addView(Ui.space(c, 0f, 8f))
        }
        row.addView(Ui.text(c, label, 14f, Ui.getWhiteC(c)))
        row.setOnClickListener { onClick() }
        return row
    }

    /** Centred empty/blank state with illustrative icon and a call to action. */
    fun emptyState(
        c: Context,
        iconRes: Int,
        message: String,
        cta: String? = null,
        onCta: (() -> Unit)? = null,
    ): View {
        val box = Ui.column(c).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(c, 32f), Ui.dp(c, 48f), Ui.dp(c, 32f), Ui.dp(c, 32f))
        }
        box.addView(Ui.icon(c, iconRes, 88f, 0xFFC7CDDA.toInt()))
        box.addView(Ui.space(c, heightDp = 24f))
        box.addView(
            Ui.text(c, message, 18f, Ui.getInk(c), gravity = Gravity.CENTER).apply {
                setLineSpacing(Ui.dp(c, 6f).toFloat(), 1f)
            },
        )
        // The button is added only when both the label and the callback are present. Either one
        // alone is ignored.
        if (cta != null && onCta != null) {
            box.addView(Ui.space(c, heightDp = 20f))
            box.addView(softButton(c, cta, onCta))
        }
        return box
    }

    /** A filled, rounded action button. */
    fun softButton(c: Context, label: String, onClick: () -> Unit): View =
        TextView(c).apply {
            text = label
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Ui.getWhiteC(c))
            // Passing the current typeface keeps the font family and only switches it to bold.
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            background = Ui.rounded(c, Ui.getBlue(c), 24f)
            setPadding(Ui.dp(c, 22f), Ui.dp(c, 12f), Ui.dp(c, 22f), Ui.dp(c, 12f))
            setOnClickListener { onClick() }
        }

    /** A settings row: leading icon, title, optional subtitle + trailing hint. */
    fun settingRow(
        c: Context,
        iconRes: Int,
        title: String,
        subtitle: String? = null,
        hint: String? = null,
        onClick: (() -> Unit)? = null,
    ): View {
        val row = Ui.row(c).apply {
            setPadding(Ui.dp(c, 16f), Ui.dp(c, 14f), Ui.dp(c, 12f), Ui.dp(c, 14f))
        }
        row.addView(Ui.icon(c, iconRes, 21f, Ui.getInk(c)))
        row.addView(Ui.space(c, 0f, 16f))
        val texts = Ui.column(c)
        texts.addView(Ui.text(c, title, 16f, Ui.getInk(c)))
        // A null or blank subtitle is left out, so the title stands alone in the text column.
        if (!subtitle.isNullOrBlank()) {
            texts.addView(
                Ui.text(c, subtitle, 13f, Ui.getInkMuted(c)).apply {
                    setLineSpacing(Ui.dp(c, 3f).toFloat(), 1f)
                },
            )
        }
        // The weighted text column takes the free width, which pushes the hint and the chevron to
        // the trailing edge.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (!hint.isNullOrBlank()) {
            row.addView(Ui.text(c, hint, 12.5f, Ui.getInkMuted(c)))
        }
        // The chevron is drawn even when onClick is null and the row does not react to taps.
        row.addView(Ui.icon(c, R.drawable.ic_chevron, 18f, 0xFFB9BFCC.toInt()))
        // The listener and Ui.clickable are applied only when a callback is given, so rows without
        // one stay inert.
        if (onClick != null) {
            row.setOnClickListener { onClick() }
            Ui.clickable(row)
        }
        return row
    }

    /** Section micro-label inside a settings screen. */
    fun sectionHeader(c: Context, label: String): View =
        Ui.microLabel(c, label).apply {
            // Extra top padding sets each section apart from the rows above it.
            setPadding(Ui.dp(c, 16f), Ui.dp(c, 22f), Ui.dp(c, 16f), Ui.dp(c, 8f))
        }

    /** Centered error message with a retry callback. */
    fun errorState(c: Context, message: String, onRetry: () -> Unit): View =
        emptyState(c, R.drawable.ic_alert, message, "Tentar outra vez", onRetry)

    /** Wrap any content in a scroll view. */
    fun scrollable(c: Context, content: View): ScrollView =
        ScrollView(c).apply {
            // Fill-viewport stretches content that is shorter than the scroll view to at least the
            // view's height.
            isFillViewport = true
            addView(content)
        }

    /** Text in the danger colour. */
    fun dangerText(c: Context, value: String): TextView =
        Ui.text(c, value, 16f, Ui.getDanger(c))
}
