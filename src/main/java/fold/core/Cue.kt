package fold.core

/**
 * A pinned cue on the route, kept as a GPX waypoint whose <type> marks it.
 *
 * GPX form: <wpt lat lon><name>note text</name><type>cue:TURN</type></wpt>
 */
class Cue(
    val lat: Double, val lon: Double,
    val turn: Turn,
    val note: String,
    /** danger level 1..3, only meaningful for Turn.DANGER */
    val level: Int = 0,
) {
    /** The cue's rally annotation as JSON (see [Rally.parse]), or null. */
    var rally: String? = null

    companion object {
        /** JSON text kept only when it is an object; blank or anything else gives null. */
        fun cleanRally(json: String?): String? {
            val s = json?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return s.takeIf { runCatching { MiniJson.parse(it) is Map<*, *> }.getOrDefault(false) }
        }

        /** Parses a waypoint into a cue, if its <type> says so. */
        fun fromWaypoint(lat: Double, lon: Double, type: String?, name: String, desc: String): Cue? {
            // Matching is case-insensitive, and a missing type yields no cue.
            val t = type?.trim()?.lowercase() ?: ""
            // The description wins over the name when it is not blank.
            val text = desc.ifBlank { name }.trim()
            if (t.startsWith("cue:")) {
                val turn = t.substring(4).uppercase().let {
                    runCatching { Turn.valueOf(it) }.getOrNull()
                } ?: return null
                return Cue(lat, lon, turn, text)
            }
            if (t.startsWith("danger")) {      // "danger" (=2) or "danger:3"
                // "danger:9" clamps to 3, while "danger" or "danger:x" gives 2.
                val level = t.substringAfter(':', "2").toIntOrNull()?.coerceIn(1, 3) ?: 2
                return Cue(lat, lon, Turn.DANGER, text, level)
            }
            if (t == "note") {
                if (text.isEmpty()) return null   // nothing to say
                return Cue(lat, lon, Turn.NOTE, text)
            }
            return null
        }

        /**
         * This is the inverse of fromWaypoint's type parsing, and only DANGER carries a level.
         */
        fun typeString(turn: Turn, level: Int): String = when (turn) {
            Turn.DANGER -> "danger:$level"
            Turn.NOTE -> "note"
            else -> "cue:${turn.name}"
        }
    }
}
