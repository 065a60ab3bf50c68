package fold.app

/**
 * One entry of a browse result; url must lie under Library.site or download fails.
 */
class LibraryItem(
    val id: String,
    val name: String,
    val lengthM: Double,
    val cues: Int,
    val mode: String,
    /** share of the line that is unpaved, 0..1; [Double.NaN] when the paved and unpaved lengths are missing */
    val unpavedShare: Double,
    val created: String,
    val url: String,
    /** the points of the line, two coordinates each */
    val line: List<DoubleArray>,
)
