package fold.core

/** One search result; the label appends the context when there is one. */
class Hit(val kind: Char, val name: String, val context: String, val lat: Double, val lon: Double) {
    /**
     * A name "A" with context "B" gives the label "A, B".
     */
    val label get() = if (context.isEmpty()) name else "$name, $context"
}
