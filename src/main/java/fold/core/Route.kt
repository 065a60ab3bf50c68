/*
 * Turns a polyline into a navigable route with cumulative distances and a list of spoken-style
 * maneuvers. fromGraphRoute walks a graph routing result vertex by vertex, reading edge flags,
 * names and node adjacency to detect roundabouts and classify turns, then mergeClusters collapses
 * maneuvers that lie less than 30 m apart into one. fromTrack builds maneuvers for a recorded
 * track, either by projecting supplied cues onto its segments or from angles of a Douglas-Peucker
 * simplified polyline. Each maneuver list produced here starts with DEPART and ends with ARRIVE.
 */
package fold.core

class Route(
    val lats: DoubleArray,
    val lons: DoubleArray,
    val maneuvers: List<Maneuver>,
    val timeSeconds: Double,
    val isTrack: Boolean,
) {
    /**
     * cum[i] is the distance along the polyline from vertex 0 to vertex i, so cum[0] is 0;
     * segments of 10 m and 15 m give [0, 10, 25].
     */
    val cum: DoubleArray = DoubleArray(lats.size).also { d ->
        for (i in 1 until lats.size) d[i] = d[i - 1] + Geo.fastDistance(lats[i - 1], lons[i - 1], lats[i], lons[i])
    }

    /**
     * Total length is the last cumulative value, or 0 for an empty polyline.
     */
    val length: Double get() = if (cum.isEmpty()) 0.0 else cum[cum.size - 1]
    val size: Int get() = lats.size

    fun segmentBearing(i: Int): Double {
        // Clamping makes any index past the end use the final segment; with fewer than two points
        // the range 0..-1 is invalid and coerceIn throws.
        val s = i.coerceIn(0, lats.size - 2)
        return Geo.bearing(lats[s], lons[s], lats[s + 1], lons[s + 1])
    }

    companion object {
        /**
         * segEdge[k] and segPack[k] describe the segment ending at vertex k, and vertexNode[k] is
         * negative where vertex k is not a graph node, so each vertex compares its incoming edge
         * with the next one.
         */
        fun fromGraphRoute(r: RouteResult, mr: MultiRouter, profile: Profile): Route {
            val lats = r.lats; val lons = r.lons
            // Computed locally because the Route that would hold cum is only built at the end.
            val cum = DoubleArray(lats.size).also { d ->
                for (i in 1 until lats.size) d[i] = d[i - 1] + Geo.fastDistance(lats[i - 1], lons[i - 1], lats[i], lons[i])
            }
            val man = ArrayList<Maneuver>()
            // The departure is named after the first segment's edge, or left empty when there is
            // no such segment.
            val firstName = if (r.segEdge.size > 1) mr.graph(r.segPack[1]).edgeName(r.segEdge[1]) else ""
            man.add(Maneuver(Turn.DEPART, 0.0, 0, firstName, 0.0))
            var i = 1
            while (i < lats.size - 1) {
                val eIn = r.segEdge[i]; val eOut = r.segEdge[i + 1]
                val node = r.vertexNode[i]
                // The same edge continuing through a shape point, or a vertex that is not a graph
                // node, can never be a decision point.
                if (eIn == eOut || node < 0) { i++; continue }
                // A vertex where the pack changes is skipped because the two edges belong to
                // different graphs and their flags and adjacency are not comparable.
                if (r.segPack[i] != r.segPack[i + 1]) { i++; continue }
                val g = mr.graph(r.segPack[i]); val router = mr.routers[r.segPack[i]]
                val inf = g.edgeFlags(eIn); val outf = g.edgeFlags(eOut)
                val inRound = (inf and GraphFormat.ROUNDABOUT) != 0
                val outRound = (outf and GraphFormat.ROUNDABOUT) != 0
                if (!inRound && outRound) {
                    // Enter roundabout: track until exit
                    var j = i + 1; var exits = 0
                    // The walk stays within the entry pack; each graph node on the ring adds its
                    // usable exits, and the first non-roundabout edge counts as the exit taken.
                    // Two nodes with one exit each and then leaving gives exits = 3.
                    while (j < lats.size - 1 && r.segPack[j + 1] == r.segPack[i]) {
                        val nd = r.vertexNode[j]
                        val e = r.segEdge[j + 1]
                        if (nd < 0) { j++; continue }
                        val f2 = g.edgeFlags(e)
                        if ((f2 and GraphFormat.ROUNDABOUT) == 0) { exits++; break }
                        exits += countExits(g, nd, profile)
                        j++
                    }
                    // If the walk ran off the end, eOut is named instead. A walk that stopped at a
                    // pack change names the exit edge from its own pack's graph.
                    val exitEdge = if (j + 1 < r.segEdge.size) r.segEdge[j + 1] else eOut
                    val exitGraph = if (j + 1 < r.segEdge.size) mr.graph(r.segPack[j + 1]) else g
                    // The maneuver sits at the entry vertex, and at least exit 1 is reported even
                    // if the walk counted none.
                    man.add(Maneuver(Turn.ROUNDABOUT, cum[i], i, exitGraph.edgeName(exitEdge), 0.0, maxOf(1, exits)))
                    // Resumes after the exit vertex so that no turns are emitted for the ring
                    // itself.
                    i = j + 1; continue
                }
                // Bearings are taken over about 20 m on each side, so short shape segments near
                // the node do not distort the turn angle.
                val bIn = bearingInto(lats, lons, i); val bOut = bearingOutOf(lats, lons, i)
                val ang = Geo.turnAngle(bIn, bOut)
                val outgoing = router.outgoingOptions(node, eIn, profile)
                val nameIn = g.edgeName(eIn); val nameOut = g.edgeName(eOut)
                val t = classify(ang, outgoing, nameIn, nameOut, g, node, eIn, eOut, bIn, profile)
                // A null classification means no instruction is needed at this vertex.
                if (t != null) man.add(Maneuver(t, cum[i], i, nameOut, ang))
                i++
            }
            man.add(Maneuver(Turn.ARRIVE, cum[lats.size - 1], lats.size - 1, "", 0.0))
            // Router travel time is kept; isTrack is false for graph routes.
            return Route(lats, lons, mergeClusters(man, lats, lons), r.timeSeconds, false)
        }

        /**
         * Counts edges at a node that a vehicle could take to leave a roundabout.
         */
        private fun countExits(g: Graph, node: Int, profile: Profile): Int {
            var c = 0
            var x = g.adjStart(node)
            val e = g.adjEnd(node)
            while (x < e) {
                // The adjacency entry shifted right by one is used as the edge id.
                val ed = g.adj(x) shr 1; val f = g.edgeFlags(ed)
                // skip roundabout edges, one-way edges entered against their direction and impassable edges
                if ((f and GraphFormat.ROUNDABOUT) == 0 && (g.edgeFrom(ed) == node || (f and GraphFormat.ONEWAY) == 0) && Speeds.speed(profile, f) > 0) c++
                x++
            }
            return c
        }

        /**
         * Decides which turn, if any, to announce at a node from the turn angle and the other
         * edges the traveller could have taken there.
         */
        private fun classify(
            ang: Double, otherRoads: Int, nameIn: String, nameOut: String,
            g: Graph, node: Int, eIn: Int, eOut: Int, bIn: Double, profile: Profile,
        ): Turn? {
            val a = kotlin.math.abs(ang)
            if (otherRoads == 0) {
                // With no alternative roads only a near reversal is worth announcing.
                if (a >= 150) return Turn.UTURN
                return null
            }
            // Outgoing bearing normalized into 0..360.
            val outBearing = ((bIn + ang) + 360) % 360
            val outRank = g.edgeFlags(eOut) and GraphFormat.CLASS_MASK
            // find smallest turn angle among other edges
            var otherMinAngle = 999.0
            var otherTurnSigned = 0.0
            // Smallest absolute deviation from the incoming bearing among other usable edges whose
            // class is below 13, or among all of them when the outgoing edge's class is above 11.
            var otherPathsLeadToMajor = 999.0
            var x = g.adjStart(node); val e = g.adjEnd(node)
            while (x < e) {
                val ed = g.adj(x) shr 1
                if (ed != eIn && ed != eOut) {
                    val f = g.edgeFlags(ed)
                    val dirFwd = g.edgeFrom(ed) == node
                    if (dirFwd || (f and GraphFormat.ONEWAY) == 0) {
                        if (Speeds.speed(profile, f) > 0) {
                            // how does it angle relative to our chosen bearing?
                            val bThis = if (dirFwd) Geo.bearing(g.nodeLat(node), g.nodeLon(node), g.edgePointLat(ed, 1), g.edgePointLon(ed, 1)) else Geo.bearing(g.nodeLat(node), g.nodeLon(node), g.edgePointLat(ed, g.edgePointCount(ed) - 2), g.edgePointLon(ed, g.edgePointCount(ed) - 2))
                            // The bearing uses the edge's first geometry point away from this
                            // node: index 1 when the edge starts here, otherwise the second to
                            // last point.
                            if ((f and GraphFormat.CLASS_MASK) < 13 || outRank > 11) otherPathsLeadToMajor = minOf(otherPathsLeadToMajor, kotlin.math.abs(Geo.turnAngle(bIn, bThis)))
                            val rel = Geo.turnAngle(outBearing, bThis)
                            // Tracks the competing edge closest in direction to our chosen
                            // outgoing bearing, keeping its sign for the keep-left/right decision.
                            if (kotlin.math.abs(rel) < otherMinAngle) { otherMinAngle = kotlin.math.abs(rel); otherTurnSigned = rel }
                        }
                    }
                }
                x++
            }
            val sameRoad = nameOut.isNotEmpty() && nameOut == nameIn
            // same road continues and no competing edge is at least 25° straighter: no instruction
            if (sameRoad && otherPathsLeadToMajor >= a - 25) {
                if (a >= 150) return Turn.UTURN
                return null
            }
            if (a >= 150) return Turn.UTURN
            if (a >= 110) return if (ang < 0) Turn.SHARP_LEFT else Turn.SHARP_RIGHT
            if (a >= 40) return if (ang < 0) Turn.LEFT else Turn.RIGHT
            if (a >= 20) return if (ang < 0) Turn.SLIGHT_LEFT else Turn.SLIGHT_RIGHT
            // slight turns: only mention if real fork exists
            if (sameRoad) return null
            // A positive signed angle means the competing branch lies to the right of ours, so the
            // traveller is told to keep left.
            if (otherMinAngle < 45) return if (otherTurnSigned > 0) Turn.KEEP_LEFT else Turn.KEEP_RIGHT
            return null
        }

        /**
         * Walks back from i until at least 20 m are summed or vertex 0 is reached, then measures
         * the bearing from there to i. With 8 m segments and i = 5 it sums 24 m and uses vertex 2.
         */
        internal fun bearingInto(lats: DoubleArray, lons: DoubleArray, i: Int): Double {
            var back = 0.0; var k = i - 1
            while (k > 0 && back < 20) { back += Geo.fastDistance(lats[k], lons[k], lats[k + 1], lons[k + 1]); k-- }
            if (back < 20 && k == 0) return Geo.bearing(lats[0], lons[0], lats[i], lons[i])
            return Geo.bearing(lats[k + 1], lons[k + 1], lats[i], lons[i])
        }

        /**
         * Sums segments forward from i until 20 m are reached or k hits the last vertex, then
         * measures the bearing from i to vertex k.
         */
        internal fun bearingOutOf(lats: DoubleArray, lons: DoubleArray, i: Int): Double {
            var out = 0.0; var k = i + 1
            while (k < lats.size - 1 && out < 20) { out += Geo.fastDistance(lats[k - 1], lons[k - 1], lats[k], lons[k]); k++ }
            return Geo.bearing(lats[i], lons[i], lats[k], lons[k])
        }

        /**
         * Folds runs of closely spaced turns into one maneuver so that, for example, a left at 100
         * m followed by a right at 120 m becomes one net instruction or none.
         */
        internal fun mergeClusters(man: List<Maneuver>, lats: DoubleArray, lons: DoubleArray): List<Maneuver> {
            val out = ArrayList<Maneuver>()
            var i = 0
            while (i < man.size) {
                val m = man[i]
                // Depart, arrive and roundabout maneuvers pass through unchanged and are never
                // merged.
                if (m.turn == Turn.DEPART || m.turn == Turn.ARRIVE || m.turn == Turn.ROUNDABOUT) { out.add(m); i++; continue }
                var j = i
                // Extends the run while each next maneuver is under 30 m after the previous one;
                // arrivals and roundabouts end a run.
                while (j + 1 < man.size && man[j + 1].turn != Turn.ARRIVE && man[j + 1].turn != Turn.ROUNDABOUT && (man[j + 1].at - man[j].at) < 30.0) j++
                if (j == i) { out.add(m); i++; continue }
                // collapse i..j into a single maneuver from bearing-in to bearing-out of the whole span
                val a0 = man[i]; val aN = man[j]
                val v0 = a0.vertex; val vN = aN.vertex
                val bIn = bearingInto(lats, lons, v0); val bOut = bearingOutOf(lats, lons, vN)
                val ang = Geo.turnAngle(bIn, bOut); val aang = kotlin.math.abs(ang)
                val t = when {
                    aang >= 150 -> Turn.UTURN
                    aang >= 110 -> if (ang < 0) Turn.SHARP_LEFT else Turn.SHARP_RIGHT
                    aang >= 40 -> if (ang < 0) Turn.LEFT else Turn.RIGHT
                    aang >= 20 -> if (ang < 0) Turn.SLIGHT_LEFT else Turn.SLIGHT_RIGHT
                    else -> null
                }
                // Spans whose net angle is below 20° are dropped; the merged turn keeps the first
                // position and the last road name.
                if (t != null) out.add(Maneuver(t, a0.at, a0.vertex, aN.name, ang))
                i = j + 1
            }
            return out
        }

        /**
         * Requires at least two points; every maneuver carries the track name, and travel time is
         * 0.
         */
        fun fromTrack(lats: DoubleArray, lons: DoubleArray, name: String = "Track",
                      cues: List<Cue> = emptyList()): Route {
            require(lats.size >= 2)
            // Cue-driven: emit exactly the given steps, projected onto the nearest segment within 150 m.
            if (cues.isNotEmpty()) {
                val cum = DoubleArray(lats.size)
                for (i in 1 until lats.size) cum[i] = cum[i - 1] + Geo.fastDistance(lats[i - 1], lons[i - 1], lats[i], lons[i])
                val man = ArrayList<Maneuver>()
                man.add(Maneuver(Turn.DEPART, 0.0, 0, name, 0.0))
                val proj = DoubleArray(4)
                for (c in cues) {
                    // proj[0] is used as the fraction along the segment and proj[1] as the
                    // distance to it; the closest segment wins.
                    var best = Double.MAX_VALUE; var bi = -1; var bt = 0.0
                    for (i in 0 until lats.size - 1) {
                        Geo.projectOnSegment(c.lat, c.lon, lats[i], lons[i], lats[i + 1], lons[i + 1], proj)
                        if (proj[1] < best) { best = proj[1]; bi = i; bt = proj[0] }
                    }
                    // Cues farther than 150 m from every segment are dropped silently.
                    if (bi < 0 || best > 150.0) continue
                    // The cue is snapped to whichever segment endpoint is nearer by fraction.
                    val vertex = if (bt < 0.5) bi else bi + 1
                    val at = cum[bi] + bt * (cum[bi + 1] - cum[bi])
                    man.add(Maneuver(c.turn, at, vertex, name, 0.0, note = c.note, level = c.level))
                }
                // Sorting restores track order, since cues may arrive in any order; the sort is
                // stable, so DEPART stays ahead of cues at 0 m.
                man.sortBy { it.at }
                man.add(Maneuver(Turn.ARRIVE, cum[lats.size - 1], lats.size - 1, "", 0.0))
                return Route(lats, lons, man, 0.0, true)
            }
            // Otherwise derive turns from the simplified polyline
            val idx = Simplify.douglasPeucker(lats, lons, 6.0)
            val cum = DoubleArray(lats.size)
            for (i in 1 until lats.size) cum[i] = cum[i - 1] + Geo.fastDistance(lats[i - 1], lons[i - 1], lats[i], lons[i])
            val man = ArrayList<Maneuver>()
            man.add(Maneuver(Turn.DEPART, 0.0, 0, name, 0.0))
            // The far negative start lets the first detected turn always pass the spacing check.
            var lastAt = -1e9
            for (k in 1 until idx.size - 1) {
                val i = idx[k]; val p = idx[k - 1]; val n = idx[k + 1]
                val b1 = Geo.bearing(lats[p], lons[p], lats[i], lons[i])
                val b2 = Geo.bearing(lats[i], lons[i], lats[n], lons[n])
                val ang = Geo.turnAngle(b1, b2); val a = kotlin.math.abs(ang)
                val t = when {
                    a >= 150 -> Turn.UTURN
                    a >= 110 -> if (ang < 0) Turn.SHARP_LEFT else Turn.SHARP_RIGHT
                    // Unlike graph routes, tracks announce nothing below 45°.
                    a >= 45 -> if (ang < 0) Turn.LEFT else Turn.RIGHT
                    else -> null
                }
                // A turn within 25 m of the last emitted one is dropped, so the earlier turn wins.
                if (t != null && (cum[i] - lastAt) >= 25.0) {
                    man.add(Maneuver(t, cum[i], i, name, ang))
                    lastAt = cum[i]
                }
            }
            man.add(Maneuver(Turn.ARRIVE, cum[lats.size - 1], lats.size - 1, "", 0.0))
            return Route(lats, lons, man, 0.0, true)
        }
    }
}
