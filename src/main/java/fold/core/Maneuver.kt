package fold.core

/**
 * One maneuver point.
 *  - [vertex] is the node it happens at; [at] is its position along the route.
 *  - [name] is the street name; [angle] is the turn angle.
 *  - [exit] is the exit number for a roundabout (0 if none).
 *  - [note] is a short comment spoken after the instruction.
 *  - [level] grades a danger; 3 and above is spoken as "Danger", below as "Caution".
 */
class Maneuver(
    val turn: Turn, val at: Double, val vertex: Int, val name: String, val angle: Double,
    val exit: Int = 0, val note: String = "", val level: Int = 0
) {
    /** Spoken phrase: the instruction and the note as separate sentences, blank parts skipped. */
    fun phrase(): String {
        val core = when (turn) {
            Turn.ROUNDABOUT -> if (exit > 0) "Roundabout, exit $exit" else "Roundabout"
            Turn.DANGER -> if (level >= 3) "Danger" else "Caution"
            // A NOTE speaks only its note, since the empty core is filtered out.
            Turn.NOTE -> ""
            else -> turn.spoken
        }
        // For DANGER at level 3 with note "ice", this gives "Danger. ice".
        return listOf(core, note).filter { it.isNotBlank() }.joinToString(". ")
    }
}
