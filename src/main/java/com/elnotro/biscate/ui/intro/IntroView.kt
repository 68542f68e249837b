/*
 * Draws a looping four-scene intro animation on a Canvas, with no bitmaps or layout. On each
 * frame, onDraw turns the time since construction into a scene index and a 0..1 progress value,
 * then calls drawScene. drawScene paints the background and a top scrim, then a scaled and tilted
 * card holding the photo, helpers and sparkles, and finally the word art outside the card's
 * transform. drawScene sets the card rect first on every frame, and all later draw methods read
 * it. The paints, shape and starPath are shared members that each method overwrites before use.
 */
package com.elnotro.biscate.ui.intro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.sin

/**
 * Abertura do Biscate, desenhada inteira em codigo.
 * A animacao le o relogio do sistema a cada quadro e pede o
 * proximo quadro via postInvalidateOnAnimation.
 */
class IntroView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    // Uma cena do passeio: fundo, palavra e cor de destaque.
    private data class Scene(
        val background: Int,
        val word: String,
        val accent: Int,
    )

    /**
     * The list order sets the playback order. Each scene's accent colors the pot and the first
     * helper, and its background colors the third helper.
     */
    private val scenes = listOf(
        Scene(Color.parseColor("#0E1B2C"), "TUDO", Color.parseColor("#2E5BFF")),
        Scene(Color.parseColor("#2E5BFF"), "JARDIM", Color.parseColor("#12B886")),
        Scene(Color.parseColor("#FF6A3D"), "LIMPEZA", Color.parseColor("#0E1B2C")),
        Scene(Color.parseColor("#12B886"), "MONTAGEM", Color.parseColor("#2E5BFF")),
    )

    // Cada cena dura 2.64s.
    private val sceneMs = 2_640L
    /**
     * One full loop lasts 2640 × 4 = 10560 ms, then the animation wraps back to the first scene.
     */
    private val cycleMs = sceneMs * scenes.size

    // Instante zero do relogio da animacao.
    private val startedAt = SystemClock.uptimeMillis()

    /**
     * Multiplies the dp constants below to convert them into pixels.
     */
    private val density = resources.displayMetrics.density

    // Pinceis reciclados a cada quadro.
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The desk, pot and window all use this paint, so each one sets its color just before drawing.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val pupilPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0E1B2C") }
    private val sparklePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * textSize is not set here; drawWordArt sets it every frame relative to the view width.
     */
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        letterSpacing = 0f
    }
    private val suffixPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    // Retangulos reciclados, mesmos motivos do pincel.
    private val card = RectF()
    /**
     * Used by both drawAbstractPhoto and helper; each call sets the bounds before drawing.
     */
    private val shape = RectF()
    private val starPath = Path()

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // Worked example: 12000 ms after start, elapsed = 12000 % 10560 = 1440, so idx = 0 and
        // local ≈ 0.545. At 6000 ms, idx = 2 and local = 720 / 2640 ≈ 0.27.
        val elapsed = (now - startedAt) % cycleMs
        val idx = (elapsed / sceneMs).toInt().coerceIn(0, scenes.lastIndex)
        val local = ((elapsed % sceneMs).toFloat() / sceneMs).coerceIn(0f, 1f) // 0..1 dentro da cena
        drawScene(canvas, scenes[idx], local)
        // Pede o proximo quadro enquanto a view estiver na janela.
        if (isAttachedToWindow) postInvalidateOnAnimation()
    }

    private fun drawScene(canvas: Canvas, scene: Scene, t: Float) {
        canvas.drawColor(scene.background)
        val w = width.toFloat()
        val h = height.toFloat()

        // Faixa escura no topo, esmaecendo para transparente.
        scrimPaint.shader = LinearGradient(
            0f, 0f, 0f, h * 0.16f,
            ColorUtils.setAlphaComponent(Color.BLACK, 60), Color.TRANSPARENT, Shader.TileMode.CLAMP,
        )
        // The scrim covers the top 16% of the height, fading from black at alpha 60 to fully
        // transparent.
        canvas.drawRect(0f, 0f, w, h * 0.16f, scrimPaint)
        // Clears the shader so the gradient, which is sized for this frame, is not carried into
        // the next one.
        scrimPaint.shader = null

        // O cartao, entrando com leve zoom e inclinado.
        card.set(w * 0.11f, h * 0.19f, w * 0.89f, h * 0.72f)
        val radius = w * 0.06f
        // The entrance takes the first 28% of the scene. At t = 0, rise is 0 and the scale is
        // 0.94. At t = 0.14, rise ≈ 1.088 and the scale overshoots to about 1.005. From t = 0.28
        // on, the scale settles at 1.
        val rise = easeOutBack((t / 0.28f).coerceIn(0f, 1f))

        // The scale and rotation apply only to the card and what is drawn on it, up to the restore
        // below.
        canvas.save()
        val s = 0.94f + 0.06f * rise
        canvas.scale(s, s, card.centerX(), card.centerY())
        canvas.rotate(-1.5f, card.centerX(), card.centerY())

        // The diagonal gradient runs from a lighter tint of the background to a darker shade of
        // it.
        cardPaint.shader = LinearGradient(
            card.left, card.top, card.right, card.bottom,
            ColorUtils.blendARGB(scene.background, Color.WHITE, 0.26f),
            ColorUtils.blendARGB(scene.background, Color.BLACK, 0.32f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(card, radius, radius, cardPaint)
        cardPaint.shader = null

        // The draw order is also the stacking order: sparkles appear above helpers, which appear
        // above the photo.
        drawAbstractPhoto(canvas, scene)
        drawHelpers(canvas, scene, t)
        drawSparkles(canvas, t)

        canvas.restore()
        // Drawn after restore, so the card's zoom does not affect the text; drawWordArt applies
        // its own rotation.
        drawWordArt(canvas, scene, t)
    }

    // "Foto" abstrata: uma bancada, um vaso e uma janela ao fundo.
    private fun drawAbstractPhoto(canvas: Canvas, scene: Scene) {
        // The inset is 10% of the card width on the left, right and bottom sides.
        val pad = card.width() * 0.1f
        val left = card.left + pad
        val right = card.right - pad
        val bottom = card.bottom - pad

        // Bancada.
        fillPaint.color = ColorUtils.setAlphaComponent(Color.WHITE, 40)
        val deskH = card.height() * 0.16f
        shape.set(left, bottom - deskH, right, bottom)
        canvas.drawRoundRect(shape, deskH * 0.25f, deskH * 0.25f, fillPaint)

        // Vaso.
        fillPaint.color = ColorUtils.setAlphaComponent(scene.accent, 190)
        val potW = card.height() * 0.2f
        val potCx = right - potW * 0.6f
        // The circle's center sits 0.55 × potW above the desk and its radius is 0.5 × potW, so its
        // bottom floats 0.05 × potW above the desk.
        val potTop = bottom - deskH - potW * 0.55f
        canvas.drawCircle(potCx, potTop, potW * 0.5f, fillPaint)

        // Janela ao fundo.
        fillPaint.color = ColorUtils.setAlphaComponent(Color.WHITE, 26)
        // A strip 10% of the card height tall, one pad below the card top.
        shape.set(left, card.top + pad, right, card.top + pad + card.height() * 0.1f)
        canvas.drawRoundRect(shape, 18f * density, 18f * density, fillPaint)
        linePaint.color = ColorUtils.setAlphaComponent(Color.WHITE, 70)
        linePaint.strokeWidth = 2f * density
        canvas.drawLine(left, card.top + pad * 2f, right, card.top + pad * 2f, linePaint)
    }

    // Tres ajudantes no piso da foto, cada um balancando por seno em fase propria.
    private fun drawHelpers(canvas: Canvas, scene: Scene, t: Float) {
        // The floor line sits 12% of the card height below the card's vertical center.
        val floorY = (card.top + card.bottom) / 2f + card.height() * 0.12f
        helper(canvas, card.left + card.width() * 0.26f, floorY, 1.0f, scene.accent, t, phase = 0f)
        // The middle helper is smaller and raised by 6% of the card height, which suggests depth.
        helper(canvas, card.left + card.width() * 0.52f, floorY - card.height() * 0.06f, 0.82f, Color.WHITE, t, phase = 1.4f)
        helper(canvas, card.left + card.width() * 0.74f, floorY, 0.7f, scene.background, t, phase = 2.8f)
    }

    // Um ajudante: corpo arredondado, cabeca, dois olhos e duas maos.
    private fun helper(
        canvas: Canvas, cx: Float, cy: Float, scale: Float, color: Int, t: Float, phase: Float,
    ) {
        // Because t runs from 0 to 1 within a scene, each helper completes exactly one 6dp bob per
        // scene. The phases 0, 1.4 and 2.8 keep the three helpers out of step.
        val bob = sin(t * 2f * Math.PI + phase).toFloat() * 6f * density
        val w = 44f * scale * density
        val h = 56f * scale * density
        val headR = 20f * scale * density

        bodyPaint.color = color
        shape.set(cx - w / 2f, cy - h / 2f + bob, cx + w / 2f, cy + h / 2f + bob)
        canvas.drawRoundRect(shape, w * 0.36f, w * 0.36f, bodyPaint)

        // Cabeca e olhos.
        val headCy = cy - h / 2f - headR * 0.7f + bob
        canvas.drawCircle(cx, headCy, headR, bodyPaint)
        eyePaint.color = Color.WHITE
        canvas.drawCircle(cx - headR * 0.35f, headCy - headR * 0.1f, headR * 0.26f, eyePaint)
        canvas.drawCircle(cx + headR * 0.35f, headCy - headR * 0.1f, headR * 0.26f, eyePaint)
        pupilPaint.color = Color.parseColor("#0E1B2C")
        canvas.drawCircle(cx - headR * 0.3f, headCy - headR * 0.06f, headR * 0.11f, pupilPaint)
        canvas.drawCircle(cx + headR * 0.4f, headCy - headR * 0.06f, headR * 0.11f, pupilPaint)

        // Maos.
        bodyPaint.color = color
        // The hands sit at the body's vertical center, 0.52 × w to each side, so they stick out
        // just past the body edges.
        canvas.drawCircle(cx - w * 0.52f, cy + bob, w * 0.14f, bodyPaint)
        canvas.drawCircle(cx + w * 0.52f, cy + bob, w * 0.14f, bodyPaint)
    }

    // Estrelas piscando num ritmo desencontrado.
    private fun drawSparkles(canvas: Canvas, t: Float) {
        // x, y e tamanho, proporcionais ao cartao.
        val spots = floatArrayOf(
            card.left + card.width() * 0.06f, card.top + card.height() * 0.30f, 10f,
            card.left + card.width() * 0.14f, card.top + card.height() * 0.62f, 7f,
            card.right - card.width() * 0.10f, card.top + card.height() * 0.20f, 8f,
            card.right - card.width() * 0.05f, card.top + card.height() * 0.55f, 11f,
            card.left + card.width() * 0.42f, card.top + card.height() * 0.06f, 6f,
        )
        // spots is a flat array of (x, y, size) triples, and the loop steps through it three at a
        // time. The phase uses the raw index, giving 0, 3, 6, 9 and 12 radians.
        var i = 0
        while (i < spots.size) {
            val phase = i.toFloat()
            // 4π gives two blinks per scene.
            val blink = (sin(t * 4f * Math.PI + phase).toFloat()).coerceIn(-1f, 1f)
            val a = (0.55f + 0.45f * (1f + blink) / 2f)
            // The multiplier a ranges from 0.55 to 1.0, so the alpha ranges from 115 to 210.
            sparklePaint.color = ColorUtils.setAlphaComponent(Color.WHITE, (a * 210).toInt())
            // The size value is in dp, so it is multiplied by density before drawing.
            star(canvas, spots[i], spots[i + 1], spots[i + 2] * density)
            i += 3
        }
    }

    // Estrela de quatro pontas feita com curvas quadraticas.
    private fun star(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Reset clears the previous star's contours, which would otherwise build up in the shared
        // path.
        starPath.reset()
        starPath.moveTo(cx, cy - r)
        // Control points at 0.16 × r pull each edge toward the center, which makes the four sides
        // concave.
        starPath.quadTo(cx + r * 0.16f, cy - r * 0.16f, cx + r, cy)
        starPath.quadTo(cx + r * 0.16f, cy + r * 0.16f, cx, cy + r)
        starPath.quadTo(cx - r * 0.16f, cy + r * 0.16f, cx - r, cy)
        starPath.quadTo(cx - r * 0.16f, cy - r * 0.16f, cx, cy - r)
        starPath.close()
        canvas.drawPath(starPath, sparklePaint)
    }

    // A palavra da cena, descendo ate o lugar, com "FEITO" alinhado a direita abaixo.
    private fun drawWordArt(canvas: Canvas, scene: Scene, t: Float) {
        val w = width.toFloat()
        // The drop finishes in the first 25% of the scene. At t = 0.125, easeOut gives 0.75,
        // leaving a 4.5dp drop.
        val slam = easeOut((t / 0.25f).coerceIn(0f, 1f))
        val drop = (1f - slam) * 18f * density
        titlePaint.textSize = w * 0.17f
        suffixPaint.textSize = w * 0.055f

        canvas.save()
        // Tilts the text by -7° around the top center of the unscaled card.
        canvas.rotate(-7f, card.centerX(), card.top)
        val titleW = titlePaint.measureText(scene.word)
        // The title is centered in the view, then shifted left by 4% of the width.
        val x = (w - titleW) / 2f - w * 0.04f // um pouco a esquerda do centro
        val y = card.top + card.height() * 0.20f + drop
        canvas.drawText(scene.word, x, y, titlePaint)
        // Right-aligns FEITO with the title's right edge, with its baseline 1.35 suffix sizes
        // lower.
        val sufX = x + titleW - suffixPaint.measureText("FEITO")
        canvas.drawText("FEITO", sufX, y + suffixPaint.textSize * 1.35f, suffixPaint)
        canvas.restore()
    }

    /**
     * A quadratic ease: 0 maps to 0, 0.5 to 0.75, and 1 to 1.
     */
    private fun easeOut(t: Float): Float = 1f - (1f - t) * (1f - t)

    /**
     * Returns 0 at 0 and 1 at 1, and overshoots above 1 in between (about 1.088 at 0.5), which
     * gives the card its bounce.
     */
    private fun easeOutBack(t: Float): Float {
        val c1 = 1.70158f
        val c3 = c1 + 1f
        return 1f + c3 * (t - 1f) * (t - 1f) * (t - 1f) + c1 * (t - 1f) * (t - 1f)
    }
}
