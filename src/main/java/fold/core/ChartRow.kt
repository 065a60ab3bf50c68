/*
 * Carries immutable data for one chart row. Nothing here computes or validates anything. Every
 * field after info has a default of zero, false, empty, null or -1, so a row sets only what its
 * kind needs.
 */
package fold.core

/**
 * One row of a chart: the banner, a cue, or the START / FINISH marker, together with the
 * odometer readings and flags for the [n]-th row.
 */
class ChartRow(
    val kind: Kind,
    val n: Int,
    /** Odometer at the row, metres. */
    val at: Double,
    val overall: Int,
    val delta: Int,
    val decline: Int,
    val partialM: Double,
    val section: Int,
    /** Leading column text. */
    val info: String,
    val caution: Int = 0,
    val tulip: Tulip? = null,
    val symbols: List<ChartSymbol> = emptyList(),
    val speed: Int = 0,
    val cap: Int = 0,
    val capShow: Boolean = false,
    val zone: String = "",
    val inZone: Boolean = false,
    val wpType: String = "",
    val wpN: Int = 0,
    val zeroOdo: Boolean = false,
    val resetHere: Boolean = false,
    val shortPartial: Boolean = false,
    val auto: Boolean = false,
    /** -1 when the row has no cue. */
    val cueId: Int = -1,
    val sectionName: String = "",
    val sectionKind: String = "",
    val lengthH: Int = 0,
) {
    /** Token of the speed zone; same value as [zone]. */
    val speedZone: String get() = zone

    /**
     * The kinds are declared in the order banner, start, cue, finish, and ChartRow itself never
     * branches on the kind.
     */
    enum class Kind {
        BANNER,
        START,
        CUE,
        FINISH,
    }
}
