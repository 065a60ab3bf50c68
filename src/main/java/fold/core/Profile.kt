/*
 * Lists the routing profiles, each with a display label, a flag for bicycle routing, a hex color
 * and a short description; parse turns a stored name back into a profile.
 */
package fold.core

/** Routing profiles. */
enum class Profile(val label: String, val bike: Boolean, val color: String, val blurb: String) {
    // Motor vehicle profiles.
    FAST("Fast", false, "#2563EB", "Interstates and major highways whenever possible"),
    TOWING("Towing", false, "#0F766E", "Big roads only: no tracks, no dirt, no narrow streets; gentle on turns"),
    BACKROADS("Backroads", false, "#D97706", "Paved two-lane highways and county roads; avoids the interstate"),
    DIRT("Dirt", false, "#8B5A2B", "Prefers gravel and dirt roads and tracks; pavement only to connect them"),
    // Cycling profiles.
    RIDE("Ride", true, "#16A34A", "Bicycle, fastest sensible way"),
    QUIET("Quiet ride", true, "#7C3AED", "Bicycle, bike paths and quiet streets even when slower"),
    GRAVEL("Gravel ride", true, "#65A30D", "Bicycle, prefers unpaved roads, paths and tracks");

    companion object {
        /**
         * valueOf throws on an unknown name, and runCatching turns that into FAST; matching is
         * exact and case-sensitive, so "fast" also yields FAST.
         */
        fun parse(name: String?): Profile =
            // Null, "DRIVE" and unknown names fall back to FAST.
            if (name == null || name == "DRIVE") FAST else runCatching { valueOf(name) }.getOrDefault(FAST)
    }
}
