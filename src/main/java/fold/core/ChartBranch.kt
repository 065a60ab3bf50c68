package fold.core

/** A branch off the chart line: its angle in degrees and its kind. */
class ChartBranch(val deg: Int, val kind: String)
