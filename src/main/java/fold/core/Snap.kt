package fold.core

/** The nearest admissible road position for a query point within a loaded pack. */
class Snap(
    val pack: Int,
    val edge: Int,
    /** Fractional position along edge, 0..1 (increasing toward the edge's second node). */
    val t: Double,
    val lat: Double,
    val lon: Double,
    val distance: Double,
    val alongFrom: Double,
    val alongTo: Double,
)
