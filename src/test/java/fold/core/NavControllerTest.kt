/*
 * Drives NavController along a five-point equator line with a danger about 1.1 km in. A NavSink
 * that only keeps lists records what it says and which tones it plays. One test jumps past the
 * danger between two fixes and expects a "Passed." warning with the danger tone on the next tick.
 * The other checks demand, the fix rate it asks for while battery saving.
 */
package fold.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavControllerTest {
    private class Heard : NavSink {
        val said = ArrayList<String>(); val tones = ArrayList<ToneKind>()
        override fun prepare(phrase: String) {}
        override fun say(phrase: String) { said += phrase }
        override fun tone(kind: ToneKind, level: Int, progress: Double) { tones += kind }
    }

    // 0.01° of longitude on the equator is about 1.1 km; a danger at the first kilometre.
    private val lons = doubleArrayOf(0.0, 0.01, 0.02, 0.03, 0.04)
    private fun route() = Route.fromTrack(DoubleArray(5), lons, "Line", listOf(Cue(0.0, 0.01, Turn.DANGER, "ice", 3)))
    private fun fix(lon: Double, t: Long) = Fix(0.0, lon, 10.0, 90.0, t, 5.0)

    @Test
    fun reportsAHazardPassedWithoutItsWarning() {
        val heard = Heard()
        val c = NavController(route(), true, "End", "", heard).apply { sound = true; speechReady = true }
        c.update(fix(0.0005, 1000))
        c.update(fix(0.0125, 2000))                 // the next fix is already past the danger
        c.tick(2000)
        assertEquals("Passed. Danger. ice", heard.said.first())
        assertEquals(ToneKind.DANGER, heard.tones.first())
    }

    @Test
    fun slowsTheFixesOnlyWhileRidingQuietly() {
        val c = NavController(route(), true, "End", "", Heard()).apply { batterySaver = true; worstSpeed = 30.0 }
        c.update(fix(0.0, 1000))
        val quiet = c.demand(1000)
        assertFalse(quiet.awake)
        // About 1.1 km to the danger at 30 m/s: 1113 / 30 / 6 s.
        assertEquals(6183.0, quiet.fixIntervalMs.toDouble(), 50.0)
        c.update(fix(0.0085, 2000))                 // under 300 m from the danger
        // Within 300 m of the danger it is awake even with battery saving on.
        assertTrue(c.demand(2000).awake)
        c.batterySaver = false
        // With battery saving off, it asks for a fix every second.
        assertEquals(1000L, c.demand(2000).fixIntervalMs)
    }
}
