/*
 * Turns address text into a canonical form for matching: it lowercases, removes accents, turns
 * punctuation into single spaces and abbreviates the listed words.
 */
package fold.core

import java.text.Normalizer

/**
 * Canonical address-string normalization.
 */
object TextNorm {
    /** Suffix abbreviations, applied to whole tokens after lowercase + accent folding + punct strip. */
    private val abbrev: Map<String, String> = mapOf(
        "street" to "st", "avenue" to "ave", "road" to "rd", "drive" to "dr", "lane" to "ln",
        "boulevard" to "blvd", "court" to "ct", "circle" to "cir", "place" to "pl", "highway" to "hwy",
        "parkway" to "pkwy", "trail" to "trl", "terrace" to "ter",
        "north" to "n", "south" to "s", "east" to "e", "west" to "w",
        "northeast" to "ne", "northwest" to "nw", "southeast" to "se", "southwest" to "sw",
        // Accepted-spelling / common-name aliases (normalize to one canonical token).
        "saint" to "st", "mount" to "mt", "fort" to "ft",
        "route" to "rte", "county" to "co", "square" to "sq", "heights" to "hts",
    )
    private val strip = Regex("\\p{M}+")
    private val junk = Regex("[^a-z0-9 ]+")
    private val ws = Regex("\\s+")

    fun normalize(s: String): String {
        val lower = s.lowercase()
        // For example, "Saint-André Street." is lowercased, loses the accent mark after NFD, has
        // '-' and '.' turned into spaces, becomes "saint andre street" after collapsing and
        // trimming, and then maps to "st andre st".
        val folded = Normalizer.normalize(lower, Normalizer.Form.NFD).replace(strip, "") // accent-fold
            .replace('-', ' ').replace('.', ' ')
        val cleaned = folded.replace(junk, " ").replace(ws, " ").trim()
        // Input with no letters or digits ends up here as the empty string.
        if (cleaned.isEmpty()) return ""
        return cleaned.split(' ').joinToString(" ") { abbrev[it] ?: it }
    }
}
