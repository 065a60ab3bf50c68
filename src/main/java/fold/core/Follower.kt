package fold.core

import kotlin.math.max
import kotlin.math.min

/** Turn-by-turn guidance engine: snaps GPS fixes onto a route and derives the
 *  next maneuver, countdown fill, remaining distance and ETA. */
class Follower(val route: Route, private val lookAheadSeconds: Double = 15.0) {

    // --- live state ---
    @get:JvmName("isOnRoute")
    var onRoute = true
        private set
    private var along = 0.0              // meters along route
    private var seg = 0                  // current segment index
    private var snapLat = route.lats[0]
    private var snapLon = route.lons[0]
    private var heading = 0.0            // held travel heading
    private var speedEma = 0.0           // smoothed speed, m/s
    private var lastFix: Fix? = null
    private var prevFix: Fix? = null

    private var offDist = 0.0
    private var offBearing = 0.0

    private var nextIdx = 1              // next maneuver index (0 = start)
    private var windowMeters = -1.0      // maneuver countdown window (ratchet)
    private var barMax = 0.0             // fill ratchet per maneuver (no oscillation)
    private var arrived = false

    // hysteresis
    private var offCount = 0

    private var stoppedSince = -1L       // time of the first fix of the current stop, -1 moving
    private var shownUpTo = 0            // last maneuver index a view has shown in its bundle
    private val missed = ArrayList<Maneuver>()

    // projection scratch: [t, distance, lat, lon]
    private val proj = DoubleArray(4)

    fun update(fix: Fix) {
        val prev = lastFix

        // --- effective speed: GPS field, else derived from displacement ---
        var sp = fix.speed
        if (sp < 0 && prev != null) {
            val dt = (fix.timeMs - prev.timeMs) / 1000.0
            // Intervals of 0.2 s or less are skipped, because the derived speed would be mostly
            // noise.
            if (dt > 0.2) sp = Geo.fastDistance(prev.lat, prev.lon, fix.lat, fix.lon) / dt
        }
        if (sp < 0) sp = 0.0
        // The first fix seeds the average directly. After that, each new sample gets half the
        // weight.
        speedEma = if (prev == null) sp else 0.5 * speedEma + 0.5 * sp

        // --- heading hold: only trust course when actually moving ---
        if (sp > 1.5 && fix.bearing >= 0) heading = fix.bearing
        else if (sp > 1.5 && prev != null)
            heading = Geo.bearing(prev.lat, prev.lon, fix.lat, fix.lon)

        prevFix = prev
        lastFix = fix
        if (speedEma >= STOPPED_MPS) stoppedSince = -1L
        else if (stoppedSince < 0) stoppedSince = fix.timeMs

        // --- snap search: local window first, widen on demand ---
        val winFrom = max(0, seg - 3)
        // The window runs from 3 segments back to 80 ahead. route.size - 2 is the index of the
        // last segment's start point.
        val winTo = min(route.size - 2, seg + 80)
        var best = snapWindow(fix, winFrom, winTo)
        // The acceptance radius never drops below 35 m. For example, a fix with 25 m accuracy is
        // accepted within 50 m.
        val accept = max(35.0, fix.accuracy * 2.0)

        // Fall back to a search of the whole route when the local window finds nothing acceptable.
        // The global result is used only if it is strictly closer.
        if (best == null || best[1] > accept) {
            // window failed — global re-snap
            val global = snapWindow(fix, 0, route.size - 2)
            if (global != null && (best == null || global[1] < best[1])) best = global
        }

        best ?: return  // fewer than two route points

        val dist = best[1]
        offDist = dist
        offBearing = Geo.bearing(fix.lat, fix.lon, best[2], best[3])

        // --- on/off route with hysteresis ---
        if (dist > accept) {
            // It takes three far fixes in a row to leave the route. A single close fix clears the
            // count.
            offCount++
            if (offCount >= 3) onRoute = false
        } else {
            offCount = 0
            if (!onRoute) {
                onRoute = true
                // A new approach gets a fresh countdown instead of keeping the stale ratchet.
                windowMeters = -1.0   // re-arm countdown after off-route slosh
                barMax = 0.0
            }
        }

        // --- position along route ---
        if (onRoute || dist <= accept) {
            val newSeg = best[4].toInt()
            // For example, with cum[seg] = 100, cum[seg+1] = 150 and t = 0.4, along is 120 m.
            val alongMeters = route.cum[newSeg] + best[0] * (route.cum[newSeg + 1] - route.cum[newSeg])
            seg = newSeg
            along = alongMeters
            snapLat = best[2]; snapLon = best[3]
            if (!onRoute) { snapLat = fix.lat; snapLon = fix.lon }
        }

        advanceManeuver()
    }

    /** Returns [t, dist, snappedLat, snappedLon, segIndex] minimizing perpendicular
     *  distance on the meter plane, with a mild backward penalty so loops/switchbacks
     *  don't snap to the return leg. */
    private fun snapWindow(fix: Fix, from: Int, to: Int): DoubleArray? {
        var best: DoubleArray? = null
        var bestScore = Double.MAX_VALUE
        var i = from
        while (i <= to) {
            Geo.projectOnSegment(fix.lat, fix.lon,
                route.lats[i], route.lons[i], route.lats[i + 1], route.lons[i + 1], proj)
            // Segments behind the current one cost 0.5 m each, up to 40 segments, so at most 20 m.
            // This uses the seg from the previous update.
            val backPenalty = if (i < seg) ((seg - i).coerceAtMost(40)) * 0.5 else 0.0
            val score = proj[1] + backPenalty
            if (score < bestScore) {
                bestScore = score
                best = doubleArrayOf(proj[0], proj[1], proj[2], proj[3], i.toDouble())
            }
            i++
        }
        return best
    }

    private fun advanceManeuver() {
        val m = route.maneuvers
        // A maneuver counts as passed once along is 10 m beyond it. The last maneuver is never
        // skipped, so nextIdx stays at size - 1 or below.
        while (nextIdx < m.size - 1 && along > m[nextIdx].at + 10.0) {
            // Passed without a view ever showing it: kept for drainMissed.
            if (nextIdx > shownUpTo) missed.add(m[nextIdx])
            nextIdx++
            windowMeters = -1.0
            barMax = 0.0
        }
        // Arrival needs to be within 20 m of the end and within 40 m of the route. Once set, it is
        // never cleared.
        if (along >= route.length - 20 && offDist < 40) arrived = true
    }

    fun view(nowMs: Long): NavView {
        val fix = lastFix
        val nm = route.maneuvers.getOrNull(nextIdx)
        val group = group()
        shownUpTo = max(shownUpTo, nextIdx + group.size - 1)
        val hazard = group.filter { it.turn == Turn.DANGER }.maxByOrNull { it.level }
            ?: group.firstOrNull { it.turn == Turn.NOTE }
        if (fix == null) {
            // Before the first fix: the start, or where resumeAt put the rider.
            return NavView(
                onRoute = true, arrived = false, along = along,
                next = nm, distToNext = max(0.0, (nm?.at ?: 0.0) - along),
                progress = 0.0, remaining = max(0.0, route.length - along),
                etaSeconds = eta(max(0.0, route.length - along)),
                lat = snapLat, lon = snapLon,
                heading = 0.0, speed = 0.0, offDist = 0.0,
                offBearing = 0.0, segment = seg,
                fixState = FixState.NONE, group = group, hazard = hazard, stoppedMs = 0L
            )
        }

        // dead-reckon only on-route
        val projected =
            if (onRoute) {
                // Forward extrapolation is limited to 3 s after the fix. Clock skew that gives a
                // negative gap adds nothing.
                val dt = ((nowMs - fix.timeMs) / 1000.0).coerceIn(0.0, 3.0)
                along + speedEma * dt
            } else along
        val nmAt = nm?.at ?: route.length

        // clamp just past the next maneuver so the position clears its node;
        // for the final arrival (or no maneuver) clamp to the route end
        val along = min(projected, if (nm != null && nm.turn != Turn.ARRIVE) nmAt + 5.0 else route.length)
        val maneuverDist = max(0.0, nmAt - along)

        // adaptive maneuver window: latches once the maneuver comes within a
        // speed-scaled distance (80..600 m), and the fill only grows within
        // one maneuver
        val window = max(80.0, speedEma * lookAheadSeconds).coerceAtMost(600.0)
        // The window is speedEma × lookAheadSeconds, kept between 80 and 600 m. At 20 m/s and 15 s
        // that is 300 m. It latches at the current distance, with a floor of 1 m so the division
        // below stays finite.
        if (windowMeters < 0 && maneuverDist <= window) windowMeters = max(maneuverDist, 1.0)
        val wm = windowMeters
        // Fill is 1 - distance / window. With a 300 m window and 120 m to go, fill is 0.6.
        val raw = if (!(wm < 0) && onRoute) (1.0 - maneuverDist / wm).coerceIn(0.0, 1.0) else 0.0
        val fill = if (onRoute) {
            // On route the fill only rises within one maneuver. It resets when the maneuver
            // advances or the route is re-joined.
            if (raw > barMax) barMax = raw
            barMax
        } else raw

        val remaining = max(0.0, route.length - along)

        // off-route: show the raw fix position
        val (lat, lon) = if (onRoute) interpolate(along) else Pair(fix.lat, fix.lon)

        val fixState = when {
            nowMs - fix.timeMs > STALE_MS -> FixState.STALE
            fix.accuracy > DEGRADED_M -> FixState.DEGRADED
            else -> FixState.VALID
        }

        return NavView(
            onRoute = onRoute, arrived = arrived,
            along = along, next = nm, distToNext = maneuverDist,
            progress = fill, remaining = remaining, etaSeconds = eta(remaining),
            lat = lat, lon = lon, heading = heading, speed = speedEma,
            offDist = offDist, offBearing = offBearing, segment = seg,
            fixState = fixState, group = group, hazard = hazard,
            stoppedMs = if (stoppedSince < 0) 0L else max(0L, nowMs - stoppedSince)
        )
    }

    /** The next maneuver and those following it each within [GROUP_GAP_M] of the one before. */
    private fun group(): List<Maneuver> {
        val m = route.maneuvers
        if (nextIdx >= m.size) return emptyList()
        var end = nextIdx
        while (end + 1 < m.size && m[end + 1].at - m[end].at < GROUP_GAP_M) end++
        return m.subList(nextIdx, end + 1).toList()
    }

    /** Maneuvers passed since the last call without any view having shown them. */
    fun drainMissed(): List<Maneuver> {
        if (missed.isEmpty()) return emptyList()
        val out = missed.toList()
        missed.clear()
        return out
    }

    /** Puts the rider [at] metres down the route, as a checkpoint recorded; what lies behind counts as shown. */
    fun resumeAt(at: Double) {
        along = at.coerceIn(0.0, route.length)
        seg = 0
        while (seg < route.size - 2 && route.cum[seg + 1] < along) seg++
        val (la, lo) = interpolate(along)
        snapLat = la; snapLon = lo
        val m = route.maneuvers
        while (nextIdx < m.size - 1 && along > m[nextIdx].at + 10.0) nextIdx++
        shownUpTo = max(shownUpTo, nextIdx - 1)
        windowMeters = -1.0
        barMax = 0.0
    }

    companion object {
        /** Below this smoothed speed the rider counts as stopped. */
        const val STOPPED_MPS = 1.0
        /** A fix older than this is stale. */
        const val STALE_MS = 10_000L
        /** A fix whose accuracy is worse than this is degraded. */
        const val DEGRADED_M = 30.0
        /** Maneuvers closer than this to the one before are announced with it. */
        const val GROUP_GAP_M = 50.0
    }

    /** ETA from the route's mean speed when it is not a recorded track and
     *  carries a duration, else from live speed with a floor. */
    private fun eta(remaining: Double): Double {
        // The live speed used for ETA is at least 8 m/s. The 0.5 floor guards against a route mean
        // speed near zero.
        val measured = if (!route.isTrack && route.timeSeconds > 0)
            route.length / route.timeSeconds else max(speedEma, 8.0)
        return remaining / max(measured, 0.5)
    }

    private fun interpolate(at: Double): Pair<Double, Double> {
        var s = seg
        // Walk from the current segment to the one whose cumulative span contains at. Positions
        // past the ends fall on the first or last segment.
        while (s < route.size - 2 && route.cum[s + 1] < at) s++
        while (s > 0 && route.cum[s] > at) s--
        val seglen = route.cum[s + 1] - route.cum[s]
        // A zero-length segment maps to its start point.
        val t = if (seglen > 0) ((at - route.cum[s]) / seglen).coerceIn(0.0, 1.0) else 0.0
        return Pair(
            route.lats[s] + (route.lats[s + 1] - route.lats[s]) * t,
            route.lons[s] + (route.lons[s + 1] - route.lons[s]) * t
        )
    }
}
