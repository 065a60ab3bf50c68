/*
 * Draws a cuesheet of chart rows next to a trip-meter pane and an optional route sketch, and turns
 * touches into meter changes or row scrolling. A caller sets chart, meter and track, then calls
 * refresh repeatedly. refresh stores the meter's row in shown and repaints only when a key of
 * painted values changes. onDraw draws the rows offset by shown + manual, then the inset, then the
 * meter pane on top. The minus, plus, rect and inset rectangles are set while drawing and read by
 * the gesture listener, so hit tests match the last frame drawn. The paints are shared by every
 * routine, so each one sets colour before alpha and puts alpha and dash back afterwards.
 */
package fold.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import fold.core.Chart
import fold.core.ChartBuild
import fold.core.ChartGlyphs
import fold.core.ChartRow
import fold.core.ChartSettings
import fold.core.TripMeter
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Cuesheet view: a trip-meter pane with −/+ buttons, a scrolling column of
 * rows (distances, tulip or flag glyph, symbols, caution marks, speed sign,
 * wrapped directions, cap box, zone chips) and an optional route inset.
 *
 * Touch: tap −/+ nudges the meter; long-press on the reading sets the meter
 * to the row in view; a drag scrolls the rows; a tap on the inset toggles it.
 */
class ChartView @JvmOverloads constructor(
  ctx: Context, attrs: AttributeSet? = null,
) : View(ctx, attrs) {
  /**
   * Replacing the chart clears any drag offset, so the new chart opens at the meter's row.
   * setTrack reads rows from this value, so set the chart before the track.
   */
  var chart: ChartBuild? = null
    set(v) { field = v; manual = 0f; invalidate() }
  var meter: TripMeter? = null
  /**
   * When non-null, this replaces the unit and source subtitle with an accent pill. It takes effect
   * through refresh, whose key includes it.
   */
  var status: String? = null
  /**
   * Invoked after a button nudge, a long-press set or setHere, once the meter has changed.
   */
  var onMeterTouched: (() -> Unit)? = null

  private val density = resources.displayMetrics.density
  private val scaledDensity = resources.displayMetrics.scaledDensity
  private fun dp(v: Float) = v * density

  private val ink get() = context.getColor(R.color.ink)
  private val soft get() = context.getColor(R.color.ink_soft)
  private val card get() = context.getColor(R.color.card)
  private val paper get() = context.getColor(R.color.paper)
  private val accent get() = context.getColor(R.color.accent)
  private val red = 0xFFE30613.toInt()       // caution + speed ring
  private val orange = 0xFFF39200.toInt()    // zone frame + DZ chip
  private val yellow = 0xFFFFED00.toInt()    // cap box
  private val pink = 0xFFF6A8C8.toInt()      // short-partial tint

  private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT; strokeJoin = Paint.Join.ROUND
  }
  private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
  private val words = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }

  /**
   * Content size excludes padding. onDraw translates by the padding and onTouchEvent offsets
   * events the same way, so every layout value here is content-relative.
   */
  private val contentW get() = (width - paddingLeft - paddingRight).toFloat()
  private val contentH get() = (height - paddingTop - paddingBottom).toFloat()
  /**
   * Landscape puts the meter in a left strip 30% wide and full height. Portrait puts it in a band
   * 118dp tall across the top. For example, 1000×600 content gives a 300-wide strip.
   */
  private val landscape get() = contentW > contentH
  private val meterW get() = if (landscape) contentW * 0.3f else contentW
  private val meterH get() = if (landscape) contentH else dp(118f)

  /**
   * This is the index of the row the meter points at, as reported by TripMeter.showRow. It changes
   * only in refresh.
   */
  var shown = 0
    private set
  private var lastKey = ""
  /**
   * leadMeters is passed straight to showRow. The 4-second snap-back is checked only here, so it
   * happens on the caller's refresh cadence. Position is rounded to 1/50000 of a degree, so
   * smaller moves do not force a repaint. hereAlong is not part of the key.
   */
  fun refresh(leadMeters: Double) {
    val m = meter ?: return
    val now = m.showRow(leadMeters)
    // drag-peek is transient · snap back once idle (no timer needed)
    if (manual != 0f && System.currentTimeMillis() - lastTouch > 4000) manual = 0f
    // repaint only when something the paint uses has changed
    val key = "${m.reading}|$status|$now|${Math.round(hereLat * 5e4)}," +
      "${Math.round(hereLon * 5e4)}|$manual|${m.source}"
    if (now != shown) shown = now
    if (key != lastKey) { lastKey = key; invalidate() }
  }

  /**
   * The paper background is painted even when no chart is set. Without a chart nothing else is
   * drawn, including the meter pane.
   */
  override fun onDraw(c: Canvas) {
    c.drawColor(paper)
    val ch = chart ?: return
    c.save(); c.translate(paddingLeft.toFloat(), paddingTop.toFloat())
    drawAll(c, ch)
    c.restore()
  }

  /**
   * Only one of mw and mh is non-zero, so the rows fill whatever the meter pane leaves. In
   * portrait, rowH is at least 196dp. For example, at density 3 with contentH 2000, leftH is 1646
   * and 1646/3.1 ≈ 531, so the 588px floor wins.
   */
  private fun drawAll(c: Canvas, ch: ChartBuild) {
    val s = ch.settings
    val mw = if (landscape) meterW else 0f
    val mh = if (landscape) 0f else meterH
    val leftW = contentW - mw
    val leftH = contentH - mh
    val rowH = if (landscape) leftH / 2f else max(dp(196f), leftH / 3.1f)

    // cuesheet column, positioned so row #shown is ACTIVE under the meter
    c.save()
    // The clip keeps rows out of the meter pane; the inset and the meter are drawn after the
    // restore.
    c.clipRect(mw, mh, contentW, contentH)
    // t is the fractional row position. Drawing starts one row before it, so part of the preceding
    // row shows above the active one.
    val t = shown + manual
    val inRow = floor(t).toInt() - 1
    val actPrev = ch.rows.getOrNull(inRow)
    val actualRowH = if (actPrev?.kind == ChartRow.Kind.BANNER) rowH * 0.42f else rowH
    // The start is shifted up by the fraction of t. If the preceding row is full height, it is
    // also shifted up by 0.7 rowH, so only its bottom 30% shows. For example, t = 5.0 starts row 4
    // at mh − 0.7 rowH and row 5 at mh + 0.3 rowH. A preceding banner starts at mh, so the active
    // row follows at mh + 0.42 rowH.
    var y = mh - (t - floor(t)) * rowH - (if (actualRowH < rowH) 0f else 0.7f * rowH)
    var i = inRow
    while (y < contentH && i < ch.rows.size) {
      // Negative indices occur when t < 1. They draw nothing but still advance a full row height,
      // which leaves blank space above row 0.
      if (i < 0) { y += rowH; i++; continue }
      val row = ch.rows[i]
      val h = if (row.kind == ChartRow.Kind.BANNER) rowH * 0.42f else rowH
      drawRow(c, row, i, mw, y, leftW, h, s, i == shown, i < shown)
      y += h; i++
    }
    c.restore()
    drawInset(c, mw, mh, leftW, leftH)
    drawMeter(c, s)
  }

  // ─── route inset · track sketch with a rider marker ───────────────
  private var tLats: DoubleArray? = null
  private var tLons: DoubleArray? = null
  private var tCum: DoubleArray? = null
  /**
   * These are the 'at' positions of non-banner rows, captured from the chart when setTrack runs. A
   * later chart change does not update them.
   */
  private var rowsAt = doubleArrayOf()
  /**
   * NaN means no position yet, and drawInset draws nothing until here() is called.
   */
  private var hereLat = Double.NaN
  private var hereLon = Double.NaN
  private var hereAlong = 0.0
  var insetOn = true

  fun setTrack(lats: DoubleArray?, lons: DoubleArray?, cum: DoubleArray?) {
    tLats = lats; tLons = lons; tCum = cum
    rowsAt = (chart?.rows ?: emptyList()).filter {
      it.kind != ChartRow.Kind.BANNER
    }.map { it.at }.toDoubleArray()
    invalidate()
  }
  /**
   * This only stores the position. The repaint comes from refresh, whose key includes the rounded
   * latitude and longitude.
   */
  fun here(lat: Double, lon: Double, along: Double) {
    hereLat = lat; hereLon = lon; hereAlong = along
  }

  /**
   * Holds the bounds of whichever was drawn last: the full inset or the MAP chip. The tap handler
   * tests against it, so a tap on either toggles insetOn.
   */
  private val inset = RectF()

  /// a tap hides the inset, a small MAP chip brings it back
  private fun drawInset(c: Canvas, x0: Float, y0: Float, w: Float, h: Float) {
    val lats = tLats ?: return; val lons = tLons ?: return
    val cum = tCum ?: return
    if (hereLat.isNaN()) return
    val size = dp(128f)
    if (!insetOn) {
      text.textSize = 12 * scaledDensity
      val cw = text.measureText("MAP") + dp(20f)
      inset.set(x0 + w - cw - dp(12f), y0 + h - dp(44f),
        x0 + w - dp(12f), y0 + h - dp(16f))
      fill.color = ink
      c.drawRoundRect(inset, dp(14f), dp(14f), fill)
      text.color = card; text.textAlign = Paint.Align.CENTER
      c.drawText("MAP", inset.centerX(), inset.centerY() + dp(4f), text)
      text.textAlign = Paint.Align.LEFT
      return
    }
    inset.set(x0 + w - size - dp(12f), y0 + h - size - dp(16f),
              x0 + w - dp(12f), y0 + h - dp(16f))

    // The bounds are set before this call, so if sketch returns null nothing is drawn but a tap
    // there still toggles the inset.
    val sk = Chart.sketch(lats, lons, cum, hereLat, hereLon, hereAlong, rowsAt)
      ?: return
    fill.color = paper
    c.drawRoundRect(inset, dp(12f), dp(12f), fill)
    stroke.color = soft; stroke.alpha = 255
    stroke.strokeWidth = dp(1f); stroke.pathEffect = null
    c.drawRoundRect(inset, dp(12f), dp(12f), stroke)
    c.save(); c.clipRect(inset)
    // Sketch coordinates are offsets in thousandths of the box side, measured from a point at the
    // horizontal centre and 72% down. For example, a 384px box gives s = 0.384, so (250, −500)
    // lands 96px right of and 192px above that point.
    val s = size / 1000f
    val ox = inset.centerX(); val oy = inset.top + size * 0.72f
    path.reset()
    // line and marks are flat x,y pairs, so the index runs to half their length.
    for (i in 0 until sk.line.size / 2) {
      val px = sk.line[i * 2].toFloat() * s + ox; val py = sk.line[i * 2 + 1].toFloat() * s + oy
      if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    stroke.color = ink; stroke.strokeWidth = dp(4f)
    c.drawPath(path, stroke)
    fill.color = ink
    for (i in 0 until sk.marks.size / 2)
      c.drawCircle(sk.marks[i * 2].toFloat() * s + ox, sk.marks[i * 2 + 1].toFloat() * s + oy,
        dp(4.5f), fill)
    val rx = ox + sk.riderX.toFloat() * s
    val ry = oy + sk.riderY.toFloat() * s
    // The rider is an upward arrowhead: the tip is 10dp above the point, the wings 7dp below, and
    // a notch sits 3dp below.
    path.reset()
    path.moveTo(rx, ry - dp(10f))
    path.lineTo(rx + dp(7f), ry + dp(7f))
    path.lineTo(rx, ry + dp(3f))
    path.lineTo(rx - dp(7f), ry + dp(7f))
    path.close()
    fill.color = accent; c.drawPath(path, fill)
    stroke.color = card; stroke.strokeWidth = dp(1.5f)
    c.drawPath(path, stroke)
    c.restore()
  }

  // ─── meter pane ───────────────────────────────────────────────────
  private fun drawMeter(c: Canvas, s: ChartSettings) {
    val m = meter
    fill.color = card; c.drawRect(0f, 0f, meterW, meterH, fill)
    fill.color = soft
    if (landscape) c.drawRect(meterW - dp(1f), 0f, meterW, meterH, fill)
    else c.drawRect(0f, meterH - dp(1f), meterW, meterH, fill)

    val btnW = dp(76f); val pad = dp(10f)
    if (landscape) {
      // reading on top, the two buttons side by side below it
      rect.set(pad, pad, meterW - pad, meterH * 0.36f)
      minus.set(pad, meterH * 0.4f, meterW / 2f - pad / 2, meterH * 0.4f + btnW)
      plus.set(meterW / 2f + pad / 2, meterH * 0.4f, meterW - pad, meterH * 0.4f + btnW)
    } else {
      minus.set(pad, pad, pad + btnW, meterH - pad)
      plus.set(meterW - pad - btnW, pad, meterW - pad, meterH - pad)
      rect.set(minus.right + pad, pad, plus.left - pad, meterH - pad)
    }
    for ((r, label) in listOf(minus to "−", plus to "+")) {
      fill.color = ink; c.drawRoundRect(r, dp(14f), dp(14f), fill)
      text.color = card; text.textSize = 40 * scaledDensity
      text.textAlign = Paint.Align.CENTER
      // Offsetting by half of (descent + ascent) centres the glyph vertically on the button.
      c.drawText(label, r.centerX(), r.centerY() - (text.descent() + text.ascent()) / 2, text)
    }

    // With no meter, a formatted zero is shown.
    val reading = m?.reading ?: Chart.fmt(0, s)
    text.color = ink; text.textAlign = Paint.Align.CENTER
    text.textSize = (if (landscape) 46 else 54) * scaledDensity
    // The size drops 2sp at a time until the reading fits the readout width. It stops at 20sp,
    // below which the text may overflow.
    while (text.measureText(reading) > rect.width() && text.textSize > 20 * scaledDensity)
      text.textSize -= 2 * scaledDensity
    c.drawText(reading, rect.centerX(), rect.centerY() + text.textSize * 0.28f, text)

    text.textSize = 12 * scaledDensity; text.color = soft
    val unit = if (s.units == "km") "KM" else "MI"
    val src = if (m?.source == TripMeter.Source.FREE) "ODOMETER" else "ALONG THE ROUTE"
    // The scale suffix appears only when the scale is not exactly 1.0.
    val scale = if (s.scale == 1.0) "" else " · ×${s.scale}"
    val sub = "$unit · $src$scale"
    // The let block returns the Unit of drawText, which is non-null, so the subtitle is drawn only
    // when status is null.
    status?.let {
      text.textSize = 13 * scaledDensity
      val pill = text.measureText(it) + dp(16f)
      fill.color = accent
      c.drawRoundRect(rect.centerX() - pill / 2, rect.bottom - dp(20f),
        rect.centerX() + pill / 2, rect.bottom + dp(2f), dp(11f), dp(11f), fill)
      text.color = 0xFFFFFFFF.toInt()
      c.drawText(it, rect.centerX(), rect.bottom - dp(4f), text)
    } ?: c.drawText(sub, rect.centerX(), rect.bottom - dp(2f), text)
    text.textAlign = Paint.Align.LEFT
  }

  // ─── one cuesheet row ─────────────────────────────────────────────
  private val minus = RectF(); private val plus = RectF(); private val rect = RectF()
  /**
   * A single Path is reused by the inset, the shapes and the rider arrow, and each use resets it
   * first.
   */
  private val path = Path()

  private fun drawRow(c: Canvas, r: ChartRow, idx: Int, x0: Float, y0: Float, w: Float,
                      h: Float, s: ChartSettings, current: Boolean, passed: Boolean) {
    // Rows before the active one are drawn at alpha 110, others opaque. Every colour set below
    // applies this alpha.
    val a = if (passed) 110 else 255
    val pad = dp(12f)
    fill.color = card; fill.alpha = 255
    c.drawRect(x0, y0, x0 + w, y0 + h, fill)
    fill.color = soft; fill.alpha = 90; c.drawRect(x0, y0 + h - dp(1f), x0 + w, y0 + h, fill)
    fill.alpha = 255

    // A banner is a dark band with the section line and name, and it returns before any cue
    // content is drawn.
    if (r.kind == ChartRow.Kind.BANNER) {
      fill.color = ink; c.drawRect(x0, y0 + dp(4f), x0 + w, y0 + h - dp(4f), fill)
      text.color = card; text.textSize = 13 * scaledDensity; text.textAlign = Paint.Align.LEFT
      val name = if (r.sectionKind == "stage") "STAGE" else "TRANSIT"
      c.drawText("SECTION ${r.section} · $name · ${Chart.fmt(r.lengthH, s)} ${s.units.uppercase()}",
        x0 + pad, y0 + h * 0.38f, text)
      text.textSize = 22 * scaledDensity
      c.drawText(r.sectionName.uppercase(), x0 + pad, y0 + h * 0.8f, text)
      return
    }
    if (current) { fill.color = accent; c.drawRect(x0, y0, x0 + dp(6f), y0 + h, fill) }
    // The glyph box starts 60dp below the row top. The row number, total and delta sit above it.
    val mb = dp(60f)                                   // glyph box
    text.textAlign = Paint.Align.LEFT
    // Each colour below is set before its alpha, because setting the colour resets the alpha.
    text.color = soft; text.alpha = a; text.textSize = 12 * scaledDensity
    c.drawText("${r.n}", x0 + pad, y0 + dp(16f), text)
    text.color = ink; text.alpha = a; text.textSize = 36 * scaledDensity
    c.drawText(Chart.fmt(r.overall, s), x0 + pad + dp(28f), y0 + dp(42f), text)
    // ZERO box around the total on resets
    if (r.resetHere || r.zeroOdo) {
      // The ZERO frame is measured at the 36sp total size just set, so it wraps the drawn figure.
      val kmW = text.measureText(Chart.fmt(r.overall, s))
      stroke.color = ink; stroke.alpha = a; stroke.strokeWidth = dp(2.5f); stroke.pathEffect = null
      c.drawRect(x0 + pad + dp(22f), y0 + dp(10f),
                 x0 + pad + dp(34f) + kmW, y0 + dp(50f), stroke)
      stroke.alpha = 255
      text.color = soft; text.alpha = a; text.textSize = 11 * scaledDensity
      c.drawText("ZERO", x0 + pad + dp(40f) + kmW, y0 + dp(42f), text)
    }
    // deltas: segment distance, right-aligned · a pink tint marks a
    // short partial · "TO GO" only on layout A with decline on
    text.textAlign = Paint.Align.RIGHT
    val delta = Chart.fmt(r.delta, s)
    if (r.shortPartial) {
      text.textSize = 22 * scaledDensity
      // The pink tint is sized by measuring the delta at the 22sp used to draw it.
      val dw = text.measureText(delta)
      fill.color = pink; fill.alpha = a
      c.drawRoundRect(x0 + w - pad - dw - dp(8f), y0 + dp(14f),
        x0 + w - pad + dp(4f), y0 + dp(42f), dp(4f), dp(4f), fill)
      fill.alpha = 255
    }
    text.textSize = 22 * scaledDensity
    c.drawText(delta, x0 + w - pad, y0 + dp(36f), text)
    if (s.layout == "A" && s.decline) {
      text.color = soft; text.alpha = a; text.textSize = 11 * scaledDensity
      c.drawText("TO GO ${Chart.fmt(r.decline, s)}", x0 + w - pad, y0 + dp(52f), text)
    }
    text.textAlign = Paint.Align.LEFT

    // glyph path
    val glyphSide = min(h - mb - pad, w * 0.46f)
    val gx = x0 + pad + dp(4f); val gy = y0 + mb + dp(2f)
    fill.color = paper; fill.alpha = a
    c.drawRoundRect(gx, gy, gx + glyphSide, gy + glyphSide, dp(8f), dp(8f), fill)
    fill.alpha = 255
    // Stroke widths scale with the glyph. For example, glyphSide = 200 gives 10, 7.2, 4.4 and 20.
    val dim = Chart.Widths(glyphSide * 0.05, glyphSide * 0.036, glyphSide * 0.022, glyphSide * 0.1)
    val shapes = when (r.kind) {
      // CUE rows must carry a tulip; the !! throws otherwise. Every other kind draws a flag, which
      // is the finish flag for FINISH.
      ChartRow.Kind.CUE -> Chart.tulip(r.tulip!!, glyphSide.toDouble(), dim)
      else -> Chart.flag(r.kind == ChartRow.Kind.FINISH, glyphSide.toDouble(), dim)
    }
    // off-track tulips draw their path in the accent colour
    val pathInk = if (r.kind == ChartRow.Kind.CUE && r.tulip?.path == "offtrack") accent else ink
    drawShapes(c, shapes, gx, gy, a, pathInk)
    // Symbol cells are 26% of the glyph with a 4% gap. The slot's first char 'l' means left,
    // otherwise right. The second char 'a' means top (8% down), otherwise lower (66% down). Each
    // further symbol in a slot moves inward by g + pd. For example, glyphSide = 200 gives g = 52 and pd =
    // 8, so a second left symbol sits at gx + 68.
    val g = glyphSide * 0.26f          // glyph symbol cell
    val pd = glyphSide * 0.04f
    val counts = HashMap<String, Int>()
    for (sym in r.symbols) {
      val slot = sym.slot
      val n = counts.getOrDefault(slot, 0); counts[slot] = n + 1
      val sx = if (slot[0] == 'l') gx + pd + n * (g + pd) else gx + glyphSide - pd - g - n * (g + pd)
      val sy = gy + (if (slot[1] == 'a') 0.08f else 0.66f) * glyphSide
      drawShapes(c, ChartGlyphs.shapes(sym.id, sx.toDouble(), sy.toDouble(), g.toDouble()), 0f, 0f, a, ink)
      for (wd in ChartGlyphs.words(sym.id, sx.toDouble(), sy.toDouble(), g.toDouble())) {
        text.color = if (wd.light) card else ink; text.alpha = a
        text.textSize = wd.size.toFloat(); text.textAlign = Paint.Align.CENTER
        c.drawText(wd.text, wd.x.toFloat(), wd.y.toFloat(), text)
        text.textAlign = Paint.Align.LEFT
      }
    }

    // caution marks (left) + speed sign (right edge)
    val tx = gx + glyphSide + pad; val tw = (x0 + w - pad) - tx
    var cy = gy
    if (r.caution > 0) {
      text.color = red; text.alpha = a; text.textSize = 26 * scaledDensity
      // The caution level gives the number of '!' characters drawn.
      c.drawText("!".repeat(r.caution), tx, cy + dp(24f), text); cy += dp(30f)
    }
    var speedD = 0f
    // The speed sign is a 46dp circle at the right edge at the cursor height. speedD records its
    // width so the wrap width can leave room for it.
    if (r.speed > 0) {
      val d = dp(46f); val cx = x0 + w - pad - d / 2
      fill.color = card; c.drawCircle(cx, cy + d / 2, d / 2, fill)
      stroke.color = red; stroke.strokeWidth = dp(5f); stroke.pathEffect = null
      c.drawCircle(cx, cy + d / 2, d / 2 - dp(2.5f), stroke)
      text.color = ink; text.textSize = 18 * scaledDensity; text.textAlign = Paint.Align.CENTER
      c.drawText("${r.speed}", cx, cy + d / 2 + dp(6f), text); text.textAlign = Paint.Align.LEFT
      speedD = d
    }
    // directions · bold · StaticLayout wraps them
    if (r.info.isNotEmpty() && tw > dp(40f)) {
      words.color = ink; words.alpha = a; words.textSize = 21 * scaledDensity
      // leave room for the cap box and the zone / waypoint chips
      val tagged = r.zone.isNotEmpty() || r.wpType.isNotEmpty()
      // 34dp is reserved for the cap box and 30dp for the chips, taken from the height left to the
      // glyph's foot.
      val tagH = if (r.capShow && s.layout == "B") dp(34f) else 0f
      val zoneH = if (tagged) dp(30f) else 0f
      // wrap width keeps clear of the speed sign
      val rWrap = (tw - if (speedD > 0f) speedD + dp(6f) else 0f).toInt().coerceAtLeast(10)
      var lay = StaticLayout.Builder.obtain(r.info, 0, r.info.length, words, rWrap)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
      // box is the height from the cursor to the glyph's bottom, minus those reserves. The layout
      // is clipped to it.
      val box = (gy + glyphSide) - cy - tagH - zoneH
      // shrink-to-fit so a long direction never escapes the card ·
      // floor 14sp, below that it clips
      while (lay.height > box && words.textSize > 14 * scaledDensity) {
        words.textSize -= scaledDensity
        lay = StaticLayout.Builder.obtain(r.info, 0, r.info.length, words, rWrap).build()
      }
      c.save(); c.translate(tx, cy); c.clipRect(0f, 0f, tw, box)
      lay.draw(c); c.restore()
    }
    // cap box on layout B, at the foot of the glyph column
    if (s.layout == "B" && r.capShow && r.kind == ChartRow.Kind.CUE) {
      val cap = "CAP ${r.cap}"
      text.textSize = 18 * scaledDensity; text.color = ink; text.alpha = a
      val cw = text.measureText(cap)
      fill.color = yellow; fill.alpha = a
      // The yellow box is 28dp tall, sits on the glyph's foot, and is 12dp wider than the text.
      c.drawRect(tx, gy + glyphSide - dp(28f), dp(12f) + (cw + tx), gy + glyphSide, fill)
      fill.alpha = 255
      c.drawText(cap, tx + dp(6f), gy + glyphSide - dp(8f), text)
    }
    // zone and waypoint chips, bottom-right
    run {
      // The zone label comes first, then the waypoint type with its number appended when wpN > 0.
      // Chips are laid right to left from the right edge, each 14dp wider than its text with a 6dp
      // gap.
      val labels = arrayOf(if (r.zone.isNotEmpty()) r.zone else null,
        (if (r.wpType.isNotEmpty()) r.wpType + if (r.wpN > 0) "${r.wpN}" else "" else null))
      var rx = x0 + w - pad
      for (label in labels.filterNotNull()) {
        text.textSize = 13 * scaledDensity
        val cw = text.measureText(label) + dp(14f)
        // DZ chips are orange, FZ chips green, and all others ink.
        fill.color = when (label) { "DZ" -> orange; "FZ" -> 0xFF3AAA35.toInt(); else -> ink }
        fill.alpha = a
        c.drawRoundRect(rx - cw, y0 + h - dp(30f), rx, y0 + h - dp(8f), dp(11f), dp(11f), fill)
        fill.alpha = 255
        text.color = card; text.alpha = a; text.textAlign = Paint.Align.CENTER
        c.drawText(label, rx - cw / 2, y0 + h - dp(14f), text)
        text.textAlign = Paint.Align.LEFT
        rx -= cw + dp(6f)
      }
    }
    // orange frame while the row lies inside a zone
    if (r.inZone) {
      stroke.color = orange; stroke.alpha = a
      stroke.strokeWidth = dp(3f); stroke.pathEffect = null
      c.drawRect(x0 + dp(2f), y0 + dp(2f), x0 + w - dp(2f),
        y0 + h - dp(2f), stroke)
    }
    // This frame is inset 5dp, inside the 2dp orange zone frame, so a row can show both.
    if (r.caution == 3) {       // highest caution: red inset frame
      stroke.color = red; stroke.alpha = a
      stroke.strokeWidth = dp(4f); stroke.pathEffect = null
      c.drawRect(x0 + dp(5f), y0 + dp(5f), x0 + w - dp(5f), y0 + h - dp(5f), stroke)
    }
    // The text and stroke alpha are restored so the next row, the inset and the meter start
    // opaque.
    stroke.alpha = 255; text.alpha = 255
  }

  /**
   * dx and dy shift every point. Tulip shapes are relative to the glyph box, while symbol shapes
   * arrive in absolute coordinates and use 0,0. Only shapes whose role is "path" take pathInk.
   */
  private fun drawShapes(c: Canvas, shapes: List<Chart.Shape>, dx: Float, dy: Float, a: Int,
                         pathInk: Int) {
    for (sh in shapes) {
      val color = if (sh.role == "path") pathInk else ink
      when (sh) {
        is Chart.Line -> {
          // Lines with zero or negative width are skipped.
          if (sh.width <= 0) continue
          stroke.color = color; stroke.alpha = a
          stroke.strokeWidth = sh.width.toFloat()
          // Only the first two dash entries are used, as the on and off lengths. A null dash
          // clears any earlier effect.
          stroke.pathEffect = sh.dash?.let { DashPathEffect(floatArrayOf(it[0].toFloat(), it[1].toFloat()), 0f) }
          path.reset()
          sh.pts.forEachIndexed { n, p ->
            if (n == 0) path.moveTo(dx + p[0].toFloat(), dy + p[1].toFloat())
            else path.lineTo(dx + p[0].toFloat(), dy + p[1].toFloat())
          }
          c.drawPath(path, stroke)
        }
        is Chart.PathShape -> {
          path.reset()
          // op[0] is the opcode: 0 moves, 1 draws a line, 2 draws a cubic through three points,
          // and 3 closes. Other codes add nothing.
          for (op in sh.ops) when (op[0].toInt()) {
            0 -> path.moveTo(dx + op[1].toFloat(), dy + op[2].toFloat())
            1 -> path.lineTo(dx + op[1].toFloat(), dy + op[2].toFloat())
            2 -> path.cubicTo(dx + op[1].toFloat(), dy + op[2].toFloat(),
              dx + op[3].toFloat(), dy + op[4].toFloat(),
              dx + op[5].toFloat(), dy + op[6].toFloat())
            3 -> path.close()
          }
          // A filled path ignores width. An unfilled path is drawn only when its width is
          // positive.
          if (sh.fill) { fill.color = color; fill.alpha = a; c.drawPath(path, fill); fill.alpha = 255 }
          else if (sh.width > 0) {
            stroke.color = color; stroke.alpha = a
            stroke.strokeWidth = sh.width.toFloat()
            stroke.pathEffect = sh.dash?.let { DashPathEffect(floatArrayOf(it[0].toFloat(), it[1].toFloat()), 0f) }
            c.drawPath(path, stroke)
          }
        }
        is Chart.Circle -> {
          if (sh.fill) { fill.color = color; fill.alpha = a
            c.drawCircle(dx + sh.x.toFloat(), dy + sh.y.toFloat(), sh.r.toFloat(), fill); fill.alpha = 255 }
          else { stroke.color = color; stroke.alpha = a; stroke.strokeWidth = sh.width.toFloat()
            stroke.pathEffect = null
            c.drawCircle(dx + sh.x.toFloat(), dy + sh.y.toFloat(), sh.r.toFloat(), stroke) }
        }
      }
    }
    // Clearing these stops a dash or fade leaking into later strokes such as the speed ring or the
    // frames.
    stroke.pathEffect = null; stroke.alpha = 255
  }

  // ─── input ────────────────────────────────────────────────────────
  private var manual = 0f
  private var lastTouch = 0L
  private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
    // Returning true claims the gesture, so later scroll and long-press events reach this
    // listener.
    override fun onDown(e: MotionEvent) = true
    override fun onSingleTapUp(e: MotionEvent): Boolean {
      // a tap on the inset (or its MAP chip) toggles it
      if (inset.contains(e.x, e.y) && tLats?.isNotEmpty() == true) {
        insetOn = !insetOn; invalidate(); return true
      }
      val m = meter ?: return false
      val hit = when {
        minus.contains(e.x, e.y) -> { m.nudge(-1); true }
        plus.contains(e.x, e.y) -> { m.nudge(1); true }
        else -> false
      }
      if (hit) { onMeterTouched?.invoke(); invalidate() }
      return hit
    }
    override fun onLongPress(e: MotionEvent) {
      val m = meter ?: return
      if (rect.contains(e.x, e.y)) {
        // long-press the readout = SET HERE
        val rows = shown + kotlin.math.round(manual).toInt()
        m.setToRow(rows.coerceIn(0, ((chart?.rows?.size ?: 1) - 1).coerceAtLeast(0)))
        manual = 0f; onMeterTouched?.invoke(); invalidate()
      }
    }
    // dy is positive when the finger moves up, which raises manual toward later rows. The clamp
    // keeps shown + manual within the rows; for example, 10 rows with shown 3 allow [−3, 6].
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
      val ch = chart ?: return false
      // same row height as drawAll, so a drag moves rows under the finger
      val rowH = if (landscape) contentH / 2f else max(dp(196f), (contentH - meterH) / 3.1f)
      manual = (manual + dy / rowH).coerceIn(
        -shown.toFloat(), (ch.rows.size - 1 - shown).toFloat().coerceAtLeast(0f))
      lastTouch = System.currentTimeMillis(); invalidate(); return true
    }
  })
  /**
   * Rounding first makes stepping land on whole rows; for example, 0.4 plus one gives 1.
   */
  fun step(rows: Int) {
    val ch = chart ?: return
    manual = (kotlin.math.round(manual) + rows).coerceIn(
      -shown.toFloat(), (ch.rows.size - 1 - shown).toFloat().coerceAtLeast(0f))
    lastTouch = System.currentTimeMillis(); invalidate()
  }
  fun nudge(h: Int) { meter?.nudge(h); onMeterTouched?.invoke(); invalidate() }
  /**
   * Same as the long-press on the readout, for callers without touch.
   */
  fun setHere() {
    val m = meter ?: return
    val rows = shown + kotlin.math.round(manual).toInt()
    m.setToRow(rows.coerceIn(0, ((chart?.rows?.size ?: 1) - 1).coerceAtLeast(0)))
    manual = 0f; onMeterTouched?.invoke(); invalidate()
  }

  /**
   * Every event, taps included, refreshes lastTouch, which delays the snap-back.
   */
  override fun onTouchEvent(e: MotionEvent): Boolean {
    // shift into the padded content box
    val copy = MotionEvent.obtain(e)
    // Moving the copy into content coordinates lets the hit tests compare against rectangles that
    // were drawn after the padding translate.
    copy.offsetLocation(-paddingLeft.toFloat(), -paddingTop.toFloat())
    try {
      lastTouch = System.currentTimeMillis()
      return gestures.onTouchEvent(copy) || super.onTouchEvent(copy)
    } finally {
      // The copy is recycled in finally, so it is released even if a handler throws.
      copy.recycle()
    }
  }
}
