/*
 * Keeps int values in a binary min-heap held in two parallel arrays, so the smallest key is always
 * at index 0. push appends an entry and bubbles it up, pop moves the last entry to the root and
 * sifts it down, and swap keeps both arrays aligned. topKey and pop assume the heap is not empty.
 */
package fold.core

/** Binary min-heap of int values ordered by double keys. */
class MinHeap(cap: Int = 1024) {
    private var keys = DoubleArray(cap)
    private var vals = IntArray(cap)
    private var n = 0
    val isEmpty: Boolean get() = n == 0
    fun topKey(): Double = keys[0]

    fun push(k: Double, v: Int) {
        if (n == keys.size) {
            // grow to at least one slot so a zero-capacity heap can still take entries
            val size = maxOf(n * 2, 1)
            keys = keys.copyOf(size); vals = vals.copyOf(size)
        }
        var i = n++
        keys[i] = k; vals[i] = v
        while (i > 0) {   // bubble up
            // Index of the parent, so i=4 gives p=1.
            val p = (i - 1) shr 1
            if (keys[i] < keys[p]) {
                swap(i, p); i = p
            } else break
        }
    }

    fun pop(): Int {
        val v = vals[0]
        n--
        if (n > 0) {
            keys[0] = keys[n]; vals[0] = vals[n]
            var i = 0
            while (true) {
                val l = i * 2 + 1
                val r = i * 2 + 2
                var m = i
                if (l < n && keys[l] < keys[m]) m = l
                if (r < n && keys[r] < keys[m]) m = r
                // Stops once neither child has a strictly smaller key, so equal keys end the sift.
                if (m == i) break
                swap(i, m); i = m
            }
        }
        return v
    }

    private fun swap(a: Int, b: Int) {
        val t = keys[a]; keys[a] = keys[b]; keys[b] = t
        val ti = vals[a]; vals[a] = vals[b]; vals[b] = ti
    }
}
