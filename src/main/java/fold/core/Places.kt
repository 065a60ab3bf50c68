/*
 * Reads tab-separated lines holding latitude, longitude, prominence, category, kind and an
 * optional name and extra text. Blank, short or non-numeric lines are skipped without error.
 */
package fold.core

/**
 * Parses tab-separated place lines into [Place]s. Places of category "town" are dropped
 * when [skipTowns] is set.
 */
object Places {
    fun parse(text: String, skipTowns: Boolean = true): List<Place> {
        val out = ArrayList<Place>()
        for (line in text.lineSequence()) {
            if (line.isEmpty()) continue
            val f = line.split('\t')
            if (f.size < 5) continue
            // Coordinates are integers scaled by 1e7, so 515000000 becomes 51.5.
            val latE = f[0].toLongOrNull() ?: continue
            val lonE = f[1].toLongOrNull() ?: continue
            val cat = f[3]
            if (skipTowns && cat == "town") continue
            // A missing or non-numeric prominence defaults to 1. An absent name or extra becomes
            // empty, and fields past the seventh are ignored.
            out.add(
                Place(
                    latE / 1e7, lonE / 1e7, f[2].toIntOrNull() ?: 1, cat, f[4],
                    if (5 < f.size) f[5] else "", if (6 < f.size) f[6] else "",
                )
            )
        }
        return out
    }
}
