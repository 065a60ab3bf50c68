/*
 * Holds one location reading with speed, bearing, time and accuracy.
 */
package fold.core

class Fix(
    val lat: Double,
    val lon: Double,
    val speed: Double,        // m/s
    val bearing: Double,      // degrees
    val timeMs: Long,
    val accuracy: Double,     // meters
)
