/*
 * An append-only int list with no removal; its capacity starts at four and doubles whenever it is
 * full.
 */
package fold.core

/** Minimal growable int list. */
class IntArrayList {
    private var values = IntArray(4)
    var size: Int = 0
        private set

    fun add(v: Int) {
        if (size == values.size) values = values.copyOf(size * 2)
        values[size++] = v
    }

    operator fun get(i: Int): Int = values[i]
}
