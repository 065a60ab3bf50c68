package fold.core

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Builds a graph pack to a stream.
 *
 * Edges are collected as (from, to, lengthCm, flags, nameId, geometry) tuples;
 * write() computes the CSR adjacency, the grid index, and the serialized layout.
 */
class GraphWriter {

    val nodeLat = IntList()
    val nodeLon = IntList()
    val nodeOsm = LongList()

    val edgeFrom = IntList()
    val edgeTo = IntList()
    val edgeLenCm = IntList()
    val edgeFlags = IntList()
    val edgeName = IntList()
    val edgeGeomStart = IntList()
    val edgeGeomCount = IntList()

    val geomLat = IntList()
    val geomLon = IntList()

    val names = arrayListOf("")
    private val nameIndex = hashMapOf("" to 0)

    fun addNode(latE7: Int, lonE7: Int, osmId: Long = 0): Int {
        nodeLat.add(latE7); nodeLon.add(lonE7); nodeOsm.add(osmId)
        return nodeLat.size - 1
    }

    fun nameId(name: String): Int {
        // Index 0 is always the empty name; a repeated name returns its first index, and a new one
        // takes the next index in the list.
        return nameIndex.getOrPut(name) { names.size.also { names.add(name) } }
    }

    /** Geometry excludes the endpoint nodes; it is the interior shape between them. */
    fun addEdge(
        from: Int, to: Int, lengthCm: Int, flags: Int, nameIdx: Int,
        geomLatE7: IntArray, geomLonE7: IntArray, geomN: Int
    ): Int {
        edgeFrom.add(from); edgeTo.add(to); edgeLenCm.add(lengthCm)
        edgeFlags.add(flags); edgeName.add(nameIdx)
        // Records the offset into the shared geometry arrays before appending, so this edge's
        // points are geomStart until geomStart + geomN.
        edgeGeomStart.add(geomLat.size); edgeGeomCount.add(geomN)
        for (i in 0 until geomN) {
            geomLat.add(geomLatE7[i]); geomLon.add(geomLonE7[i])
        }
        return edgeFrom.size - 1
    }

    @Throws(IOException::class)
    fun write(out: OutputStream) {
        val n = nodeLat.size
        val e = edgeFrom.size
        require(n > 0 && e > 0) { "empty graph" }

        // bbox over nodes and geometry, padded ~110m so edges on the rim index inside
        var minLat = Int.MAX_VALUE; var minLon = Int.MAX_VALUE
        var maxLat = Int.MIN_VALUE; var maxLon = Int.MIN_VALUE
        fun bb(la: Int, lo: Int) {
            if (la < minLat) minLat = la; if (la > maxLat) maxLat = la
            if (lo < minLon) minLon = lo; if (lo > maxLon) maxLon = lo
        }
        for (i in 0 until n) bb(nodeLat[i], nodeLon[i])
        for (i in 0 until geomLat.size) bb(geomLat[i], geomLon[i])
        // In 1e-7 degrees, 10_000 is 0.001 degrees.
        val pad = 10_000
        minLat -= pad; minLon -= pad; maxLat += pad; maxLon += pad

        val cell = 200_000 // ~2.2km
        // The +1 covers the partial last cell: a span of 450_000 gives 3 columns.
        val gridCols = (maxLon - minLon) / cell + 1
        val gridRows = (maxLat - minLat) / cell + 1

        // CSR adjacency from undirected expansion (each edge appears at both ends)
        val csrOffsets = IntArray(n + 1)
        // Counts go into the next slot so that the prefix sum below yields each node's start
        // offset. A self-loop is counted twice at the same node.
        for (i in 0 until e) { csrOffsets[edgeFrom[i] + 1]++; csrOffsets[edgeTo[i] + 1]++ }
        for (i in 0 until n) csrOffsets[i + 1] += csrOffsets[i]
        val csrEdges = IntArray(e * 2)
        // This is a working copy, so csrOffsets keeps the start offsets for writing.
        val csrPos = csrOffsets.copyOf()
        for (i in 0 until e) {
            // The low bit marks direction: edge 5 is stored as 10 at its from node and 11 at its
            // to node.
            csrEdges[csrPos[edgeFrom[i]]++] = i shl 1
            csrEdges[csrPos[edgeTo[i]]++] = (i shl 1) or 1
        }

        // Grid: walk each edge between its endpoints and bucket by cell hit. For an
        // edge spanning just a few cells, rasterize the bbox; for long edges
        // spanning many cells, walk the polyline and dedup consecutive cells, so a
        // diagonal crossing a large region is never smeared bbox-rectangle wide.
        // Point k of edge i: 0 is the from node, geomN + 1 the to node, the rest geometry.
        fun vertexAt(i: Int, k: Int) = if (k == 0) edgeFrom[i] else if (k == edgeGeomCount[i] + 1) edgeTo[i] else -1
        fun latAt(i: Int, k: Int): Int {
            // Point k maps to geometry point k - 1 because k = 0 is the from node.
            val v = vertexAt(i, k); return if (v >= 0) nodeLat[v] else geomLat[edgeGeomStart[i] + k - 1]
        }
        fun lonAt(i: Int, k: Int): Int {
            val v = vertexAt(i, k); return if (v >= 0) nodeLon[v] else geomLon[edgeGeomStart[i] + k - 1]
        }
        fun forEachCell(i: Int, fn: (Int) -> Unit) {
            var minC = Int.MAX_VALUE; var maxC = Int.MIN_VALUE
            var minR = Int.MAX_VALUE; var maxR = Int.MIN_VALUE
            for (k in 0..(edgeGeomCount[i] + 1)) {
                val c = (lonAt(i, k) - minLon) / cell
                val r = (latAt(i, k) - minLat) / cell
                if (c < minC) minC = c; if (c > maxC) maxC = c
                if (r < minR) minR = r; if (r > maxR) maxR = r
            }
            // Widened to Long so the product cannot overflow. Edges whose cell box is at most 256
            // cells list every cell in that box.
            if ((maxC - minC + 1).toLong() * (maxR - minR + 1) <= 256) {
                for (r in minR..maxR) {
                    val base = r * gridCols
                    for (c in minC..maxC) fn(base + c)
                }
                return
            }
            // Cells holding a point and the cells stepped through between two points are emitted;
            // consecutive repeats collapse into one entry.
            var last = -1
            fun addc(c: Int, r: Int) {
                val key = r * gridCols + c
                if (key != last) { last = key; fn(key) }
            }
            for (k in 0..(edgeGeomCount[i] + 1)) {
                if (k > 0) {
                    // Samples every half cell along the segment from the previous point.
                    val x0 = lonAt(i, k - 1).toLong(); val y0 = latAt(i, k - 1).toLong()
                    val dx = lonAt(i, k) - x0; val dy = latAt(i, k) - y0
                    val steps = (maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) * 2 / cell).toInt()
                    for (j in 1..steps) addc(((x0 + dx * j / (steps + 1)) - minLon).toInt() / cell, ((y0 + dy * j / (steps + 1)) - minLat).toInt() / cell)
                }
                addc((lonAt(i, k) - minLon) / cell, (latAt(i, k) - minLat) / cell)
            }
        }
        val cellCount = gridCols.toLong() * gridRows
        require(cellCount < 1073741823L) { "region too large for grid" }
        val cells = cellCount.toInt()
        // first pass counts the entries per cell, second pass fills them in
        val cellSizes = IntArray(cells + 1)
        // The fill pass must visit exactly the same cells as this count pass, or gridPos overruns
        // its slots.
        for (i in 0 until e) forEachCell(i) { cellSizes[it]++ }
        var total = 0L
        for (c in 0 until cells) total += cellSizes[c]
        // u32 cell offsets; fail at build time rather than write a corrupt pack
        require(total < Int.MAX_VALUE) { "grid too large (${total} entries); split the region" }
        val gridOffsets = IntArray(cells + 1)
        for (c in 0 until cells) gridOffsets[c + 1] = gridOffsets[c] + cellSizes[c]
        val gridPos = gridOffsets.copyOf()
        val gridEdges = IntArray(gridOffsets[cells])
        for (i in 0 until e) forEachCell(i) { gridEdges[gridPos[it]++] = i }

        // name table
        val nameBytes = names.map { it.toByteArray(Charsets.UTF_8) }
        val nameDataLen = nameBytes.sumOf { it.size }
        // Rounds up to a multiple of 4: 10 bytes of name data are stored as 12.
        val nameBlobLen = nameDataLen + ((4 - nameDataLen % 4) % 4)

        // Reuses a caller's buffered stream, otherwise adds a 1 MiB buffer. The stream is flushed,
        // not closed.
        val w = DataOutputStream(if (out is BufferedOutputStream) out else out.buffered(1 shl 20))
        // The header is 8 magic bytes plus 14 i32 values, 64 bytes in all.
        w.writeBytes(GraphFormat.MAGIC)
        w.i32(GraphFormat.VERSION)
        w.i32(n); w.i32(e); w.i32(geomLat.size); w.i32(names.size)
        w.i32(minLat); w.i32(minLon); w.i32(maxLat); w.i32(maxLon)
        w.i32(gridCols); w.i32(gridRows); w.i32(gridEdges.size); w.i32(nameBlobLen); w.i32(0)
        for (i in 0 until n) { w.i32(nodeLat[i]); w.i32(nodeLon[i]) }
        csrOffsets.forEach { w.i32(it) }
        csrEdges.forEach { w.i32(it) }
        for (i in 0 until e) {
            w.i32(edgeFrom[i]); w.i32(edgeTo[i]); w.i32(edgeLenCm[i])
            // The 16-bit fields keep only the low bits. Each edge record is 24 bytes.
            w.u16(edgeFlags[i]); w.u16(edgeGeomCount[i])
            w.i32(edgeName[i]); w.i32(edgeGeomStart[i])
        }
        for (i in 0 until geomLat.size) { w.i32(geomLat[i]); w.i32(geomLon[i]) }
        var acc = 0
        // names.size + 1 cumulative end offsets; name j spans offsets[j] to offsets[j + 1].
        w.i32(0)
        for (b in nameBytes) { acc += b.size; w.i32(acc) }
        for (b in nameBytes) w.write(b)
        repeat((4 - nameDataLen % 4) % 4) { w.write(0) }
        gridOffsets.forEach { w.i32(it) }
        gridEdges.forEach { w.i32(it) }

        // Trailer: pad to 8 bytes, then the osm id index (sorted osm ids followed by
        // their node indices) and the per-node osm ids.
        val nodePadBytes = ((n * 8L + 64L + (n + 1) * 4L + e * 2L * 4L + e * 24L + (geomLat.size.toLong() shl 3)
            + (names.size + 1) * 4L + nameBlobLen + (cellCount + 1) * 4 + gridEdges.size * 4L) % 8).toInt()
        // The outer % 8 makes an already aligned stream get no padding.
        repeat(((8 - nodePadBytes) % 8)) { w.write(0) }

        // the node index is packed into the low 25 bits of each sort key
        require(n < (1 shl 25)) { "too many nodes for one pack ($n); split the region" }

        // osm_id array, 8-byte aligned once the variable sections land
        val order = Array(n) { (nodeOsm[it] shl 25) or it.toLong() }.sorted()
        for (v in order) w.i64(v ushr 25)
        for (v in order) w.i32((v and ((1L shl 25) - 1)).toInt())
        // The n i32 indices take 4n bytes, so an odd n needs 4 bytes of padding.
        val osmPad = (if (order.size * 4 % 8 == 0) 0 else (8 - order.size * 4 % 8))
        repeat(osmPad) { w.write(0) }
        for (i in 0 until n) w.i64(nodeOsm[i])
        w.flush()
    }

    /**
     * DataOutputStream writes big-endian; reversing the bytes makes the output little-endian.
     */
    private fun DataOutputStream.i32(v: Int) = writeInt(java.lang.Integer.reverseBytes(v))
    private fun DataOutputStream.i64(v: Long) = writeLong(java.lang.Long.reverseBytes(v))
    private fun DataOutputStream.u16(v: Int) = writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
}
