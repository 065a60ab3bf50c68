/*
 * Holds a router's output: polyline, per-vertex edge, pack and node indices, plus totals.
 */
package fold.core

class RouteResult(
    val lats: DoubleArray,
    val lons: DoubleArray,
    val segEdge: IntArray,
    val segPack: IntArray,
    val lengthMeters: Double,
    val timeSeconds: Double,
    val vertexNode: IntArray,
)
