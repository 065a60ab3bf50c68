package fold.core

/** A built chart: its rows, totals and settings. */
class ChartBuild(
    val rows: List<ChartRow>,
    val totalMeters: Double,
    val totalH: Int,
    val sections: Int,
    val settings: ChartSettings,
)
