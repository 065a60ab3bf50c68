package fold.core

/** One chart cue: the point, the turn, the level, the text, the optional rally role and [angle],
 *  the [roundaboutExit], whether it is [auto], and an [id]. */
class ChartCue(
    val lat: Double,
    val lon: Double,
    val turn: Turn,
    val level: Int,
    val text: String,
    val rally: Rally?,
    val angle: Double? = null,
    val roundaboutExit: Int = 0,
    val auto: Boolean = false,
    val id: Int = 0,
)
