package fold.core

/**
 * A* over every road pack at once. Packs join where they share an OSM node: standing on such a
 * node in one pack is standing on it in the others, at no cost. Costs are [Router.edgeCost], the
 * heuristic the straight-line distance at the profile's top speed and lowest weight.
 */
class MultiRouter(val routers: List<Router>) {

    fun graph(i: Int): Graph = routers[i].graph()

    /** The nearest admissible road position over all packs, or null outside them. */
    fun snap(lat: Double, lon: Double, profile: Profile): Snap? =
        routers.indices.mapNotNull { routers[it].snap(it, lat, lon, profile) }.minByOrNull { it.distance }

    /**
     * The cheapest route through [lats]/[lons] in order (at least two points), the legs joined, or
     * null when a point lies off every pack's roads or a leg has no route.
     */
    fun route(lats: DoubleArray, lons: DoubleArray, profile: Profile): RouteResult? {
        val snaps = lats.indices.map { snap(lats[it], lons[it], profile) ?: return null }
        val legs = (1 until snaps.size).map { leg(snaps[it - 1], snaps[it], profile) ?: return null }
        return join(legs)
    }

    // Search state: a node of pack p is the global id offset[p] + node.
    private val offset = IntArray(routers.size + 1).also { o ->
        for (i in routers.indices) o[i + 1] = o[i] + routers[i].graph().nodeCount
    }

    companion object {
        // The routers' buffers outlive any one MultiRouter, so the search stamps and the lock
        // that keeps two searches off the same buffers are shared by all of them.
        private val lock = Any()
        private var search = 0
    }

    private fun packOf(id: Int): Int {
        var p = 0
        while (id >= offset[p + 1]) p++
        return p
    }

    /** One leg between two snaps, the result's first vertex the start and its last the end. */
    private fun leg(from: Snap, to: Snap, profile: Profile): RouteResult? = synchronized(lock) { search(from, to, profile) }

    private fun search(from: Snap, to: Snap, profile: Profile): RouteResult? {
        routers.forEach { it.ensureState() }
        val s = ++search
        val heap = MinHeap()
        val tg = graph(to.pack)
        val toLat = to.lat; val toLon = to.lon
        val perMeter = Speeds.minWeight(profile) / Speeds.maxSpeed(profile)
        fun h(p: Int, n: Int) = Geo.fastDistance(graph(p).nodeLat(n), graph(p).nodeLon(n), toLat, toLon) * perMeter

        // Open a node at cost c, reached by parent code par (edge, -1 start, -(q + 2) from pack q).
        fun relax(p: Int, n: Int, c: Double, par: Int) {
            val r = routers[p]
            if (r.stamp[n] == s && (r.closed[n] == s || r.gCost[n] <= c)) return
            r.stamp[n] = s; r.gCost[n] = c; r.parent[n] = par
            heap.push(c + h(p, n), offset[p] + n)
        }

        // Both ends of the start edge, as far as the edge may be run from the snap point.
        val sr = routers[from.pack]; val sg = graph(from.pack); val se = from.edge
        if (sr.canTraverse(se, 1, profile)) relax(from.pack, sg.edgeFrom(se), sr.edgeCost(se, profile, from.alongFrom), -1)
        if (sr.canTraverse(se, 0, profile)) relax(from.pack, sg.edgeTo(se), sr.edgeCost(se, profile, from.alongTo), -1)

        // Best way found onto the target: the end node it comes from, or -1 along one edge.
        var best = Double.MAX_VALUE
        var bestEnd = -2
        val tr = routers[to.pack]; val te = to.edge
        if (from.pack == to.pack && se == te) {
            val d = to.alongFrom - from.alongFrom
            if (tr.canTraverse(te, if (d >= 0) 0 else 1, profile)) { best = tr.edgeCost(te, profile, Math.abs(d)); bestEnd = -1 }
        }
        val tailFrom = if (tr.canTraverse(te, 0, profile)) tr.edgeCost(te, profile, to.alongFrom) else Double.MAX_VALUE
        val tailTo = if (tr.canTraverse(te, 1, profile)) tr.edgeCost(te, profile, to.alongTo) else Double.MAX_VALUE

        while (!heap.isEmpty && heap.topKey() < best) {
            val id = heap.pop()
            val p = packOf(id); val n = id - offset[p]
            val r = routers[p]; val g = graph(p)
            if (r.closed[n] == s) continue
            r.closed[n] = s
            val c = r.gCost[n]
            if (p == to.pack) {
                val tail = when (n) { tg.edgeFrom(te) -> tailFrom; tg.edgeTo(te) -> tailTo; else -> Double.MAX_VALUE }
                if (tail < Double.MAX_VALUE && c + tail < best) { best = c + tail; bestEnd = n }
            }
            var i = g.adjStart(n); val end = g.adjEnd(n)
            while (i < end) {
                val e = g.adj(i) shr 1
                val forward = g.edgeFrom(e) == n
                if (r.canTraverse(e, if (forward) 0 else 1, profile))
                    relax(p, g.edgeOther(e, n), c + r.edgeCost(e, profile, g.edgeLength(e)), e)
                i++
            }
            // The same OSM node in the other packs.
            val osm = g.osmId(n)
            for (q in routers.indices) {
                if (q == p) continue
                val m = graph(q).nodeByOsmId(osm)
                if (m >= 0) relax(q, m, c, -(p + 2))
            }
        }
        if (bestEnd == -2) return null
        return build(from, to, bestEnd, profile)
    }

    private class Path {
        val lats = ArrayList<Double>(); val lons = ArrayList<Double>()
        val edge = ArrayList<Int>(); val pack = ArrayList<Int>(); val node = ArrayList<Int>()
        fun add(lat: Double, lon: Double, e: Int, p: Int, n: Int) { lats += lat; lons += lon; edge += e; pack += p; node += n }
    }

    /** Distance from the edge's first point to each of its points, as Router.snap measures it. */
    private fun alongs(g: Graph, e: Int): DoubleArray {
        val n = g.edgePointCount(e)
        val a = DoubleArray(n)
        for (k in 1 until n) a[k] = a[k - 1] + Geo.fastDistance(g.edgePointLat(e, k - 1), g.edgePointLon(e, k - 1), g.edgePointLat(e, k), g.edgePointLon(e, k))
        return a
    }

    private fun build(from: Snap, to: Snap, endNode: Int, profile: Profile): RouteResult {
        val path = Path()
        path.add(from.lat, from.lon, from.edge, from.pack, -1)
        if (endNode == -1) {
            // Along the one edge from the start to the end.
            val g = graph(from.pack); val a = alongs(g, from.edge)
            val ks = if (to.alongFrom >= from.alongFrom) a.indices.filter { a[it] > from.alongFrom && a[it] < to.alongFrom }
                     else a.indices.reversed().filter { a[it] < from.alongFrom && a[it] > to.alongFrom }
            for (k in ks) path.add(g.edgePointLat(from.edge, k), g.edgePointLon(from.edge, k), from.edge, from.pack, -1)
        } else {
            // Walk the parents back from the end node to the start edge.
            val steps = ArrayList<IntArray>()          // (pack, node, edge or -1 for a pack change)
            var p = to.pack; var n = endNode
            while (true) {
                val par = routers[p].parent[n]
                if (par == -1) { steps += intArrayOf(p, n, -1); break }
                if (par <= -2) {
                    val q = -par - 2
                    n = graph(q).nodeByOsmId(graph(p).osmId(n)); p = q
                    continue
                }
                steps += intArrayOf(p, n, par)
                n = graph(p).edgeOther(par, n)
            }
            steps.reverse()
            // From the snap point to the first node.
            val first = steps[0]
            val sg = graph(from.pack); val sa = alongs(sg, from.edge)
            val forward = sg.edgeTo(from.edge) == first[1]
            val ks = if (forward) sa.indices.filter { sa[it] > from.alongFrom } else sa.indices.reversed().filter { sa[it] < from.alongFrom }
            for ((j, k) in ks.withIndex())
                path.add(sg.edgePointLat(from.edge, k), sg.edgePointLon(from.edge, k), from.edge, from.pack, if (j == ks.size - 1) first[1] else -1)
            // Each edge, its points in the direction run.
            for (st in steps.drop(1)) {
                val g = graph(st[0]); val e = st[2]
                val cnt = g.edgePointCount(e)
                val ks2 = if (g.edgeTo(e) == st[1]) (1 until cnt) else (cnt - 2 downTo 0)
                for ((j, k) in ks2.withIndex())
                    path.add(g.edgePointLat(e, k), g.edgePointLon(e, k), e, st[0], if (j == cnt - 2) st[1] else -1)
            }
            // From the last node onto the target.
            val tg = graph(to.pack); val ta = alongs(tg, to.edge)
            val fromFirst = tg.edgeFrom(to.edge) == endNode
            val kt = if (fromFirst) ta.indices.filter { ta[it] > 0 && ta[it] < to.alongFrom }
                     else ta.indices.reversed().filter { it < ta.size - 1 && ta[it] > to.alongFrom }
            for (k in kt) path.add(tg.edgePointLat(to.edge, k), tg.edgePointLon(to.edge, k), to.edge, to.pack, -1)
        }
        path.add(to.lat, to.lon, to.edge, to.pack, -1)
        return result(path, profile)
    }

    private fun result(path: Path, profile: Profile): RouteResult {
        val n = path.lats.size
        var length = 0.0; var time = 0.0
        for (i in 1 until n) {
            val d = Geo.fastDistance(path.lats[i - 1], path.lons[i - 1], path.lats[i], path.lons[i])
            length += d
            time += d / Speeds.speed(profile, graph(path.pack[i]).edgeFlags(path.edge[i]))
        }
        return RouteResult(path.lats.toDoubleArray(), path.lons.toDoubleArray(), path.edge.toIntArray(),
            path.pack.toIntArray(), length, time, path.node.toIntArray())
    }

    /** Legs joined end to start, the shared point kept once. */
    private fun join(legs: List<RouteResult>): RouteResult {
        if (legs.size == 1) return legs[0]
        fun <T> cat(f: (RouteResult) -> List<T>) = legs.flatMapIndexed { i, r -> if (i == 0) f(r) else f(r).drop(1) }
        return RouteResult(
            cat { it.lats.toList() }.toDoubleArray(), cat { it.lons.toList() }.toDoubleArray(),
            cat { it.segEdge.toList() }.toIntArray(), cat { it.segPack.toList() }.toIntArray(),
            legs.sumOf { it.lengthMeters }, legs.sumOf { it.timeSeconds }, cat { it.vertexNode.toList() }.toIntArray())
    }
}
