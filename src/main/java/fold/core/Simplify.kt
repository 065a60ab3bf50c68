/*
 * Chooses which polyline points to keep by splitting spans at their farthest interior point
 * whenever its distance exceeds tol. Returns the kept indices in ascending order, ends included.
 */
package fold.core

/** Douglas-Peucker simplification on a planar (lat,lon) polyline, in degrees with a tolerance in meters. */
object Simplify {
    fun douglasPeucker(lats: DoubleArray, lons: DoubleArray, tol: Double): IntArray {
        val n = lats.size
        if (n <= 2) return IntArray(n) { it }
        val keep = BooleanArray(n)
        keep[0] = true; keep[n - 1] = true
        // iterative to avoid deep recursion
        val stack = IntList(); stack.add(0); stack.add(n - 1)
        val tmp = DoubleArray(4)
        while (stack.size > 0) {
            // Each span is pushed as a then b, so b comes off the stack first.
            val b = stack.removeLast(); val a = stack.removeLast()
            var maxD = -1.0; var index = -1
            for (i in a + 1 until b) {
                Geo.projectOnSegment(lats[i], lons[i], lats[a], lons[a], lats[b], lons[b], tmp)
                if (tmp[1] > maxD) { maxD = tmp[1]; index = i }
            }
            // index stays -1 when a and b are adjacent, which ends that span.
            if (index >= 0 && maxD > tol) {
                keep[index] = true
                stack.add(a); stack.add(index); stack.add(index); stack.add(b)
            }
        }
        val out = IntList()
        for (i in 0 until n) if (keep[i]) out.add(i)
        return out.toArray()
    }
}
