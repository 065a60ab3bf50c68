package fold.core

/**
 * The trip reading: chart-meters from the route position when the source is ROUTE,
 * else accumulated from GPS fixes.
 */
class TripMeter(private val chart: ChartBuild) {
    enum class Source { ROUTE, FREE }

    var source = Source.ROUTE
    private val settings = chart.settings
    var chartMeters = 0.0
        private set
    private var originAt = 0.0   // chart-position of the last banner or reset row
    var correctionH = 0          // manual correction in hundredths of the reading unit
        private set
    private var routeOffset = 0.0 // chart-position = along-route-meters + routeOffset
    private var lastLat = Double.NaN; private var lastLon = Double.NaN

    /** Along-route position; only used while the source is ROUTE. */
    fun onRoute(alongMeters: Double) {
        if (source == Source.ROUTE) { chartMeters = alongMeters + routeOffset; update() }
    }

    /** Open-loop: each accepted fix adds the meters actually ridden. */
    fun onFix(lat: Double, lon: Double, accuracy: Double, speed: Double) {
        // The negated test also rejects a NaN accuracy.
        if (source != Source.FREE || !(accuracy <= 25.0)) return
        if (lastLat.isNaN()) { lastLat = lat; lastLon = lon; return }
        val d = Chart.dist(lastLon, lastLat, lon, lat)
        // Example: accuracy 20 gives a 10 m threshold, so an 8 m step under 1 m/s is ignored. The
        // anchor stays put, so slow real movement still counts once it passes the threshold.
        if (d < maxOf(3.0, 0.5 * accuracy) && speed < 1.0) return // standing still: no jitter
        chartMeters += d; lastLat = lat; lastLon = lon; update()
    }

    /** Adds a manual correction in hundredths of the reading unit. */
    fun nudge(hundredths: Int) { correctionH += hundredths; update() }
    /** Moves the position to the given row and clears the correction. */
    fun setToRow(i: Int) {
        val row = chart.rows.getOrNull(i) ?: return
        // Shifts the offset so later route positions land on row.at. For example, row at 1200 with
        // the meter at 1150 adds 50.
        if (source == Source.ROUTE) routeOffset += row.at - chartMeters
        // A cleared anchor makes the next fix only re-seed instead of adding distance from before
        // the jump.
        correctionH = 0; chartMeters = row.at; lastLat = Double.NaN; update()
    }
    /** Copies another meter's position into this one. */
    fun restoreFrom(o: TripMeter) {
        source = o.source; chartMeters = o.chartMeters; correctionH = o.correctionH
        routeOffset = o.routeOffset; lastLat = o.lastLat; lastLon = o.lastLon; update()
    }

    /** Switches the position source; returning to ROUTE clears the route offset. */
    fun switchSource(s: Source) {
        if (s == source) return
        source = s; lastLat = Double.NaN
        if (s == Source.ROUTE) routeOffset = 0.0
        update()
    }

    /** Reading in hundredths since the last banner or reset row, plus the manual correction. */
    val readingH: Int get() = Chart.hundredths(chartMeters - originAt, settings) + correctionH
    val reading: String get() = Chart.fmt(readingH, settings)
    /** Chart position with the manual correction applied. */
    val effectiveMeters: Double get() = chartMeters + correctionH / 100.0 * settings.unitMeters / settings.scale

    /** Index of the last non-banner row at or before the current position. */
    var rowIndex = 0; private set
    private fun update() {
        val p = effectiveMeters
        var idx = 0
        for ((i, r) in chart.rows.withIndex()) {
            if (r.kind == ChartRow.Kind.BANNER) continue
            // The 0.5 m tolerance counts a row as reached just before it. A NaN position stops at
            // row 0.
            if (!(r.at <= p + 0.5)) break
            idx = i
        }
        rowIndex = idx
        var at = 0.0
        // The origin is 0 when no banner or reset row precedes the position.
        for (j in 0..idx) if (chart.rows[j].kind == ChartRow.Kind.BANNER || chart.rows[j].resetHere) at = chart.rows[j].at
        if (at != originAt) originAt = at
    }

    /** The next non-banner row if it lies within leadMeters ahead, else the current row. */
    fun showRow(leadMeters: Double): Int {
        val p = effectiveMeters
        var sl = rowIndex + 1
        while (sl < chart.rows.size && chart.rows[sl].kind == ChartRow.Kind.BANNER) sl++
        return if (sl < chart.rows.size && chart.rows[sl].at - p <= leadMeters) sl else rowIndex
    }
}
