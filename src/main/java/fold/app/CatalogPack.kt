/*
 * Holds one downloadable pack's catalog fields and maps its kind string to a display label and a
 * short description.
 */
package fold.app

/** One downloadable pack. */
class CatalogPack(
    val id: String,
    val name: String,
    val region: String,
    val group: String,
    val kind: String,
    val url: String,
    val bytes: Long,
    val built: String,
    val notes: String,
) {
    /**
     * Unknown kinds get their first character uppercased, so "lidar" shows as "Lidar".
     */
    val kindLabel: String get() = when (kind) {
        "roads" -> "Roads"; "terrain" -> "Terrain"; "imagery" -> "Imagery"
        else -> kind.replaceFirstChar { it.uppercase() }
    }
    val blurb: String get() = when (kind) {
        "imagery" -> "aerial photos"
        "roads" -> "roads, trails, routing, address search"
        "terrain" -> "hillshade and contours under the roads"
        else -> ""
    }
}
