/*
 * Checks the shared GPX round trip and the rally JSON filter. After writeShared then parse, the
 * track name, mode, chart JSON, route point names, and each cue's rally JSON and note must come
 * back, with &, < and > inside them intact. A cue without rally stays null.
 */
package fold.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class GpxTest {
    @Test
    fun writeSharedThenParseKeepsChartRallyAndRouteNames() {
        val cue = Cue(45.001, 7.001, Turn.LEFT, "at the <fork>").also { it.rally = """{"caution":2,"info":"a & b"}""" }
        val t = Gpx.Track("Col & back", doubleArrayOf(45.0, 45.002), doubleArrayOf(7.0, 7.002),
            doubleArrayOf(45.0, 45.002), doubleArrayOf(7.0, 7.002), "RIDE", listOf(cue, Cue(45.002, 7.002, Turn.NOTE, "view")),
            listOf("Start", "Top")).also { it.chart = """{"layout":"B"}""" }
        val back = Gpx.parse(Gpx.writeShared(t))!!
        assertEquals("Col & back", back.name)
        assertEquals("RIDE", back.mode)
        assertEquals("""{"layout":"B"}""", back.chart)
        assertEquals(listOf("Start", "Top"), back.rteNames)
        assertEquals("""{"caution":2,"info":"a & b"}""", back.cues[0].rally)
        assertEquals("at the <fork>", back.cues[0].note)
        assertNull(back.cues[1].rally)
        assertEquals(2, back.lats.size)
    }

    @Test
    fun cleanRallyKeepsOnlyJsonObjects() {
        // cleanRally gives null for blank text, a JSON array and unparsable text, and trims the
        // spaces around an object it keeps.
        assertNull(Cue.cleanRally("  "))
        assertNull(Cue.cleanRally("[1,2]"))
        assertNull(Cue.cleanRally("{broken"))
        assertThrows(MiniJson.Bad::class.java) { MiniJson.parse("\"\\u00zz\"") }
        assertEquals("{\"a\":1}", Cue.cleanRally(" {\"a\":1} "))
    }
}
