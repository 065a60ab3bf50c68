package fold.app

import fold.core.Profile
import kotlin.comparisons.compareValues

/**
 * Orders profiles by ascending ordinal; any element that is null or not a Profile fails the cast.
 */
class StartCompareProfileComparator<T> : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?) : Int {
        return compareValues((p0 as Profile).ordinal, (p1 as Profile).ordinal)
    }
}
