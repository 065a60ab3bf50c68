package fold.core

/** Junction diagram for one maneuver. */
class Tulip(val exit: Int, val branches: List<ChartBranch>, val path: String, val roundabout: Int)
