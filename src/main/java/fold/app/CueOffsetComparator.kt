package fold.app

import fold.core.Cue
import kotlin.comparisons.compareValues

/**
 * Orders cues by their offset along the track.
 */
class CueOffsetComparator(private val activity: MainActivity) : Comparator<Cue> {
    override fun compare(a: Cue, b: Cue) : Int {
        return compareValues(activity.trackOffset(a), activity.trackOffset(b))
    }
}
