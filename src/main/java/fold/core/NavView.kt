package fold.core

/** What the guidance screen needs, computed for the current GPS fix. */
class NavView(
    val onRoute: Boolean,
    val arrived: Boolean,
    val along: Double,         // distance down the route at the fix
    val next: Maneuver?,       // next maneuver ahead
    val distToNext: Double,    // distance to it
    val progress: Double,      // 0..1
    val remaining: Double,     // distance left
    val etaSeconds: Double,
    val lat: Double,
    val lon: Double,
    val heading: Double,
    val speed: Double,
    val offDist: Double,       // distance from the fix to the route
    val offBearing: Double,    // direction from the fix toward the route
    val segment: Int,          // snapped segment
    val fixState: FixState,    // the fix's age and accuracy
    val group: List<Maneuver>, // the next maneuver and those bundled close behind it
    val hazard: Maneuver?,     // a danger or note in that bundle
    val stoppedMs: Long,       // how long the rider has been stopped, 0 when moving
) {
    /** The spoken text: the bundle's phrases as sentences. */
    fun phrase(): String = group.map { it.phrase() }.filter { it.isNotBlank() }.joinToString(". ")
}
