/*
 * TestGraph stores node coordinates as whole 1e-7 degrees and edge lengths as rounded centimetres
 * from Geo.fastDistance. It then serializes the GraphWriter so Graph.fromBytes reads the graph
 * back.
 */
package fold.core

import java.io.ByteArrayOutputStream

/** Builds small road graphs for the tests: straight edges between nodes given in degrees. */
class TestGraph {
    val w = GraphWriter()

    fun node(lat: Double, lon: Double, osm: Long) = w.addNode(Math.round(lat * 1e7).toInt(), Math.round(lon * 1e7).toInt(), osm)

    /**
     * The edge kind is OR-ed into the access flags, which default to car and bike.
     */
    fun edge(a: Int, b: Int, kind: Int, name: String = "", flags: Int = GraphFormat.CAR or GraphFormat.BIKE) {
        val m = Geo.fastDistance(w.nodeLat[a] / 1e7, w.nodeLon[a] / 1e7, w.nodeLat[b] / 1e7, w.nodeLon[b] / 1e7)
        w.addEdge(a, b, Math.round(m * 100).toInt(), flags or kind, w.nameId(name), IntArray(0), IntArray(0), 0)
    }

    fun bytes(): ByteArray = ByteArrayOutputStream().also { w.write(it) }.toByteArray()
    fun graph(): Graph = Graph.fromBytes(bytes())
}
