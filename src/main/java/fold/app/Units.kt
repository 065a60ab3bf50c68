/*
 * Formats metres, metres per second and seconds as display strings, choosing metric or imperial
 * from the mutable `metric` flag on each call. `cue` uses coarser rounding steps than `distance`
 * at close range.
 */
package fold.app

import kotlin.math.roundToInt

/** Metric vs imperial, user setting. */
object Units {
    var metric = false

    /** Distances. */
    fun distance(m: Double): String = if (metric) {
        when {
            m < 950 -> "${(m / 10).roundToInt() * 10} m"
            m < 10_000 -> "%.1f km".format(m / 1000)
            else -> "${(m / 1000).roundToInt()} km"
        }
    } else { // feet, then miles
        // Converts metres to feet; 52,800 ft is 10 miles, where tenths of a mile are dropped.
        val ft = m * 3.28084
        when {
            ft < 950 -> "${(ft / 10).roundToInt() * 10} ft"
            ft < 52_800 -> "%.1f mi".format(ft / 5280)
            else -> "${(ft / 5280).roundToInt()} mi"
        }
    }

    /** Short cue ranges. */
    fun cue(m: Double): String = if (metric) {
        when {
            m < 100 -> "${(m / 10).roundToInt() * 10} m"
            // Rounds to 50 m steps, for example 430 m becomes 450 m.
            m < 1000 -> "${(m / 50).roundToInt() * 50} m"
            m < 10_000 -> "%.1f km".format(m / 1000)
            else -> "${(m / 1000).roundToInt()} km"
        }
    } else {
        val ft = m * 3.28084
        when {
            ft < 300 -> "${(ft / 10).roundToInt() * 10} ft"
            ft < 1000 -> "${(ft / 50).roundToInt() * 50} ft"
            ft < 2640 -> "${(ft / 100).roundToInt() * 100} ft"
            ft < 52_800 -> "%.1f mi".format(ft / 5280)
            else -> "${(ft / 5280).roundToInt()} mi"
        }
    }

    /** Speeds. */
    fun speed(ms: Double): String =
            if (metric) "${(ms * 3.6).roundToInt()} km/h"
            else "${(ms * 2.23694).roundToInt()} mph"

    /** ETA strings. */
    fun time(sec: Double): String {
        // Minutes are rounded before the split, so 3590 s gives 60 min and then "1 h 0 min".
        val m = (sec / 60).roundToInt()
        return if (m < 60) "$m min" else "${m / 60} h ${m % 60} min"
    }
}
