/*
 * Draws a scale bar whose length and label follow the map's zoom. Each update() call turns the
 * ground metres-per-pixel into a target distance of about 110 dp. It rounds that down to a 1/2/5
 * step in the active units, then stores the bar's pixel length and label and requests layout and
 * redraw. onMeasure sizes the view from those two values, and onDraw paints them.
 */
package fold.app

/**
 * A small map scale bar. Its pixel length tracks the map's zoom, and it is chosen to
 * read in the active units (m/km or ft/mi). Call update() as the map zooms.
 */
class ScaleView @JvmOverloads constructor(ctx: android.content.Context, attrs: android.util.AttributeSet? = null) : android.view.View(ctx, attrs) {
    private var px = 0f
    private var metersPerPx = 1.0
    private var label = ""
    private val line = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.ink); strokeWidth = ctx.resources.displayMetrics.density * 2f; style = android.graphics.Paint.Style.STROKE
    }
    private val halo = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.card); strokeWidth = ctx.resources.displayMetrics.density * 6f; style = android.graphics.Paint.Style.STROKE
    }
    private val text  = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.ink); textSize = ctx.resources.displayMetrics.scaledDensity * 12f; isFakeBoldText = true }
    private val textHalo = android.graphics.Paint(text).apply { color = ctx.getColor(R.color.card); style = android.graphics.Paint.Style.STROKE; strokeWidth = ctx.resources.displayMetrics.density * 4f }

    /** mpp → the map's ground metres-per-pixel at the current zoom. */
    fun update(mpp: Double) {
        if (mpp <= 0 || mpp.isNaN()) return
        metersPerPx = mpp
        val targetM = context.resources.displayMetrics.density * 110f * metersPerPx.toFloat() // ~110dp nominal
        val (len, txt) = if (Units.metric) {
            // With density 2 and 3 m/px, targetM is 660 and niceNumber gives 500, so the label
            // reads 500 m.
            val n = niceNumber(targetM)
            if (n >= 1000f) n to "${(n/1000).toInt()} km" else n to "${n.toInt()} m"
        } else {
            val ft = targetM * 3.28084f
            // Below 2640 ft the length is rounded in feet and converted back to metres. Above that
            // it is rounded in miles, which can give a fraction: 0.7 mi rounds to 0.5 mi and is
            // shown as a decimal.
            if (ft < 2640f) { val e = niceNumber(ft) / 3.28084f; e to "${(3.28084f * e).toInt()} ft" }
            else { val mi = niceNumber(ft / 5280f); (mi * 1609.344f) to "${if (mi < 1f) mi else mi.toInt()} mi" }
        }
        // Because niceNumber only rounds down, px never exceeds the nominal width; in the example
        // 500 m at 3 m/px gives about 167 px.
        px = (len / metersPerPx).toFloat(); label = txt
        requestLayout(); invalidate()
    }

    /** Rounds down to 1/2/5 × 10^n, the usual scale-bar lengths. */
    private fun niceNumber(v: Float): Float {
        val mag = Math.pow(10.0, Math.floor(Math.log10(v.toDouble()))).toFloat()
        // n falls in [1, 10); for 660, mag is 100 and n is 6.6, which picks 5 and returns 500.
        val n = v / mag
        val nice = when { n >= 5f -> 5f; n >= 2f -> 2f; else -> 1f }
        return nice * mag
    }

    override fun onMeasure(w: Int, h: Int) {
        val pad = 8 * resources.displayMetrics.density
        // Width fits the bar, the label and padding on both sides, with a floor of 40 px; height
        // is whatever size the parent offers.
        setMeasuredDimension((px + text.measureText(label) + pad * 2).toInt().coerceAtLeast(40),
            android.view.View.MeasureSpec.getSize(h))
    }

    override fun onDraw(c: android.graphics.Canvas) {
        val bot = height - 4f
        val tick = height * 0.45f
        fun bar(p: android.graphics.Paint) {
            c.drawLine(0f, bot, px, bot, p)          // baseline
            c.drawLine(0f, bot, 0f, bot - tick, p)   // end ticks
            c.drawLine(px, bot, px, bot - tick, p)
        }
        // The wider card-coloured halo goes first and the ink line on top, so the bar keeps an
        // outline against the map.
        bar(halo); bar(line)
        val x = px + 6 * resources.displayMetrics.density
        c.drawText(label, x, bot - 2f, textHalo)     // pale outline keeps the label legible
        c.drawText(label, x, bot - 2f, text)
    }
}
