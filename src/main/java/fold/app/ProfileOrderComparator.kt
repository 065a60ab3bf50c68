/*
 * Sorts profiles by ordinal, lowest first, through compareValues; no other field breaks a tie.
 */
package fold.app

import fold.core.Profile
import kotlin.comparisons.compareValues

/**
 * Orders profiles by ascending ordinal.
 */
class ProfileOrderComparator : Comparator<Profile> {
    override fun compare(a: Profile, b: Profile) : Int {
        return compareValues(a.ordinal, b.ordinal)
    }
}
