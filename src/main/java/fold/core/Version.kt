package fold.core

/** Format version of packs. */
object Version {
    /**
     * Inlined into callers at compile time, so changing it requires rebuilding them.
     */
    const val PACK_FORMAT = 1
}
