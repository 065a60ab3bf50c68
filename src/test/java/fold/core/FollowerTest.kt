/*
 * Checks Follower on a four-point line along the equator with one danger cue. Fix age and accuracy
 * set the fix state, and drainMissed reports a hazard that was jumped over before any view, once.
 * resumeAt places the rider by distance along the line. Each test feeds fixes through update, then
 * reads view or drainMissed at a given millisecond clock.
 */
package fold.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FollowerTest {
    // A straight line east along the equator, 0.01° (about 1.1 km) apart, with a danger at the
    // second point.
    private val lats = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
    private val lons = doubleArrayOf(0.0, 0.01, 0.02, 0.03)
    private fun route() = Route.fromTrack(lats, lons, "Line", listOf(Cue(0.0, 0.01, Turn.DANGER, "ice", 3)))
    private fun fix(lon: Double, t: Long, acc: Double = 5.0) = Fix(0.0, lon, 10.0, 90.0, t, acc)

    @Test
    fun readsTheFixStateFromItsAgeAndAccuracy() {
        val f = Follower(route())
        assertEquals(FixState.NONE, f.view(0).fixState)
        f.update(fix(0.001, 1000))
        assertEquals(FixState.VALID, f.view(1500).fixState)
        // One millisecond past STALE_MS after the fix at 1000, the fix reads as stale.
        assertEquals(FixState.STALE, f.view(1000 + Follower.STALE_MS + 1).fixState)
        f.update(fix(0.002, 2000, acc = 80.0))
        // A fix only 500 ms old but with 80 m accuracy reads as degraded.
        assertEquals(FixState.DEGRADED, f.view(2500).fixState)
    }

    @Test
    fun drainMissedReturnsAHazardSkippedOver() {
        val f = Follower(route())
        f.update(fix(0.001, 1000))
        val v = f.view(1000)
        assertEquals(Turn.DANGER, v.next!!.turn)
        assertEquals(Turn.DANGER, v.hazard!!.turn)
        assertEquals("Danger. ice", v.phrase())
        // Shown once, then passed: nothing missed.
        f.update(fix(0.015, 2000))
        assertTrue(f.drainMissed().isEmpty())

        // A rider who jumps past it before any view was taken has missed it.
        val g = Follower(route())
        g.update(fix(0.015, 1000))
        assertEquals(listOf(Turn.DANGER), g.drainMissed().map { it.turn })
        assertTrue(g.drainMissed().isEmpty())
    }

    @Test
    fun resumesAtACheckpointAndCountsTimeStopped() {
        val f = Follower(route())
        f.resumeAt(2000.0)
        val v = f.view(0)
        assertEquals(2000.0, v.along, 1e-6)
        // 2000 m is past the danger about 1.1 km in, so the arrival comes next and resuming
        // reports nothing missed.
        assertEquals(Turn.ARRIVE, v.next!!.turn)
        assertTrue(f.drainMissed().isEmpty())
        f.update(Fix(0.0, 0.018, 0.0, -1.0, 5000, 5.0))
        f.update(Fix(0.0, 0.018, 0.0, -1.0, 9000, 5.0))
        // Two fixes at the same place, at 5000 and 9000 ms, give 4000 ms stopped.
        assertEquals(4000L, f.view(9000).stoppedMs)
    }
}
