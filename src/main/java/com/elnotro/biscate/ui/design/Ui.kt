/*
 * Builds Android views in code rather than XML, taking every size in dp and converting it to
 * pixels through one rounding helper. Colour getters and the rounded background feed the text,
 * icon, container, spacer and divider builders, which return configured views without attaching
 * them to a parent. apiErrorMessage turns a failure into display text. A generic RecyclerView
 * adapter pairs a view factory with a bind callback over an item list that submit replaces
 * wholesale.
 */
package com.elnotro.biscate.ui.design

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elnotro.biscate.R
import com.elnotro.biscate.data.ApiException

/**
 * Shared view-construction helpers.
 */
object Ui {

    fun getInk(c: Context) = c.getColor(R.color.ink_900)
    fun getInkMuted(c: Context) = c.getColor(R.color.ink_400)
    fun getBlue(c: Context) = c.getColor(R.color.primary_600)
    fun getField(c: Context) = c.getColor(R.color.field)
    fun getLine(c: Context) = c.getColor(R.color.line)
    fun getWhiteC(c: Context) = c.getColor(R.color.white)
    fun getDanger(c: Context) = c.getColor(R.color.danger)
    fun getMint(c: Context) = c.getColor(R.color.mint_600)

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 12dp at density
     * 2.625 gives 31.5 + 0.5 = 32.0, so the result is 32.
     */
    fun dp(c: Context, value: Float): Int =
        (value * c.resources.displayMetrics.density + 0.5f).toInt()

    fun rounded(c: Context, fill: Int, radiusDp: Float, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = dp(c, radiusDp).toFloat()
            // The border is always 1dp wide and only its colour varies; a null stroke draws no
            // border.
            stroke?.let { setStroke(dp(c, 1f), it) }
        }

    fun text(
        c: Context,
        value: CharSequence,
        sizeSp: Float,
        color: Int,
        bold: Boolean = false,
        condensed: Boolean = false,
        gravity: Int = Gravity.START,
    ): TextView = TextView(c).apply {
        text = value
        textSize = sizeSp
        setTextColor(color)
        this.gravity = gravity
        // Dropping font padding keeps the text height tight to the glyphs, so dp spacing around
        // labels is not inflated.
        includeFontPadding = false
        val weight = if (bold) Typeface.BOLD else Typeface.NORMAL
        // The condensed family keeps the requested weight and also gets a 0.94 line-spacing
        // multiplier that tightens multi-line text.
        typeface = if (condensed) Typeface.create("sans-serif-condensed", weight)
                   else Typeface.create("sans-serif", weight)
        if (condensed) setLineSpacing(0f, 0.94f)
    }

    fun microLabel(c: Context, value: String): TextView =
        text(c, value.uppercase(), 11f, getInkMuted(c), bold = true).apply { letterSpacing = 0.09f }

    /** Returns the server-error message for 5xx [ApiException] failures, otherwise [fallback]. */
    fun apiErrorMessage(c: Context, error: Throwable, fallback: String): String {
        // Errors that are not an ApiException count as status 0. So only an ApiException with
        // status 500 or above yields the server-error string; a 404 or an IOException returns
        // fallback.
        val code = (error as? ApiException)?.status ?: 0
        return when {
            code >= 500 -> c.getString(R.string.error_server)
            else -> fallback
        }
    }

    fun icon(c: Context, resId: Int, sizeDp: Float, tint: Int): ImageView =
        ImageView(c).apply {
            setImageResource(resId)
            setColorFilter(tint)
            // Width and height use the same dp value, so the icon is square. The params are
            // LinearLayout params, matching the row and column containers.
            layoutParams = LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp))
        }

    fun column(c: Context, padDp: Float = 0f): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            // Zero or negative padding leaves the view's default padding unchanged.
            if (padDp > 0) setPadding(dp(c, padDp), dp(c, padDp), dp(c, padDp), dp(c, padDp))
        }

    fun row(c: Context, padDp: Float = 0f): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            if (padDp > 0) setPadding(dp(c, padDp), dp(c, padDp), dp(c, padDp), dp(c, padDp))
        }

    fun space(c: Context, heightDp: Float, widthDp: Float = 0f): View =
        View(c).apply { layoutParams = LinearLayout.LayoutParams(dp(c, widthDp), dp(c, heightDp)) }

    /**
     * Zero width with weight 1 makes this view take the leftover space in a row, pushing later
     * children to the far end.
     */
    fun flex(c: Context): View =
        View(c).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) }

    fun divider(c: Context): View =
        View(c).apply {
            setBackgroundColor(getLine(c))
            // -1 is MATCH_PARENT, so the line spans the parent's width at 1dp high.
            layoutParams = LinearLayout.LayoutParams(-1, dp(c, 1f))
        }

    /** Adds the standard ripple/selectable foreground so a view reads as tappable. */
    fun clickable(view: View) {
        val attrs = intArrayOf(android.R.attr.selectableItemBackground)
        val sa = view.context.obtainStyledAttributes(attrs)
        // The selectable drawable is set as the foreground, so it overlays the content without
        // replacing the background. The TypedArray is recycled once the drawable is read.
        view.foreground = sa.getDrawable(0)
        sa.recycle()
    }

    fun color(c: Context, resId: Int): Int = ContextCompat.getColor(c, resId)

    /** A small generic list adapter that binds typed items to programmatic views. */
    class Adapter<T>(
        private val onCreate: (parent: ViewGroup) -> View,
        private val onBind: (view: View, item: T) -> Unit,
    ) : RecyclerView.Adapter<Adapter<T>.Holder>() {
        // The adapter holds its own list, which only submit changes.
        private val data = mutableListOf<T>()

        inner class Holder(val view: View) : RecyclerView.ViewHolder(view)

        // Every item shares one view type, so onCreate receives only the parent and never a
        // position.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(onCreate(parent))
        override fun getItemCount() = data.size
        override fun onBindViewHolder(holder: Holder, position: Int) = onBind(holder.view, data[position])

        fun submit(items: List<T>) {
            // Copying the items means later changes to the caller's list do not show until the
            // next submit. notifyDataSetChanged rebinds every row without per-item animations.
            data.clear(); data.addAll(items); notifyDataSetChanged()
        }
    }
}
