package fold.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** A ring with a needle and "N" label, rotated against the current bearing. */
class CompassView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /** Current bearing in compass degrees (0 = north). */
    var bearing: Float = 0f
        set(v) { if (field != v) { field = v; invalidate() } }

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // 1.5 dp, converted to pixels through the display density.
        color = ctx.getColor(R.color.ink_soft); style = Paint.Style.STROKE; strokeWidth = ctx.resources.displayMetrics.density * 1.5f
    }
    private val north = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.accent); style = Paint.Style.FILL }
    private val south = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.ink_soft); style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.ink); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val p = Path()

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // Subtracting the whole stroke width keeps the ring inside the view, since the stroke
        // straddles the radius.
        val r = minOf(width, height) / 2f - ring.strokeWidth
        c.drawCircle(cx, cy, r, ring)
        // A bearing of 90 turns the rose 90° anticlockwise, so "N" points left. restore below
        // undoes the rotation.
        c.save(); c.rotate(-bearing, cx, cy)                 // rose turns opposite the bearing
        // north point (accent colour, toward the top before rotation)
        p.reset(); p.moveTo(cx, cy - r * 0.85f); p.lineTo(cx - r * 0.22f, cy); p.lineTo(cx + r * 0.22f, cy); p.close()
        c.drawPath(p, north)
        // This mirrors the north point and shares its base, so the two halves form one diamond.
        p.reset(); p.moveTo(cx, cy + r * 0.85f); p.lineTo(cx - r * 0.22f, cy); p.lineTo(cx + r * 0.22f, cy); p.close()
        c.drawPath(p, south)
        text.textSize = r * 0.55f
        // The top of the text sits at 0.95r, so the label lies inside the ring, over the north
        // point, and not past the view's edge.
        c.drawText("N", cx, cy - r * 0.95f - text.ascent(), text)
        c.restore()
    }
}
