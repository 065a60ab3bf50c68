/*
 * Finds the nearest usable road point for a coordinate and supplies per-node arrays and edge tests
 * for path searches. snap walks square rings of grid cells outward from the query's cell. It
 * checks each listed edge the profile can use and keeps the closest result from snapToEdge.
 * snapToEdge writes into the one shared proj buffer, so each call overwrites it. The search arrays
 * stay unset until ensureState sizes them to the node count, and releaseState empties them until
 * ensureState runs again.
 */
package fold.core

/** Snaps query points onto graph edges and holds reusable per-node search buffers. */
class Router(private val g: Graph) {
    /**
     * Per-node arrays indexed by node id; they are lateinit, so reading them before ensureState
     * throws.
     */
    internal lateinit var stamp: IntArray
    internal lateinit var gCost: DoubleArray
    internal lateinit var parent: IntArray
    internal lateinit var closed: IntArray
    internal var allocated = false
    private val proj = DoubleArray(4)

    fun graph(): Graph = g

    /** Snap a (lat,lon) to the nearest admissible edge within [maxMeters], or null. */
    fun snap(pack: Int, lat: Double, lon: Double, profile: Profile, maxMeters: Double = 1500.0,
             roadsOnly: Boolean = false): Snap? {
        if (!g.contains(lat, lon)) return null
        val ccol = g.cellCol(lon); val crow = g.cellRow(lat)
        // With the default 1500 m, ring is 0 + 1 = 1, so at most the 3 by 3 block of cells around
        // the query cell is searched.
        val ring = (maxMeters / 2220.0).toInt() + 1
        var best: Snap? = null
        var bestD = maxMeters
        for (r in 0..ring) {
            for (row in (crow - r)..(crow + r)) {
                if (row < 0 || row >= g.gridRows) continue
                for (col in (ccol - r)..(ccol + r)) {
                    if (col < 0 || col >= g.gridCols) continue
                    // For r > 0 only the border cells of ring r are visited, since earlier rings
                    // already covered the inner cells.
                    if (r > 0 && row != crow - r && row != crow + r && col != ccol - r && col != ccol + r) continue
                    var ei = g.cellEdgesStart(col, row); val end = g.cellEdgesEnd(col, row)
                    while (ei < end) {
                        val e = g.cellEdge(ei)
                        // An edge counts only if the profile's speed on it is positive; with
                        // roadsOnly, its class must also be below 16.
                        if (Speeds.speed(profile, g.edgeFlags(e)) > 0.0 &&
                            (!roadsOnly || (g.edgeFlags(e) and GraphFormat.CLASS_MASK) < 16)) snapToEdge(pack, e, lat, lon)?.let {
                            if (it.distance < bestD) { bestD = it.distance; best = it }
                        }
                        ei++
                    }
                }
            }
            // Once a candidate is found, further rings can only be farther; stop when guaranteed worse.
            if (best != null && bestD < (r) * 2220.0) break
        }
        return best
    }

    private fun snapToEdge(pack: Int, e: Int, lat: Double, lon: Double): Snap? {
        val n = g.edgePointCount(e)
        var bestD = Double.MAX_VALUE; var bestI = -1; var bestT = 0.0
        var bPlat = 0.0; var bPlon = 0.0
        var plat = g.edgePointLat(e, 0); var plon = g.edgePointLon(e, 0)
        for (i in 1 until n) {
            val qlat = g.edgePointLat(e, i); val qlon = g.edgePointLon(e, i)
            Geo.projectOnSegment(lat, lon, plat, plon, qlat, qlon, proj)
            if (proj[1] < bestD) { bestD = proj[1]; bestT = proj[0]; bestI = i; bPlat = proj[2]; bPlon = proj[3] }
            plat = qlat; plon = qlon
        }
        if (bestI < 0) return null
        // along-distance to the snap point
        var along = 0.0
        // Sums whole segment lengths up to the chosen segment, then adds bestT of that segment.
        // For example, segments of 100 and 50 m with the hit 0.4 into the second give along 120, t
        // 120/150 = 0.8 and alongTo 30.
        var a = g.edgePointLat(e, 0); var b = g.edgePointLon(e, 0)
        for (i in 1 until n) {
            val c = g.edgePointLat(e, i); val d = g.edgePointLon(e, i)
            val len = Geo.fastDistance(a, b, c, d)
            if (i == bestI) { along += len * bestT; break }
            along += len; a = c; b = d
        }
        val total = g.edgeLength(e)
        val t = if (total > 0) (along / total).coerceIn(0.0, 1.0) else 0.0
        return Snap(pack, e, t, bPlat, bPlon, bestD, along, (total - along).coerceAtLeast(0.0))
    }

    internal fun ensureState() {
        if (allocated) return
        stamp = IntArray(g.nodeCount)
        gCost = DoubleArray(g.nodeCount)
        parent = IntArray(g.nodeCount)
        closed = IntArray(g.nodeCount)
        allocated = true
    }

    /**
     * Swaps in empty arrays instead of leaving the old ones, so the per-node memory is dropped
     * until ensureState allocates again.
     */
    internal fun releaseState() {
        if (!allocated) return
        allocated = false
        stamp = IntArray(0)
        gCost = DoubleArray(0)
        parent = IntArray(0)
        closed = IntArray(0)
    }

    /**
     * dir 0 follows the edge from its first node and dir 1 goes against it, which a ONEWAY edge
     * refuses.
     */
    internal fun canTraverse(e: Int, dir: Int, profile: Profile): Boolean {
        val f = g.edgeFlags(e)
        if (Speeds.speed(profile, f) <= 0.0) return false
        if (dir == 1 && (f and GraphFormat.ONEWAY) != 0) return false // forward-only edge traversed backwards
        return true
    }

    /**
     * Travel time is meters over speed, scaled by the profile weight; for example, 100 m at 10 m/s
     * with weight 1.4 costs 14. Expects an edge with positive speed for the profile.
     */
    internal fun edgeCost(e: Int, profile: Profile, meters: Double): Double {
        val f = g.edgeFlags(e)
        return meters / Speeds.speed(profile, f) * Speeds.weight(profile, f)
    }

    fun outgoingOptions(node: Int, incomingEdge: Int, profile: Profile): Int {
        var count = 0
        var i = g.adjStart(node); val end = g.adjEnd(node)
        while (i < end) {
            // The edge index sits above the entry's lowest bit; direction comes from whether this
            // node is the edge's from node.
            val packed = g.adj(i); val e = packed shr 1
            if (e != incomingEdge) {
                val forward = g.edgeFrom(e) == node
                if (canTraverse(e, if (forward) 0 else 1, profile)) count++
            }
            i++
        }
        return count
    }
}
