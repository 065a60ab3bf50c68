package fold.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import fold.core.Turn

/**
 * Manoeuvre glyphs. The route is expressed in a 100×100 design space then
 * transformed to fit the view. A PathMeasure fills the road in from the stem
 * end as [progress] rises, leaving a faint full-route track behind it; the tip
 * carries the turn.
 */
class ArrowView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /**
     * Only a changed turn rebuilds the design-space path; a repeat assignment skips both the
     * rebuild and the redraw.
     */
    var turn: Turn = Turn.STRAIGHT
        set(v) { if (field != v) { field = v; rebuild(); invalidate() } }
    /**
     * Clamped to 0..1, so 1.5 becomes 1. A value that clamps to the current one does not redraw.
     */
    var progress = 0f
        set(v) { val t = v.coerceIn(0f, 1f); if (field != t) { field = t; invalidate() } }
    /**
     * For DANGER this value is a severity count instead, with extra marks from 2 upward.
     */
    var exit = 0                                  // roundabout exit count, 0 = hidden
        set(v) { if (field != v) { field = v; invalidate() } }

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.bar_bg); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.accent); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.accent); style = Paint.Style.FILL }
    private val headOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.card); style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND }
    private val badge = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.ink); style = Paint.Style.FILL }
    private val badgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.card); textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val flag = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.ink); style = Paint.Style.FILL }

    private val unit = Path()       // design space 0..100
    private val scaled = Path()     // mapped to view
    private val partial = Path()
    private val measure = PathMeasure()
    private val mtx = Matrix()
    private val headPath = Path()
    private val endPos = FloatArray(2)
    private val endTan = FloatArray(2)

    init {
        rebuild()
    }

    private fun rebuild() {
        unit.reset()
        when (turn) {
            Turn.STRAIGHT, Turn.DEPART -> {
                unit.moveTo(50f, 92f); unit.lineTo(50f, 24f)
            }
            Turn.RIGHT -> { unit.moveTo(32f, 92f); unit.lineTo(32f, 48f); unit.quadTo(32f, 32f, 48f, 32f); unit.lineTo(74f, 32f) }
            Turn.LEFT  -> { unit.moveTo(68f, 92f); unit.lineTo(68f, 48f); unit.quadTo(68f, 32f, 52f, 32f); unit.lineTo(26f, 32f) }
            Turn.SLIGHT_RIGHT -> { unit.moveTo(42f, 92f); unit.lineTo(42f, 56f); unit.quadTo(42f, 44f, 50f, 36f); unit.lineTo(70f, 18f) }
            Turn.SLIGHT_LEFT  -> { unit.moveTo(58f, 92f); unit.lineTo(58f, 56f); unit.quadTo(58f, 44f, 50f, 36f); unit.lineTo(30f, 18f) }
            // "Keep…": shallower bends than the slight turns
            Turn.KEEP_RIGHT -> { unit.moveTo(46f, 92f); unit.lineTo(46f, 60f); unit.quadTo(46f, 48f, 52f, 40f); unit.lineTo(62f, 22f) }
            Turn.KEEP_LEFT  -> { unit.moveTo(54f, 92f); unit.lineTo(54f, 60f); unit.quadTo(54f, 48f, 48f, 40f); unit.lineTo(38f, 22f) }
            Turn.SHARP_RIGHT -> { unit.moveTo(36f, 92f); unit.lineTo(36f, 40f); unit.quadTo(36f, 22f, 50f, 30f); unit.lineTo(72f, 52f) }
            Turn.SHARP_LEFT  -> { unit.moveTo(64f, 92f); unit.lineTo(64f, 40f); unit.quadTo(64f, 22f, 50f, 30f); unit.lineTo(28f, 52f) }
            Turn.UTURN -> {
                // The oval is centred at (50,46). Angle 0 is its right point (66,46), the current
                // point, so no gap forms. The negative sweep runs over the top (50,24) to (34,46).
                unit.moveTo(66f, 92f); unit.lineTo(66f, 46f); unit.arcTo(RectF(34f, 24f, 66f, 68f), 0f, -180f, false); unit.lineTo(34f, 70f)
            }
            Turn.ROUNDABOUT -> {                 // enter from bottom, loop continues up
                unit.moveTo(50f, 92f); unit.lineTo(50f, 72f)
                // The circle has centre (50,52) and radius 18, and 90° is its bottom (50,70).
                // arcTo adds a 2-unit line from (50,72). The sweep passes the right side and ends
                // at the top (50,34).
                unit.arcTo(RectF(32f, 34f, 68f, 70f), 90f, -180f, false)
                unit.lineTo(50f, 14f)
            }
            Turn.ARRIVE -> { unit.moveTo(50f, 92f); unit.lineTo(50f, 30f) }
            // NOTE / DANGER are point markers, not road moves: a short stem with a
            // marker drawn above its tip in onDraw.
            Turn.NOTE, Turn.DANGER -> { unit.moveTo(50f, 92f); unit.lineTo(50f, 46f) }
        }
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val side = minOf(w, h)
        val lw = side * 0.13f
        track.strokeWidth = lw; fillP.strokeWidth = lw; headOutline.strokeWidth = lw * 0.25f

        // design 100×100 → view, centered
        mtx.reset()
        // A 300×200 view gives side 200 and s 2, with a 50 px horizontal offset and none
        // vertically.
        val s = side / 100f
        mtx.setScale(s, s)
        mtx.postTranslate((w - side) / 2f, (h - side) / 2f)
        // The path is remapped on every draw, so a size change needs no rebuild.
        unit.transform(mtx, scaled)

        measure.setPath(scaled, false)
        val total = measure.length

        c.drawPath(scaled, track)                                   // full faint route
        if (progress > 0f) {
            // getSegment appends, so partial must be reset first. The segment starts with its own
            // moveTo.
            partial.reset(); measure.getSegment(0f, progress * total, partial, true)
            c.drawPath(partial, fillP)                              // road filling from the stem
        }
        // The tangent from getPosTan has unit length, so the chevron offsets below are in pixels.
        measure.getPosTan(total, endPos, endTan)                    // tip position + heading

        // A marker for a point note, a flag for arrival, a chevron for a road move.
        if (turn == Turn.NOTE || turn == Turn.DANGER) {
            val cx = endPos[0]; val r = side * 0.19f; val cy = endPos[1] - side * 0.17f
            val col = if (turn == Turn.DANGER) head else badge   // accent for hazards, ink for notes
            if (turn == Turn.DANGER) {
                // a warning triangle with a "!"
                val tri = Path().apply {
                    moveTo(cx, cy - r); lineTo(cx + r * 1.1f, cy + r * 0.8f); lineTo(cx - r * 1.1f, cy + r * 0.8f); close()
                }
                // The outline is stroked first and the fill covers its inner half, leaving an
                // outer border of lw/8.
                c.drawPath(tri, headOutline); c.drawPath(tri, col)
            } else {
                // a circular point with a "i"
                c.drawCircle(cx, cy, r, headOutline); c.drawCircle(cx, cy, r, col)
            }
            badgeText.textSize = r * 1.3f
            c.drawText(if (turn == Turn.DANGER) "!" else "i", cx, cy + r * (if (turn == Turn.DANGER) 0.75f else 0.45f), badgeText)
            if (turn == Turn.DANGER && exit > 1) {        // extra "!" marks for higher severity, at most three
                badgeText.textSize = r * 0.5f
                // apply switches the shared text paint to ink. The next line restores card, or
                // later "!", "i" and exit badges would be drawn ink on ink.
                c.drawText("!".repeat(exit.coerceAtMost(3)), cx + r * 1.4f, cy + r * 0.7f, badgeText.apply { color = badge.color })
                badgeText.color = context.getColor(R.color.card)
            }
        } else if (turn == Turn.ARRIVE) {
            // a small chequered flag planted at the tip — unambiguous "you have arrived"
            val fx = endPos[0]; val fy = endPos[1]
            val fh = side * 0.22f
            val pole = lw * 0.3f
            c.drawRect(fx - pole, fy - fh, fx + pole, fy, flag)
            val sq = side * 0.06f
            // A 3×4 grid with squares where row+column is even gives 6 filled squares, each 0.06
            // side.
            for (r in 0 until 3) for (q in 0 until 4) if ((r + q) % 2 == 0)
                c.drawRect(fx + pole + q * sq, fy - fh + r * sq, fx + pole + (q + 1) * sq, fy - fh + (r + 1) * sq, flag)
        } else {
            // filled chevron at the tip, pointing along the tangent
            val headLen = side * 0.20f; val headW = side * 0.15f
            val ux = endTan[0]; val uy = endTan[1]
            // The base sits 0.15 headLen behind the tip and the apex 0.85 ahead. With side 100
            // that is 3 px back and 17 px forward, hiding the round stem cap.
            val bx = endPos[0] - ux * headLen * 0.15f; val by = endPos[1] - uy * headLen * 0.15f
            headPath.reset()
            headPath.moveTo(endPos[0] + ux * headLen * 0.85f, endPos[1] + uy * headLen * 0.85f)
            // (-uy, ux) is the tangent turned 90°, so the two base corners lie headW either side,
            // for a base 2·headW wide.
            headPath.lineTo(bx + (-uy) * headW, by + (ux) * headW)
            headPath.lineTo(bx - (-uy) * headW, by - (ux) * headW)
            headPath.close()
            c.drawPath(headPath, headOutline); c.drawPath(headPath, head)

            if (turn == Turn.ROUNDABOUT && exit > 0) {          // exit ordinal badge in the bottom-right corner
                val inset = side * 0.16f
                // (w + side) / 2 is the right edge of the centred square. A 0.16 inset with a 0.14
                // radius keeps the badge inside it.
                val cx = (w + side) / 2f - inset; val cy = (h + side) / 2f - inset; val r = side * 0.14f
                c.drawCircle(cx, cy, r, badge)
                badgeText.textSize = side * 0.18f
                c.drawText(exit.toString(), cx, cy + badgeText.textSize * 0.35f, badgeText)
            }
        }
    }
}
