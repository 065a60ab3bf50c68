package fold.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.RandomAccessFile

class RoutingTest {
    /** West pack: a fast road A–J and a slow one A–B–J. East pack: J–E. J is OSM node 100 in both. */
    private fun twoPacks(eastFlags: Int = GraphFormat.CAR or GraphFormat.BIKE): MultiRouter {
        val west = TestGraph()
        val a = west.node(45.0, 7.0, 1); val b = west.node(45.01, 7.01, 2); val j = west.node(45.0, 7.02, 100)
        west.edge(a, j, 0, "Fast Road")
        west.edge(a, b, 12, "Slow Lane"); west.edge(b, j, 12, "Slow Lane")
        val east = TestGraph()
        val j2 = east.node(45.0, 7.02, 100); val e = east.node(45.0, 7.04, 7)
        east.edge(j2, e, 0, "East Road", eastFlags)
        return MultiRouter(listOf(Router(west.graph()), Router(east.graph())))
    }

    @Test
    fun findsTheCheaperRouteAcrossTwoPacksJoinedAtASharedNode() {
        val mr = twoPacks()
        val r = mr.route(doubleArrayOf(45.0, 45.0), doubleArrayOf(7.001, 7.039), Profile.FAST)!!
        assertEquals(setOf(0, 1), r.segPack.toSet())
        // The fast road, not the detour through B at 45.01.
        assertTrue(r.lats.all { it < 45.001 })
        assertEquals(Geo.fastDistance(45.0, 7.001, 45.0, 7.039), r.lengthMeters, 5.0)
        val route = Route.fromGraphRoute(r, mr, Profile.FAST)
        assertEquals(Turn.ARRIVE, route.maneuvers.last().turn)
        // A new MultiRouter over the same routers (as PackStore builds after an import) finds it again.
        val again = MultiRouter(mr.routers).route(doubleArrayOf(45.0, 45.0), doubleArrayOf(7.001, 7.039), Profile.FAST)!!
        assertEquals(r.lengthMeters, again.lengthMeters, 1e-9)
    }

    @Test
    fun findsNoRouteWhereTheProfileMayNotPass() {
        // The east road is for cars only: a bike cannot cross into the east pack.
        val mr = twoPacks(eastFlags = GraphFormat.CAR)
        assertNull(mr.route(doubleArrayOf(45.0, 45.0), doubleArrayOf(7.001, 7.039), Profile.RIDE))
        assertNotNull(mr.route(doubleArrayOf(45.0, 45.0), doubleArrayOf(7.001, 7.039), Profile.FAST))
    }

    @Test
    fun graphReadsBackWhatGraphWriterWrote() {
        val t = TestGraph()
        val a = t.node(45.0, 7.0, 11); val b = t.node(45.0, 7.01, 22)
        t.edge(a, b, 4, "Main St")
        val g = t.graph()
        assertEquals(2, g.nodeCount); assertEquals(1, g.edgeCount)
        assertEquals(b, g.nodeByOsmId(22)); assertEquals(22L, g.osmId(b))
        assertEquals("Main St", g.edgeName(0))
        assertEquals(7.01, g.nodeLon(b), 1e-7)
        assertEquals(Geo.fastDistance(45.0, 7.0, 45.0, 7.01), g.edgeLength(0), 0.01)
    }

    @Test
    fun readsValuesAcrossTheGigabyteChunksOfAMappedFile() {
        val f = File.createTempFile("graph", ".bin")
        try {
            RandomAccessFile(f, "rw").use { it.setLength(Bytes.CHUNK + 16); it.seek(Bytes.CHUNK - 3); it.write(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)) }
            val b = Bytes.map(f)
            assertEquals(0x0403, b.u16(Bytes.CHUNK - 1))
            assertEquals(0x04030201, b.i32(Bytes.CHUNK - 3))
            assertEquals(0x0807060504030201L, b.i64(Bytes.CHUNK - 3))
        } finally { f.delete() }
    }
}
