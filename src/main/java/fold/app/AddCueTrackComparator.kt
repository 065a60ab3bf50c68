package fold.app

import fold.core.Cue
import kotlin.comparisons.compareValues

/**
 * Orders cues by their offset along the track; any element that is null or not a Cue fails the
 * cast.
 */
class AddCueTrackComparator<T>(private val activity: MainActivity) : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?) : Int {
        return compareValues(activity.trackOffset(p0 as Cue), activity.trackOffset(p1 as Cue))
    }
}
