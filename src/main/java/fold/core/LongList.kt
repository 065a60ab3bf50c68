/*
 * Appends longs into a primitive array, copying it at double size (minimum 16) when full; toArray
 * returns only the filled part.
 */
package fold.core

/** Minimal growable long list. */
class LongList(cap: Int = 1024) {
    private var a = LongArray(cap)
    var size = 0
        private set
    fun add(v: Long) {
        if (size == a.size) a = a.copyOf(maxOf(16, a.size * 2))
        a[size++] = v
    }

    operator fun get(i: Int) = a[i]
    fun toArray() = a.copyOf(size)
}
