/*
 * Turns a JSON object string into a Rally annotation for a route vertex, or null when the text
 * cannot be read as an object. The companion's num and parseInt coerce and clamp numeric fields.
 * Fixed sets whitelist the string fields, and Chart helpers round values and trim text. Each field
 * is checked on its own, so one bad field is dropped or defaulted without rejecting the rest.
 */
package fold.core

import kotlin.math.max
import kotlin.math.min

/**
 * Rally annotations attached to a route vertex. [parse] validates and clamps every field
 * read from JSON, dropping or defaulting anything out of range.
 */
class Rally(
    val at: Double? = null,
    val exit: Int? = null,
    val branches: List<ChartBranch>? = null,
    val path: String? = null,
    val caution: Int? = null,
    val info: String? = null,
    val symbols: List<ChartSymbol> = emptyList(),
    val speed: Int = 0,
    val sectionName: String? = null, // non-null = starts a section
    val sectionKind: String = "transit", // "transit" | "stage"
    val reset: Boolean = false,
    val cap: Int? = null,
    val capShow: Boolean? = null,
    val zone: String = "", // "" | "DZ" | "FZ"
    val wpType: String = "", // "" | V E M N S C P
    val wpN: Int = 0,
    val edited: Boolean = false,
) {
    /**
     * Any non-null name counts, including the empty string that parse produces when a section
     * object has no name.
     */
    val startsSection: Boolean get() = sectionName != null

    companion object {
        private val PATHS = setOf("road", "track", "offtrack")
        private val KINDS = setOf("road", "track", "faint")
        private val SLOTS = setOf("lb", "rb", "la", "ra")
        private val WP = setOf("V", "E", "M", "N", "S", "C", "P")

        /**
         * Accepts a Double or a non-blank numeric string, rejects NaN and infinities, then clamps
         * into the range; for example, "500" with hi 300 yields 300.0.
         */
        private fun num(v: Any?, lo: Double, hi: Double): Double? {
            val n = when (v) {
                is Double -> v
                is String -> v.trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull()
                else -> null
            } ?: return null
            if (!n.isFinite()) return null
            return min(hi, max(lo, n))
        }

        /**
         * Clamping happens before rounding, so caution "7" becomes 3.
         */
        private fun parseInt(v: Any?, lo: Double, hi: Double): Int? =
            num(v, lo, hi)?.let { Chart.jsRound(it).toInt() }

        fun parse(json: String?): Rally? {
            // Null input, a parse exception, or a top level that is not an object all give null.
            val o = (runCatching { json?.let { MiniJson.parse(it) } }.getOrNull() as? Map<*, *>)
                ?: return null

            // Only the first 8 entries are considered, and invalid ones are then removed, so bad
            // entries shrink the result rather than letting later ones in.
            val branches = (o["branches"] as? List<*>)?.take(8)?.mapNotNull { b ->
                val bm = b as? Map<*, *> ?: return@mapNotNull null
                val deg = parseInt(bm["deg"], -180.0, 180.0) ?: return@mapNotNull null
                ChartBranch(deg, (bm["kind"] as? String)?.takeIf { it in KINDS } ?: "track")
            }
            val symbols = (o["symbols"] as? List<*>)?.take(6)?.mapNotNull { s ->
                val sm = s as? Map<*, *> ?: return@mapNotNull null
                val id = sm["id"] as? String ?: return@mapNotNull null
                if (!Regex("^[a-z0-9_]{1,32}$").matches(id)) return@mapNotNull null
                ChartSymbol(id, (sm["slot"] as? String)?.takeIf { it in SLOTS } ?: "ra")
            } ?: emptyList()
            val hasSection = o["section"] as? Map<*, *>
            // The whole wp is dropped when its type is not a known one.
            val wp = (o["wp"] as? Map<*, *>)
                ?.takeIf { (it["type"] as? String) in WP }

            // A caution of 0 is stored as null, the same as an absent caution.
            val caution = parseInt(o["caution"], 0.0, 3.0)?.takeIf { it > 0 }
            return Rally(
                at = num(o["at"], 0.0, 1e8)?.let { Chart.jsRound(it * 10) / 10.0 },
                exit = parseInt(o["exit"], -180.0, 180.0),
                branches = if (o["branches"] is List<*>) branches else null,
                path = (o["path"] as? String)?.takeIf { it in PATHS },
                caution = caution,
                info = (o["info"] as? String)?.let { Chart.cleanText(it, 120) }?.takeIf { it.isNotEmpty() },
                symbols = symbols,
                speed = parseInt(o["speed"], 1.0, 300.0) ?: 0,
                sectionName = if (hasSection != null) Chart.cleanText(hasSection["name"] as? String ?: "", 40) else null,
                sectionKind = if (hasSection?.get("kind") == "stage") "stage" else "transit",
                reset = o["reset"] == true,
                cap = parseInt(o["cap"], 0.0, 359.0),
                capShow = o["capShow"] as? Boolean,
                zone = (o["zone"] as? String)?.takeIf { it == "DZ" || it == "FZ" } ?: "",
                wpType = wp?.get("type") as? String ?: "",
                wpN = wp?.let { parseInt(it["n"], 1.0, 999.0) } ?: 0,
                edited = o["edited"] == true,
            )
        }
    }
}
