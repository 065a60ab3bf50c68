package fold.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Pure geometry + table derivation for rally charts. It takes polylines and
// cue lists and returns data (and, for the glyphs, drawing operations).
object Chart {

  private const val R_EARTH = 6371000.0
  private const val RAD = PI / 180.0

  // JavaScript Math.round — floor(x + 0.5).
  fun jsRound(x: Double): Double = floor(x + 0.5)

  // One-line, capped text.
  fun cleanText(s: String, n: Int): String {
    // Control characters become spaces and whitespace runs collapse before trimming. The cap then
    // counts characters of the result.
    val t = s.replace(Regex("[\\u0000-\\u001f\\u007f]"), " ").replace(Regex("\\s+"), " ").trim()
    return if (t.length > n) t.substring(0, n) else t
  }

  // Equirectangular distance in metres.
  fun dist(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
    val dLat = (lat2 - lat1) * RAD
    // Longitude is shrunk by cos of the mean latitude; good for short hops, not long ones.
    val dLon = (lon2 - lon1) * RAD * cos((lat1 + lat2) / 2 * RAD)
    return hypot(dLat, dLon) * R_EARTH
  }

  // Cumulative metres at every vertex.
  fun cumulative(lats: DoubleArray, lons: DoubleArray): DoubleArray {
    val c = DoubleArray(lats.size)
    for (i in 1 until lats.size) c[i] = c[i - 1] + dist(lons[i - 1], lats[i - 1], lons[i], lats[i])
    return c
  }

  // A track sketch around `along` metres: from `back` metres behind to
  // `ahead` metres ahead, in metres relative to the current point and rotated
  // so travel points up. Null for tracks with fewer than two points or a
  // `cum` that doesn't match them.
  //
  // The heading comes from the next 60 m, or from the last 60 m near the end.
  class Sketch(
    val line: DoubleArray,   // screen polyline [x0,y0,x1,y1,...], y-down
    val riderX: Double,
    val riderY: Double,
    val marks: DoubleArray, // x,y along the line for each row in range
  )

  // `rowsAt` are the rows' distances along the track; those in range become marks.
  fun sketch(lats: DoubleArray, lons: DoubleArray, cum: DoubleArray, lat: Double, lon: Double, along: Double, rowsAt: DoubleArray, back: Double = 250.0, ahead: Double = 750.0): Sketch? {
    val n = lats.size
    if (n < 2 || cum.size != n) return null
    val total = cum[n - 1]
    val at = along.coerceIn(0.0, total)
    val here = pointAt(lats, lons, cum, at)
    val a: DoubleArray; val b: DoubleArray
    /**
     * Heading is here → +60 m. Within 60 m of the end it is -60 m → here, or start → here on a
     * track shorter than 60 m.
     */
    if (at + 60 <= total) { a = here; b = pointAt(lats, lons, cum, at + 60) }
    else { a = pointAt(lats, lons, cum, max(0.0, at - 60)); b = here }
    val b360 = bearing(a[0], a[1], b[0], b[1])
    val cosLat = cos(here[1] * RAD)
    val rad = b360 * RAD
    val sn = sin(rad); val cs = cos(rad)
    // lon/lat → metres relative to `here`, rotated so travel points up
    fun put(lo: Double, la: Double, out: ArrayList<Double>) {
      val ex = (lo - here[0]) * RAD * R_EARTH * cosLat
      val ny = (la - here[1]) * RAD * R_EARTH
      out.add(ex * cs - ny * sn)
      // Travel along bearing b maps to (0, -1), which is straight up in y-down screen space.
      out.add(-(ex * sn + ny * cs))
    }
    val line = ArrayList<Double>()
    val s0 = max(0.0, at - back); val s1 = min(total, at + ahead)
    /**
     * The line opens and closes on points interpolated at s0 and s1. Vertices are taken only
     * strictly inside that range, so the ends are not doubled.
     */
    put(pointAt(lats, lons, cum, s0)[0], pointAt(lats, lons, cum, s0)[1], line)
    for (i in 0 until n) if (cum[i] > s0 && cum[i] < s1) put(lons[i], lats[i], line)
    val e = pointAt(lats, lons, cum, s1); put(e[0], e[1], line)
    /**
     * The rider uses the given position, not the track point at `along`, so it can sit off the
     * line.
     */
    val arrow = ArrayList<Double>(); put(lon, lat, arrow)
    val marks = ArrayList<Double>()
    for (m in rowsAt) if (m >= s0 && m <= s1) {
      val p = pointAt(lats, lons, cum, m); put(p[0], p[1], marks)
    }
    return Sketch(line.toDoubleArray(), arrow[0], arrow[1], marks.toDoubleArray())
  }

  // Bearing from point a to point b, degrees 0–360.
  fun bearing(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
    val dLon = (lon2 - lon1) * RAD
    val rlat1 = lat1 * RAD
    val rlat2 = lat2 * RAD
    val y = sin(dLon) * cos(rlat2)
    val x = cos(rlat1) * sin(rlat2) - sin(rlat1) * cos(rlat2) * cos(dLon)
    return (atan2(y, x) / RAD + 360) % 360
  }

  // Metres as hundredths of the chart unit, with the chart scale applied.
  fun hundredths(m: Double, st: ChartSettings): Int =
    jsRound(m * st.scale / st.unitMeters * 100).toInt()

  // Formats hundredths of a unit with two decimals (4600 = 46.00); `decimal`
  // picks the separator.
  fun fmt(h: Int, st: ChartSettings): String {
    val i = abs(h)
    // Example: -5 gives "-0.05", 4600 gives "46.00" or "46,00".
    val s = (i / 100).toString() + (if (st.decimal == "comma") "," else ".") + (i % 100).toString().padStart(2, '0')
    return if (h < 0) "-$s" else s
  }

  // Polyline interpolation at distance `at`.
  fun pointAt(lats: DoubleArray, lons: DoubleArray, cum: DoubleArray, at: Double): DoubleArray {
    val n = lats.size
    // Needs at least one vertex; an empty array throws here.
    if (at <= 0) return doubleArrayOf(lons[0], lats[0])
    if (at >= cum[n - 1]) return doubleArrayOf(lons[n - 1], lats[n - 1])
    var lo = 0; var hi = n - 1
    // Loop keeps cum[lo] <= at < cum[hi] and ends with hi = lo + 1. cum must be non-decreasing.
    // The early returns above guarantee both bounds hold.
    while (hi - lo > 1) { val mid = (lo + hi) ushr 1; if (cum[mid] <= at) lo = mid else hi = mid }
    val span = cum[hi] - cum[lo]
    // Repeated vertices give span 0; the lower vertex is returned rather than dividing by zero.
    val t = if (span > 0) (at - cum[lo]) / span else 0.0
    return doubleArrayOf(lons[lo] + t * (lons[hi] - lons[lo]), lats[lo] + t * (lats[hi] - lats[lo]))
  }

  // Window headings around distance `at`.
  // arr: over the 20 m before `at` (the 20 m after it within the first metre).
  // dep: over the 20 m after `at` (arr at the very end); on a roundabout it is
  // taken from +50 m to +90 m when the track goes on past +60 m.
  // exit: jsRound(turnAngle(arr, dep)).
  class Headings(val arr: Double, val dep: Double, val exit: Int)

  fun headings(lats: DoubleArray, lons: DoubleArray, cum: DoubleArray, at: Double, roundabout: Boolean): Headings {
    val total = cum[cum.size - 1]
    val here = pointAt(lats, lons, cum, at)
    val near1 = pointAt(lats, lons, cum, max(0.0, at - 20))
    val near2 = pointAt(lats, lons, cum, min(total, at + 20))
    /**
     * In the first metre the 20 m back window has almost no length, so the forward bearing stands
     * in. At the end dep falls back to arr for the same reason.
     */
    var arr = if (at > 1) bearing(near1[0], near1[1], here[0], here[1]) else bearing(here[0], here[1], near2[0], near2[1])
    var dep = if (at < total - 1) bearing(here[0], here[1], near2[0], near2[1]) else arr
    /**
     * Measuring +50 to +90 m skips the ring so dep follows the exit road. The far point is clamped
     * to the track end.
     */
    if (roundabout && at + 60 < total) {
      val inside = pointAt(lats, lons, cum, at + 50)
      val outside = pointAt(lats, lons, cum, min(total, at + 90))
      dep = bearing(inside[0], inside[1], outside[0], outside[1])
    }
    return Headings(arr, dep, jsRound(turnAngle(arr, dep)).toInt())
  }

  // Nearest point on the polyline: [chainage, perpendicular distance in metres].
  fun nearest(lats: DoubleArray, lons: DoubleArray, cum: DoubleArray, lat: Double, lon: Double): DoubleArray {
    // Flat local projection centred on the query point, about 111320 m per degree, with longitude
    // shrunk by cos(lat). An empty or one-point track returns [0, Double.MAX_VALUE].
    val kx = cos(RAD * lat) * 111320.0
    val ky = 111320.0
    var bestD = Double.MAX_VALUE; var bestC = 0.0
    for (i in 1 until lats.size) {
      val ax = (lons[i - 1] - lon) * kx; val ay = (lats[i - 1] - lat) * ky
      val bx = (lons[i] - lon) * kx; val by = (lats[i] - lat) * ky
      val dx = bx - ax; val dy = by - ay; val len2 = dx * dx + dy * dy
      // t is where the perpendicular from the query point (the origin here) meets the segment,
      // clamped to [0, 1]. Zero-length segments use their first end.
      val t = if (len2 > 0) max(0.0, min(1.0, -(ax * dx + ay * dy) / len2)) else 0.0
      val d = hypot(ax + t * dx, ay + t * dy)
      // Strict < keeps the earliest segment on ties, so a vertex shared by two segments reports
      // the lower chainage.
      if (d < bestD) { bestD = d; bestC = cum[i - 1] + t * (cum[i] - cum[i - 1]) }
    }
    return doubleArrayOf(bestC, bestD)
  }

  // ALL passes within [radius] m of (lat,lon), sorted by chainage; passes less
  // than 200 m apart merge, keeping the closer one.
  // Each is [chainage, perp distance].
  fun passes(lats: DoubleArray, lons: DoubleArray, cum: DoubleArray, lat: Double, lon: Double, radius: Double): List<DoubleArray> {
    val kx = cos(RAD * lat) * 111320.0
    val ky = 111320.0
    val all = ArrayList<DoubleArray>()
    for (i in 1 until lats.size) {
      val ax = (lons[i - 1] - lon) * kx; val ay = (lats[i - 1] - lat) * ky
      val bx = (lons[i] - lon) * kx; val by = (lats[i] - lat) * ky
      // Quick reject: if both ends lie beyond the same side of the radius square, no point of the
      // segment can be within the radius.
      if (minOf(ax, bx) > radius || maxOf(ax, bx) < -radius || minOf(ay, by) > radius || maxOf(ay, by) < -radius) continue
      val dx = bx - ax; val dy = by - ay; val len2 = dx * dx + dy * dy
      val t = if (len2 > 0) max(0.0, min(1.0, -(ax * dx + ay * dy) / len2)) else 0.0
      val d = hypot(ax + t * dx, ay + t * dy)
      if (d <= radius) all.add(doubleArrayOf(cum[i - 1] + t * (cum[i] - cum[i - 1]), d))
    }
    all.sortBy { it[0] }
    val out = ArrayList<DoubleArray>()
    for (p in all) {
      val last = out.lastOrNull()
      // Each pass is compared with the last kept pass, which may itself be a replacement, so
      // merges can chain. Example: passes at 0 m (10 m off), 150 m (5 m off) and 300 m (8 m off)
      // leave one pass at 150 m.
      if (last == null || p[0] - last[0] >= 200) out.add(p)
      else if (p[1] < last[1]) out[out.size - 1] = p
    }
    return out
  }

  // Place a cue at the nearest polyline point; when a stored chainage is given
  // and the spot has two or more passes within 30 m, the pass closest to the
  // stored chainage wins.
  fun placeAt(lats: DoubleArray, lons: DoubleArray, cum: DoubleArray, lat: Double, lon: Double, stored: Double?): Double {
    val nearestAt = nearest(lats, lons, cum, lat, lon)[0]
    if (stored != null) {
      val coincident = passes(lats, lons, cum, lat, lon, 30.0)
      // Two or more merged passes means the track comes within 30 m of the spot at least twice,
      // 200 m or more apart along it.
      if (coincident.size >= 2) return coincident.minBy { abs(it[0] - stored) }[0]
    }
    return nearestAt
  }

  private class Placed(val c: ChartCue, val at: Double)

  private class Start(val at: Double, val name: String, val kind: String, val cue: Placed?)

  // Everything the chart needs, derived from the track and the cues.
  fun build(lats: DoubleArray, lons: DoubleArray, cues: List<ChartCue>, st: ChartSettings): ChartBuild {
    val cum = cumulative(lats, lons)
    val total = cum[cum.size - 1]

    // Place each cue: coincident passes deferred to the stored fix.
    val placed = cues.map { Placed(it, placeAt(lats, lons, cum, it.lat, it.lon, it.rally?.at)) }
    /**
     * Stable sort, so cues at the same chainage keep their input order.
     */
    val sorted = placed.sortedBy { it.at }

    // Section starts: row 0 plus any section-start rally cue. The first such
    // cue within 20 m of the start takes over row 0, unless another cue lies
    // before it.
    val starts = ArrayList<Start>()
    starts.add(Start(0.0, st.title.ifEmpty { "Route" }, "transit", null))
    for (p in sorted) {
      val r = p.c.rally
      if (r == null || !r.startsSection) continue
      // Only the first section-start cue under 20 m takes row 0; any later one opens a new section
      // even that close. A cue more than 1 cm before it keeps row 0 at the track start, so that
      // cue is charted in section 1.
      if (p.at < 20 && starts[0].cue == null && sorted[0].at >= p.at - 0.01) {
        // A section-start cue must carry a non-null sectionName or this throws.
        starts[0] = Start(p.at, r.sectionName!!.ifEmpty { st.title.ifEmpty { "Section 1" } }, r.sectionKind, p)
      } else {
        // starts.size + 1 is the number this start gets once added.
        starts.add(Start(p.at, r.sectionName!!.ifEmpty { "Section ${starts.size + 1}" }, r.sectionKind, p))
      }
    }
    val hasCueSection = starts.any { it.cue != null }

    val rows = ArrayList<ChartRow>()
    /**
     * Row numbers run through all sections; banners keep 0.
     */
    var n = 0
    var inZone = false

    // Row for a placed cue; overall, delta and decline are hundredths. A DZ
    // zone opens the in-zone run, an FZ zone closes it (and is still in it).
    fun cueRow(sec: Int, p: Placed, zeroOdo: Boolean, overall: Int, delta: Int, decline: Int, partialM: Double, num: Int, resetHere: Boolean = false): ChartRow {
      val c = p.c
      val r = c.rally
      val rab = c.turn == Turn.ROUNDABOUT
      val h0 = headings(lats, lons, cum, p.at, rab)
      // An explicit angle is used except on roundabouts, notes, danger cues or non-finite values.
      // A rally exit overrides both below.
      val exit = if (c.angle != null && c.angle.isFinite() && !rab && c.turn != Turn.NOTE && c.turn != Turn.DANGER)
        jsRound(c.angle).toInt() else h0.exit
      val path = r?.path ?: "track"
      // The rally caution wins; a DANGER cue with level <= 0 defaults to 2.
      val warn = r?.caution ?: if (c.turn == Turn.DANGER) (if (c.level > 0) c.level else 2) else 0
      val note = r?.info ?: c.text
      var info = cleanText(note, 120).uppercase()
      if (zeroOdo && st.layout == "A") info = if (info.isNotEmpty()) "ZERO ODO · $info" else "ZERO ODO"
      // Order matters: DZ opens before z is read, so the DZ row is in zone. FZ is read before it
      // closes, so the FZ row is in zone too. inZone carries across sections.
      if (r?.zone == "DZ") inZone = true
      val z = inZone || r?.zone == "FZ"
      if (r?.zone == "FZ") inZone = false
      return ChartRow(
        kind = ChartRow.Kind.CUE, n = num, at = p.at, overall = overall, delta = delta, decline = decline,
        partialM = partialM, section = sec + 1, info = info, caution = warn,
        tulip = Tulip(r?.exit ?: exit, r?.branches ?: emptyList(), path,
          if (rab) maxOf(1, c.roundaboutExit) else 0),
        symbols = r?.symbols ?: emptyList(),
        speed = r?.speed ?: 0, cap = r?.cap ?: (jsRound(h0.dep).toInt() % 360),
        capShow = r?.capShow ?: (path == "offtrack"), zone = r?.zone ?: "",
        inZone = z, wpType = r?.wpType ?: "", wpN = r?.wpN ?: 0,
        zeroOdo = zeroOdo, resetHere = resetHere,
        auto = c.auto && r?.edited != true, cueId = c.id,
      )
    }

    for (i in starts.indices) {
      val start = starts[i]
      val secEnd = if (i + 1 < starts.size) starts[i + 1].at else total
      val nextCue = starts.getOrNull(i + 1)?.cue
      val items = ArrayList<Placed>()
      for (p in sorted) {
        if (p == start.cue) continue
        // 1 cm tolerance. A cue within 1 cm before the next start, or the next start's own cue,
        // falls to the next section. The last section takes everything up to the track end.
        if (p.at >= start.at - 0.01 && (if (i + 1 < starts.size) (p.at < secEnd - 0.01 && p != nextCue) else p.at <= secEnd + 0.01))
          items.add(p)
      }
      if (hasCueSection) rows.add(
        ChartRow(
          kind = ChartRow.Kind.BANNER, n = 0, at = start.at, overall = 0, delta = 0, decline = 0, partialM = 0.0,
          section = i + 1, info = "", sectionName = start.name, sectionKind = start.kind,
          lengthH = hundredths(secEnd - start.at, st),
        ),
      )
      // Running odometer state for the section: base of the count, last
      // overall value, last row position and the section end, all re-based
      // by reset cues.
      var base = start.at
      var prev = 0
      var prevD = start.at
      var end = hundredths(secEnd - base, st)

      // Adds the row built by `make` at `at`; make gets overall, delta since
      // the previous row, decline to the section end, partial metres and the
      // row number.
      fun push(make: (Int, Int, Int, Double, Int) -> ChartRow, at: Double): ChartRow {
        val h = hundredths(at - base, st)
        // n is bumped before make runs, so the row gets its own number. delta and partialM are
        // measured from the previous row of this section.
        val row = make(h, h - prev, end - h, at - prevD, ++n)
        prev = h
        prevD = at
        rows.add(row)
        return row
      }

      // A start cue is the section's zero-odo row; otherwise a START row,
      // unless the first cue sits within 20 m of the start.
      val first = items.firstOrNull()
      if (start.cue != null) {
        push({ overall, delta, decline, partialM, num ->
          cueRow(i, start.cue, true, overall, delta, decline, partialM, num)
        }, start.cue.at)
      } else if (first == null || first.at - start.at > 20) {
        push({ overall, delta, decline, partialM, num ->
          ChartRow(
            kind = ChartRow.Kind.START, n = num, at = start.at, overall = overall, delta = delta, decline = decline,
            partialM = partialM, section = i + 1,
            info = (if (i == 0) "START" else "START " + cleanText(start.name, 30).uppercase()) + (if (st.layout == "A") " · ZERO ODO" else ""),
            zeroOdo = true,
          )
        }, start.at)
      }

      for (p in items) {
        if (p.c.rally?.reset == true) {
          // A reset cue re-bases the count: its row reads 0 overall and keeps
          // the distance from the previous row as its delta.
          val sinceLast = hundredths(p.at - prevD, st)
          base = p.at
          end = hundredths(secEnd - base, st)
          prev = 0
          push({ overall, _, decline, partialM, num ->
            cueRow(i, p, false, overall, sinceLast, decline, partialM, num, true)
          }, p.at)
        } else {
          push({ overall, delta, decline, partialM, num ->
            cueRow(i, p, false, overall, delta, decline, partialM, num)
          }, p.at)
        }
      }

      // finish unless the last row sits within 20m of the end
      val last = rows.lastOrNull()
      // A section whose last row lies within 20 m of its end uses that row as the finish.
      if (last == null || last.kind == ChartRow.Kind.BANNER || secEnd - last.at > 20)
        push({ overall, delta, decline, partialM, num ->
          ChartRow(
            kind = ChartRow.Kind.FINISH, n = num, at = secEnd, overall = overall, delta = delta, decline = decline,
            partialM = partialM, section = i + 1,
            info = if (i + 1 < starts.size) "END ${cleanText(start.name, 30).uppercase()}" else "FINISH",
          )
        }, secEnd)
    }

    // Layout B: cue and finish rows less than 400 m after the previous row,
    // without zero odo, get the extra flag set.
    val out = if (st.layout == "B") rows.map { r0 ->
      if ((r0.kind == ChartRow.Kind.CUE || r0.kind == ChartRow.Kind.FINISH) && r0.delta > 0 && r0.partialM < 400 && !r0.zeroOdo)
        // Positional copy: only the argument after resetHere changes, so this order must follow
        // ChartRow's constructor.
        ChartRow(
          r0.kind, r0.n, r0.at, r0.overall, r0.delta, r0.decline, r0.partialM, r0.section, r0.info, r0.caution,
          r0.tulip, r0.symbols, r0.speed, r0.cap, r0.capShow, r0.zone, r0.inZone, r0.wpType, r0.wpN, r0.zeroOdo,
          r0.resetHere, true, r0.auto, r0.cueId, r0.sectionName, r0.sectionKind, r0.lengthH,
        )
      else r0
    } else rows

    return ChartBuild(out, total, hundredths(total, st), starts.size, st)
  }

  // Convenience: build straight from track + cues + stored chart settings.
  fun forTrack(lats: DoubleArray, lons: DoubleArray, cues: List<Cue>, chartJson: String?): ChartBuild =
    build(lats, lons, cues.mapIndexed { i, c -> ChartCue(c.lat, c.lon, c.turn, c.level, c.note, Rally.parse(c.rally), id = i) }, ChartSettings.parse(chartJson))

  // Whether there is a chart: stored chart settings or any cue.
  fun hasChart(cues: List<Cue>, chartJson: String?): Boolean = chartJson != null || cues.isNotEmpty()

  // Unit vector for a bearing in y-down coordinates: (sin a, -cos a), a=0 → up.
  private fun dirv(a: Double): DoubleArray {
    val r = a * RAD
    return doubleArrayOf(sin(r), -cos(r))
  }

  // Distance along v from p to the edge of box [x0, y0, x1, y1].
  private fun reach(p: DoubleArray, v: DoubleArray, box: DoubleArray): Double {
    var rr = Double.MAX_VALUE
    // Axis components near zero are ignored. With v = 0 the result stays at MAX_VALUE, so callers
    // cap it with min.
    if (v[0] > 1e-9) rr = min(rr, (box[2] - p[0]) / v[0])
    if (v[0] < -1e-9) rr = min(rr, (box[0] - p[0]) / v[0])
    if (v[1] > 1e-9) rr = min(rr, (box[3] - p[1]) / v[1])
    if (v[1] < -1e-9) rr = min(rr, (box[1] - p[1]) / v[1])
    // A start point already outside the box gives 0.
    return max(0.0, rr)
  }

  // Filled arrowhead at `tip` pointing along `v`.
  // Returns the head shape and the length used (callers shorten shafts to it).
  private fun arrowHead(tip: DoubleArray, v: DoubleArray, w: Double): Pair<PathShape, Double> {
    // The head is 3.4·w long and 3.4·w wide; its base corners lie ±1.7·w along the normal (-v.y,
    // v.x).
    val alen = 3.4 * w
    val hw = 1.7 * w
    val basePt = doubleArrayOf(tip[0] - v[0] * alen, tip[1] - v[1] * alen)
    val ops = listOf(
      doubleArrayOf(0.0, tip[0], tip[1]),
      doubleArrayOf(1.0, basePt[0] - v[1] * hw, basePt[1] + v[0] * hw),
      doubleArrayOf(1.0, basePt[0] + v[1] * hw, basePt[1] - v[0] * hw),
      doubleArrayOf(3.0),
    )
    return PathShape(ops, 0.0, "path", true, null) to alen
  }

  // Tulip glyph in an s×s box: branches, optional roundabout ring, the
  // approach with its start dot, and the exit arrow, with tips clamped to the
  // box. w holds the stroke widths.
  fun tulip(t: Tulip, s: Double, w: Widths): List<Shape> {
    val out = ArrayList<Shape>()
    val pw = w.path
    val cx = s / 2; val cy = s * 0.55
    val base = doubleArrayOf(cx, s * 0.92)
    val e = s * 0.05
    val box = doubleArrayOf(e, e, s * 0.95, s * 0.95)
    val dash = if (t.path == "offtrack") doubleArrayOf(2.4 * pw, 1.6 * pw) else null

    // roundabout ring; a roundabout without branches gets evenly spread road
    // spokes for its other exits.
    val rr = if (t.roundabout > 0) s * 0.12 else 0.0
    var branches = t.branches
    if (t.roundabout > 0 && branches.isEmpty()) {
      // An exit at -170 or below counts as 180. Spokes fill the gap between 180 (the entry) and
      // the exit. Example: exit 90 with 3 exits gives spokes at 150 and 120.
      val xa = if (t.exit > -170) t.exit.toDouble() else 180.0
      val nBr = t.roundabout
      val in180 = 180.0
      val gen = ArrayList<ChartBranch>()
      for (j in 1 until nBr) gen.add(ChartBranch(jsRound(in180 - j * (in180 - xa) / nBr).toInt(), "road"))
      branches = gen
    }
    for (b in branches) {
      val u = dirv(b.deg.toDouble())
      val from = doubleArrayOf(cx + u[0] * rr, cy + u[1] * rr)
      val len = min(0.34 * s, reach(from, u, box))
      val wb = if (b.kind == "road") w.road else w.track
      out.add(
        Line(
          listOf(from, doubleArrayOf(from[0] + u[0] * len, from[1] + u[1] * len)),
          wb, "ink", if (b.kind == "faint") doubleArrayOf(3 * wb, 2.2 * wb) else null,
        ),
      )
    }
    if (rr > 0) out.add(Circle(cx, cy, rr, w.road, "ink", false))

    // approach path + start dot
    out.add(Line(listOf(base, doubleArrayOf(cx, cy + rr)), pw, "path", dash))
    out.add(Circle(base[0], base[1], w.dot / 2, 0.0, "path", true))

    // exit arrow: straight, or a U beyond 150° when there is no ring
    val exit = if (rr > 0) max(-165, min(165, t.exit)) else t.exit
    val sgn = if (exit < 0) -1 else 1
    if (abs(exit) > 150 && rr == 0.0) {
      val lw = 0.11 * s
      val shoulder = cy - 0.12 * s
      val tx = cx + sgn * 2 * lw
      val tip = doubleArrayOf(tx, min(shoulder + 0.32 * s, box[3]))
      // up to the shoulder, a cubic bend across, then down to the head
      val (head, hlen) = arrowHead(tip, doubleArrayOf(0.0, 1.0), pw)
      // 4/3 of the radius for the control points makes one cubic approximate a half circle lw
      // across; the U is 2·lw wide.
      val k = 4 * lw / 3
      val ud = listOf(
        doubleArrayOf(0.0, cx, cy),
        doubleArrayOf(1.0, cx, shoulder),
        doubleArrayOf(2.0, cx, shoulder - k, tx, shoulder - k, tx, shoulder),
        doubleArrayOf(1.0, tip[0], tip[1] - hlen * 0.8),
      )
      out.add(PathShape(ud, pw, "path", false, dash))
      out.add(head)
    } else {
      val u = dirv(exit.toDouble())
      val shaftBegin = if (rr > 0) doubleArrayOf(cx + u[0] * rr, cy + u[1] * rr) else doubleArrayOf(cx, cy)
      val len = min(0.38 * s, reach(shaftBegin, u, box))
      val tip = doubleArrayOf(shaftBegin[0] + u[0] * len, shaftBegin[1] + u[1] * len)
      val (head, hlen) = arrowHead(tip, u, pw)
      out.add(
        Line(
          listOf(shaftBegin, doubleArrayOf(tip[0] - u[0] * hlen * 0.8, tip[1] - u[1] * hlen * 0.8)),
          pw, "path", dash,
        ),
      )
      out.add(head)
    }
    return out
  }

  // Start/finish glyph: the approach line with its dot plus the flag glyph.
  fun flag(finish: Boolean, s: Double, w: Widths): List<Shape> {
    val cx = s / 2; val cy = s * 0.92
    val op = listOf<Shape>(
      Line(listOf(doubleArrayOf(cx, cy), doubleArrayOf(cx, s * 0.22)), w.path, "path", null),
      Circle(cx, cy, w.dot / 2, 0.0, "path", true),
    )
    val name = if (finish) "ss_finish" else "ss_start"
    return op + ChartGlyphs.shapes(name, cx + s * 0.02, s * 0.12, s * 0.4)
  }

  // Turn angle in (-180, 180]: positive = right.
  fun turnAngle(b1: Double, b2: Double): Double {
    // Kotlin's % keeps the sign of the dividend, so adding 540 first makes the value positive
    // before the second %. Example: b1 = 350, b2 = 10 gives (-340 + 540) % 360 - 180 = 20, a 20°
    // right turn.
    val a = ((b2 - b1) % 360 + 540) % 360 - 180
    // The formula yields [-180, 180); a reversal is reported as +180 so the range is (-180, 180].
    return if (a == -180.0) 180.0 else a
  }

  // Glyph geometry as data: lines, circles and paths in the glyph's box.
  sealed class Shape { abstract val role: String /* "path" | "ink" */ }
  class Line(val pts: List<DoubleArray>, val width: Double, override val role: String, val dash: DoubleArray?) : Shape()
  class Circle(val x: Double, val y: Double, val r: Double, val width: Double, override val role: String, val fill: Boolean) : Shape()
  class PathShape(val ops: List<DoubleArray>, val width: Double, override val role: String, val fill: Boolean, val dash: DoubleArray?) : Shape()

  // Stroke widths for the glyphs.
  class Widths(val path: Double, val road: Double, val track: Double, val dot: Double)
}
