/*
 * Constants shared by the graph writer and the Graph reader: the header identity, record sizes,
 * grid cell size, and the bit layout of the 16-bit edge flags.
 */
package fold.core

/**
 * Constants for the Fold routing arena (version 2).
 */
object GraphFormat {
    const val MAGIC = "FOLDGRPH"
    const val VERSION = 2
    const val HEADER = 64
    const val EDGE_REC = 24
    const val CELL_DEG = 0.02

    // flags
    const val ONEWAY = 32
    /**
     * The flag bits start at 32, above the class index held in the low five bits.
     */
    const val CAR = 64; const val BIKE = 128; const val FOOT = 1024   // mode bits
    const val ROUNDABOUT = 256; const val UNPAVED = 512
    /**
     * The mask 0x1F leaves 32 class values, enough for the 22 listed.
     */
    const val CLASS_MASK = 0x1F

    val CLASSES = listOf(
        "motorway", "motorway_link", "trunk", "trunk_link", "primary", "primary_link",
        "secondary", "secondary_link", "tertiary", "tertiary_link", "unclassified",
        "residential", "living_street", "service", "track", "road",
        "cycleway", "path", "footway", "pedestrian", "bridleway", "steps"
    )

    /**
     * The stored class is a position in this list, so reordering it changes what existing graphs
     * decode to.
     */
    fun classIndex(highway: String) = CLASSES.indexOf(highway)   // -1 if not listed
}
