/*
 * Draws a horizontal progress bar: a pill-shaped track, an accent fill sized by progress, and an
 * ink end marker; the progress setter clamps to 0..1 and redraws only on change.
 */
package fold.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class BarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    var progress = 0f
        set(v) { val c = v.coerceIn(0f, 1f); if (field != c) { field = c; invalidate() } }

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.bar_bg) }
    private val fg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.accent) }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.ink) }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = h / 2
        c.drawRoundRect(0f, 0f, w, h, r, r, bg)
        // Fill width is width times progress, so 200 px at 0.25 fills 50 px; at zero no fill is
        // drawn.
        if (progress > 0f) c.drawRoundRect(0f, 0f, w * progress, h, r, r, fg)
        // end marker at the right edge
        c.drawRect(w - h * 0.35f, 0f, w, h, tick)
    }
}
