/*
 * Checks that SearchFile skips a malformed line, ranks "Main Street" over "Main Street Extension"
 * for "main st", and reads 450100000 as latitude 45.01.
 */
package fold.core

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class SearchFileTest {
    @Test
    fun ranksAnExactNameOverAPartialOne() {
        val f = File.createTempFile("search", ".tsv")
        f.writeText("s\tMain Street Extension\tTown\t450000000\t70000000\n" +
            "bad line\n" +
            "s\tMain Street\tTown\t450100000\t70100000\n")
        val hits = SearchFile.open(f).queryScored("main st", 10)
        assertEquals(listOf("Main Street", "Main Street Extension"), hits.map { it.second.name })
        assertEquals(45.01, hits[0].second.lat, 1e-9)
    }
}
