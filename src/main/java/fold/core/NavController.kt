package fold.core

import kotlin.math.max

/**
 * Transport-agnostic refiner loop + maneuver cue state machine for a route being guided.
 * Owns the [Follower] and all the rider-facing decisions (chimes, pips, speech, battery-aware
 * fix pacing); the platform delivers parsed [Fix]es into [update] and runs [tick] on its
 * heartbeat. [ended] gates every cue once the ride stops.
 */
class NavController(
    val route: Route, val isTrack: Boolean, val destName: String, val profileName: String,
    private val sink: NavSink
) {
    val follower = Follower(route)

    /** Master audio gate. */
    var sound = false
    /** Speech engine ready to voice turn phrases. */
    var speechReady = false
    /** Slowest profile speed — paces fix requests in battery-aware mode. */
    var worstSpeed = 30.0
    /** Battery-aware fix pacing; see [demand]. */
    var batterySaver = false
    var ended = false
        private set
    var lastFix: Fix? = null
        private set

    // Cue state machine.
    private var cuedManeuver: Maneuver? = null
    private var prevGroup: List<Maneuver> = emptyList()
    private var turnChimed = false
    private var spoken = false
    private var nextPipAt = 0L
    private var arrivedChimed = false
    private var wasOffRoute = false      // edge-detect so off-route chimes once, "back" once
    private var attentionOn = false

    /** Feed a parsed fix. Ignored once ended. */
    fun update(fix: Fix) {
        // Fixes after end are dropped entirely, so lastFix keeps the last position seen while
        // riding.
        if (ended) return
        lastFix = fix
        follower.update(fix)
    }

    fun view(nowMs: Long) = follower.view(nowMs)

    /** Heartbeat: the platform's ticker calls this. */
    fun tick(nowMs: Long): NavView {
        val v = follower.view(nowMs)
        // The view is still returned after end so the display keeps updating; only cues stop.
        if (!ended) soundTick(v, nowMs)
        return v
    }

    /** Stop emitting cues. Idempotent; gates every future cue on ride teardown. */
    fun end() {
        ended = true
        // Attention is released only if held, so the sink never sees a stray false.
        if (attentionOn) { attentionOn = false; sink.attention(false) }
    }

    private fun attention(on: Boolean) {
        // Edge-triggered: the sink hears only changes, never repeated on/off calls.
        if (on != attentionOn) { attentionOn = on; sink.attention(on) }
    }

    /**
     * Battery-aware fix request policy, evaluated against a fresh view.
     *  • Quiet riding (on route, valid fix, next cue at least 300 m and 60 s away, at least
     *    2 km left) → slow pace, delay scaled to the distance to the next cue.
     *  • Everything else (approaching a cue, off route, bad fix, near the end) → real-time.
     */
    fun demand(nowMs: Long): Demand {
        if (!batterySaver || ended) return Demand(1000, true)
        val v = follower.view(nowMs)
        // Distance to the next maneuver, or to the route end when none is left.
        val cueNear = (v.next?.at ?: route.length) - v.along
        val quiet = v.onRoute && v.progress <= 0 && v.fixState == FixState.VALID &&
            cueNear >= 300 && cueNear / max(1.0, v.speed) >= 60 && v.remaining >= 2000
        if (!quiet) return Demand(1000, true)
        // Delay scales with cue distance: 900 m at worstSpeed 30 gives 900/30/6 s = 5000 ms,
        // clamped to 1–15 s.
        return Demand((cueNear / worstSpeed / 6.0 * 1000).toLong().coerceIn(1000, 15000), false)
    }

    /** Hazard-proximity PIP rate rhythm. */
    fun pipIntervalMs(progress: Double): Long = (1600 - 1350 * progress.coerceIn(0.0, 1.0)).toLong()

    private fun hazardsOf(ms: List<Maneuver>) = ms.filter { it.turn == Turn.DANGER || it.turn == Turn.NOTE }

    private fun announcePassed(ms: List<Maneuver>) {
        if (ms.isEmpty()) return
        // The tone level is the highest level in the bundle only when it holds a DANGER; a
        // NOTE-only bundle plays level 0.
        if (sound) sink.tone(if (ms.any { it.turn == Turn.DANGER }) ToneKind.DANGER else ToneKind.NOTE,
            level = if (ms.any { it.turn == Turn.DANGER }) ms.maxOf { it.level } else 0)
        if (speechReady) sink.say("Passed. " + ms.joinToString(". ") { it.phrase() })
    }

    /** The heartbeat cue state machine. */
    private fun soundTick(v: NavView, now: Long) {
        // Missed hazards are reported before the fix gate, so they are voiced even without a
        // usable fix.
        announcePassed(hazardsOf(follower.drainMissed()))
        if (!sound || v.fixState == FixState.NONE || v.fixState == FixState.STALE) return
        // Arrival chimes once, and later ticks cue nothing more.
        if (v.arrived) { if (!arrivedChimed) { arrivedChimed = true; sink.tone(ToneKind.ARRIVE); attention(true) }; return }
        if (!v.onRoute) {
            if (!wasOffRoute) { wasOffRoute = true; sink.tone(ToneKind.OFF_ROUTE); attention(true) }
            return
        }
        if (wasOffRoute) { wasOffRoute = false; sink.tone(ToneKind.BACK); attention(false) }
        val m = v.next ?: return
        if (m !== cuedManeuver) {
            // A maneuver left before its speech fired still gets its hazard group reported as
            // passed.
            if (cuedManeuver != null && !spoken) announcePassed(hazardsOf(prevGroup)) // skipped-ahead bundle
            cuedManeuver = m; prevGroup = v.group; turnChimed = false; spoken = false; nextPipAt = 0
            attention(false)
            if (m.turn != Turn.ARRIVE && speechReady) sink.prepare(v.phrase()) // pre-cache while riding away
        }
        // Speech and pips start only once approach progress is positive.
        if (m.turn == Turn.ARRIVE || v.progress <= 0) return // arrival has its own chime; nothing to cue before the approach
        if (!spoken) {
            spoken = true
            attention(true)
            // Pips wait for speech to finish: a 20-character phrase holds them for 1500 + 1200 =
            // 2700 ms.
            if (speechReady) { val txt = v.phrase(); sink.say(txt); nextPipAt = now + 1500 + txt.length * 60L }
        }
        // While stopped 3 s or more, pips keep being pushed 300 ms ahead and the turn chime is
        // held back.
        if (v.stoppedMs >= STOP_QUIET_MS) { nextPipAt = now + 300; return }
        // At 10 m/s the lead is 28 m; at 40 m/s it would be 88 m and is clamped to 70.
        if (v.distToNext <= chimeLead(v.speed)) {
            if (!turnChimed) { turnChimed = true
                // A hazard on the approach takes over the chime from the maneuver itself.
                val c = v.hazard ?: m
                when (c.turn) {
                    Turn.DANGER -> sink.tone(ToneKind.DANGER, c.level)
                    Turn.NOTE -> sink.tone(ToneKind.NOTE)
                    else -> sink.tone(ToneKind.TURN)
                } }
        } else if (now >= nextPipAt) {
            sink.tone(ToneKind.PIP, progress = v.progress)
            nextPipAt = now + pipIntervalMs(v.progress)
        }
    }

    /**
     * Session checkpoint: the navigation state as a small roadbook-nav text (header lines,
     * then the GPX body), which [restore] turns back into a controller.
     */
    fun checkpoint(nowMs: Long): String {
        val v = follower.view(nowMs)
        // Save in-between cue points, not departure/arrival.
        val cues = route.maneuvers.filter { it.turn != Turn.DEPART && it.turn != Turn.ARRIVE }.map {
            // Tracks keep only their own notes; routed cues fall back to the street name.
            Cue(route.lats[it.vertex], route.lons[it.vertex], it.turn, if (route.isTrack) it.note else it.note.ifEmpty { it.name }, it.level)
        }
        val gpx = Gpx.writeTrack(destName.ifEmpty { "Roadbook" }, route.lats, route.lons, null, cues)
        val last = route.size - 1
        return buildString {
            append("roadbook-nav 1\n")
            append("track=").append(isTrack).append('\n')
            // Newlines are flattened so the name stays on one header line and cannot end the
            // header early.
            append("dest=").append(destName.replace('\n', ' ')).append('\n')
            append("profile=").append(profileName).append('\n')
            append("destLat=").append(route.lats[last]).append('\n')
            append("destLon=").append(route.lons[last]).append('\n')
            // -1 marks off route; restore ignores negative values and starts from the beginning.
            append("along=").append(if (v.onRoute) v.along else -1.0).append('\n')
            append('\n').append(gpx)
        }
    }

    companion object {
        const val STOP_QUIET_MS = 3000L
        /** Chime lead distance: two seconds of travel plus 8 m, clamped to 15–70 m. */
        fun chimeLead(speedMps: Double): Double = (speedMps * 2.0 + 8.0).coerceIn(15.0, 70.0)

        /**
         * Rebuild a controller from a checkpoint, resumed at its recorded position. Null when
         * the text isn't a checkpoint or the route can't be rebuilt.
         */
        fun restore(text: String, sink: NavSink): NavController? {
            if (!text.startsWith("roadbook-nav 1\n")) return null
            val sep = text.indexOf("\n\n"); if (sep < 0) return null
            val head = HashMap<String, String>()
            for (line in text.substring(0, sep).lines().drop(1)) {
                // Only the first '=' splits, so values may contain '='; lines without a key are
                // ignored.
                val eq = line.indexOf('='); if (eq > 0) head[line.substring(0, eq)] = line.substring(eq + 1)
            }
            // Any parse failure yields null rather than throwing.
            val trk = try { Gpx.parse(text.substring(sep + 2)) } catch (e: Throwable) { null } ?: return null
            // A route needs at least two points.
            if (trk.lats.size < 2) return null
            val route = Route.fromTrack(trk.lats, trk.lons, head["dest"] ?: "Roadbook", trk.cues)
            val nav = NavController(route, head["track"] == "true", head["dest"] ?: "", head["profile"] ?: "", sink)
            head["along"]?.toDoubleOrNull()?.takeIf { it >= 0 }?.let { nav.follower.resumeAt(it) }
            return nav
        }
    }
}
