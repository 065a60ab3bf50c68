package fold.core

/** A symbol [id] placed in a [slot]. */
class ChartSymbol(val id: String, val slot: String)
