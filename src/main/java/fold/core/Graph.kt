/*
 * Reads a routing graph straight from one byte buffer without copying it into objects. The
 * constructor checks the magic string and version, then lays the sections end to end to find each
 * one's offset. Every accessor after that is a fixed-offset read into its section. Nodes link to
 * their slots through CSR start offsets, edges hold fixed 24-byte records, and a spatial grid
 * lists edge ids per cell. Coordinates are stored as integers and divided by 1e7 when read.
 */
package fold.core

import java.io.File

/**
 * View over the graph arena. Coordinates are stored as degrees × 1e7 and decoded here.
 *
 *   header(64) | nodes lat/lon | CSR(start[n+1], adj) | edges(24B) | geom | nameOff | nameBytes
 *   | grid(start[rows*cols+1], entries) | osmIdSorted | osmIdToNode
 */
class Graph private constructor(private val buf: Bytes) {

    /**
     * Header fields are 32-bit values at fixed byte positions after the 8-byte magic and the
     * version at 8.
     */
    val nodeCount = buf.i32(12); val edgeCount = buf.i32(16)
    val geomPointCount = buf.i32(20); val nameCount = buf.i32(24)
    val minLat = buf.i32(28) / 1e7; val minLon = buf.i32(32) / 1e7
    val maxLat = buf.i32(36) / 1e7; val maxLon = buf.i32(40) / 1e7
    val gridCols = buf.i32(44); val gridRows = buf.i32(48)
    private val gridEntryCount = buf.i32(52); private val nameBytesLen = buf.i32(56)

    private val offNodes: Long; private val offAdjStart: Long; private val offAdj: Long
    private val offEdges: Long; private val offGeom: Long; private val offNameOff: Long
    private val offNameBytes: Long; private val offGridStart: Long; private val offGridEntries: Long
    private val offOsmIds: Long; private val offOsmNodes: Long

    /**
     * The checks run before any offset is used, so a foreign file or one with a different version
     * fails here with a message.
     */
    init {
        val magic = ByteArray(8); buf.get(0, magic)
        require(String(magic, Charsets.US_ASCII) == GraphFormat.MAGIC) { "not a Fold graph" }
        require(buf.i32(8) == GraphFormat.VERSION) { "unsupported graph version" }
        var o = GraphFormat.HEADER.toLong()
        offNodes = o; o += nodeCount * 8L
        offAdjStart = o; o += (nodeCount + 1L) * 4
        // Each edge takes two adjacency slots, one at each endpoint.
        offAdj = o; o += edgeCount * 2L * 4
        offEdges = o; o += edgeCount * GraphFormat.EDGE_REC.toLong()
        offGeom = o; o += geomPointCount * 8L
        offNameOff = o; o += (nameCount + 1L) * 4
        offNameBytes = o; o += nameBytesLen
        offGridStart = o; o += (gridCols.toLong() * gridRows + 1) * 4
        offGridEntries = o; o += gridEntryCount * 4L
        // Rounds up to a multiple of 8 so the 64-bit ids are aligned; 1003 becomes 1008.
        offOsmIds = (o + 7) / 8 * 8; o = offOsmIds + nodeCount * 8L   // packed 8-aligned
        offOsmNodes = o; o += nodeCount * 4L
        // A buffer shorter than the sum of all sections is rejected, so a truncated file fails
        // when opened.
        require(o <= buf.size) { "graph truncated" }
    }

    // ── OSM ids ─────────────────────────────────────────────────────────────
    /** Node index for an OSM id, or -1. */
    fun nodeByOsmId(id: Long): Int {
        // Binary search over the sorted ids; the matching slot in the parallel table gives the
        // node index.
        var lo = 0; var hi = nodeCount - 1
        while (lo <= hi) {
            val m = (lo + hi) ushr 1
            val v = buf.i64(offOsmIds + m * 8L)
            when { v < id -> lo = m + 1; v > id -> hi = m - 1; else -> return buf.i32(offOsmNodes + m * 4L) }
        }
        return -1
    }

    fun osmId(node: Int): Long = buf.i64(offOsmNodes + nodeCount * 4L + (if (nodeCount * 4L % 8 != 0L) 8 - nodeCount * 4L % 8 else 0L) + node * 8L)

    /** Degree (# incident edges). */
    fun degree(n: Int) = adjEnd(n) - adjStart(n)

    // ── Nodes ───────────────────────────────────────────────────────────────
    fun nodeLat(n: Int) = buf.i32(offNodes + n * 8L) / 1e7
    fun nodeLon(n: Int) = buf.i32(offNodes + n * 8L + 4) / 1e7

    // ── CSR adjacency ───────────────────────────────────────────────────────
    fun adjStart(n: Int) = buf.i32(offAdjStart + n * 4L)
    /**
     * Slot n+1 of the start table ends node n's range, which is why the table holds nodeCount+1
     * entries.
     */
    fun adjEnd(n: Int) = buf.i32(offAdjStart + (n + 1L) * 4)
    fun adj(slot: Int) = buf.i32(offAdj + slot * 4L)

    // ── Edges ───────────────────────────────────────────────────────────────
    fun edgeFrom(e: Int) = buf.i32(offEdges + e * 24L)
    fun edgeTo(e: Int) = buf.i32(offEdges + e * 24L + 4)
    /**
     * Masking treats the field as unsigned, so values above Int.MAX_VALUE do not turn negative; a
     * raw 12345 gives 123.45 m.
     */
    fun edgeLength(e: Int) = (buf.i32(offEdges + e * 24L + 8).toLong() and 0xffffffffL) / 100.0   // u32 in centimetres
    fun edgeFlags(e: Int) = buf.u16(offEdges + e * 24L + 12)
    fun edgeGeomCount(e: Int) = buf.u16(offEdges + e * 24L + 14)
    fun edgeNameIdx(e: Int) = buf.i32(offEdges + e * 24L + 16)
    fun edgeGeomStart(e: Int) = buf.i32(offEdges + e * 24L + 20)
    fun edgeClass(e: Int) = edgeFlags(e) and GraphFormat.CLASS_MASK
    fun edgeOther(e: Int, n: Int) = if (edgeFrom(e) == n) edgeTo(e) else edgeFrom(e)

    /** Geometry point k of edge e: 0 = from node, 1..count = interior, count+1 = to node. */
    fun edgePointCount(e: Int) = edgeGeomCount(e) + 2
    /**
     * Points 0 and count+1 come from the end nodes; interior point k is geometry entry start+k-1,
     * stored as 8 bytes with latitude first.
     */
    fun edgePointLat(e: Int, k: Int): Double {
        val count = edgeGeomCount(e)
        if (k == 0) return nodeLat(edgeFrom(e))
        if (k == count + 1) return nodeLat(edgeTo(e))
        return buf.i32(offGeom + (edgeGeomStart(e).toLong() + k - 1) * 8) / 1e7
    }
    fun edgePointLon(e: Int, k: Int): Double {
        val count = edgeGeomCount(e)
        if (k == 0) return nodeLon(edgeFrom(e))
        if (k == count + 1) return nodeLon(edgeTo(e))
        return buf.i32(offGeom + (edgeGeomStart(e).toLong() + k - 1) * 8 + 4) / 1e7
    }

    // ── Names ───────────────────────────────────────────────────────────────
    fun name(idx: Int): String {
        // Name idx covers bytes from offset idx up to offset idx+1, decoded as UTF-8.
        if (idx <= 0 || idx >= nameCount) return ""   // idx 0 = unnamed
        val s = buf.i32(offNameOff + idx * 4L); val e = buf.i32(offNameOff + (idx + 1) * 4L)
        val bytes = ByteArray(e - s); buf.get(offNameBytes + s, bytes)
        return String(bytes, Charsets.UTF_8)
    }
    fun edgeName(e: Int) = name(edgeNameIdx(e))

    // ── Spatial grid ────────────────────────────────────────────────────────
    fun cellCol(lon: Double) = Math.floor((lon - minLon) / GraphFormat.CELL_DEG).toInt()
    fun cellRow(lat: Double) = Math.floor((lat - minLat) / GraphFormat.CELL_DEG).toInt()
    /**
     * Cells are stored row by row, and the following cell's start marks where this cell's edge
     * list ends.
     */
    fun cellEdgesStart(col: Int, row: Int) = buf.i32(offGridStart + (row.toLong() * gridCols + col) * 4)
    fun cellEdgesEnd(col: Int, row: Int) = buf.i32(offGridStart + (row.toLong() * gridCols + col + 1) * 4)
    fun cellEdge(slot: Int) = buf.i32(offGridEntries + slot * 4L)

    /**
     * The bounds are inclusive on all four sides.
     */
    fun contains(lat: Double, lon: Double) = lat <= maxLat && lat >= minLat && lon <= maxLon && lon >= minLon

    companion object {
        /**
         * Both entry points validate the data in the constructor.
         */
        fun open(file: File) = Graph(Bytes.map(file))
        fun fromBytes(bytes: ByteArray) = Graph(Bytes.wrap(bytes))
    }
}
