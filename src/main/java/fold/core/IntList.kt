/*
 * Appends ints into a primitive array without boxing, copying it to a larger array when full.
 */
package fold.core

/** Minimal growable int list (no boxing). */
class IntList(cap: Int = 1024) {
    private var a = IntArray(cap)
    var size = 0
        private set
    fun add(v: Int) {
        // maxOf keeps a zero-capacity list growing, since doubling 0 would stay 0; it becomes 16.
        if (size == a.size) a = a.copyOf(maxOf(16, a.size * 2))
        a[size++] = v
    }
    operator fun get(i: Int) = a[i]
    operator fun set(i: Int, v: Int) {
        a[i] = v
    }

    fun toArray() = a.copyOf(size)
    fun removeLast() = a[--size]
    fun clear() {
        size = 0
    }
}
