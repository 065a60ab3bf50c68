package fold.app

import fold.core.PackManifest
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/**
 * How packs read as ground and fog: a cover set of axis-aligned cells built from the
 * pack bounding boxes.
 */
object Coverage {

    /**
     * Pack latitudes are clamped to ±85, so the fog never reaches past this band.
     */
    private const val LAT_MAX = 85.0

    /** Rectangles covering the planet minus the union of pack outlines. No packs = the planet. */
    fun fog(packs: List<Pack>): FeatureCollection {
        if (packs.isEmpty())
            return FeatureCollection.fromFeatures(arrayOf(rect(-180.0, -LAT_MAX, 180.0, LAT_MAX)))
        // Every box edge becomes a grid line. The sorted sets drop shared edges and keep the
        // planet's bounds as the outer lines.
        val lons = sortedSetOf(-180.0, 180.0)
        val lats = sortedSetOf(-LAT_MAX, LAT_MAX)
        for (p in packs) {
            val m = p.manifest
            lons += m.minLon.coerceIn(-180.0, 180.0)
            lons += m.maxLon.coerceIn(-180.0, 180.0)
            lats += m.minLat.coerceIn(-LAT_MAX, LAT_MAX)
            lats += m.maxLat.coerceIn(-LAT_MAX, LAT_MAX)
        }
        val xs = lons.toDoubleArray()
        val ys = lats.toDoubleArray()
        val cells = ArrayList<Feature>()
        for (j in 0 until ys.size - 1) {
            // Grid lines include every box edge, so each cell lies wholly inside or outside each
            // box, and its midpoint decides which. For one pack over lon 10..20 and lat 40..50,
            // the middle row yields two fog cells and the outer rows one each.
            val latMid = (ys[j] + ys[j + 1]) / 2
            var run = -1
            for (i in xs.indices) {
                // The last column edge counts as covered so an open run is closed.
                val covered = i < xs.size - 1 && packs.any { p ->
                    val lon = (xs[i] + xs[i + 1]) / 2
                    val m = p.manifest
                    lon > m.minLon && lon < m.maxLon && latMid > m.minLat && latMid < m.maxLat
                }
                // Adjacent uncovered columns in a row merge into one rectangle, which is closed at
                // the next covered column.
                if (!covered && run < 0) run = i
                if (covered && run >= 0) {
                    cells += rect(xs[run], ys[j], xs[i], ys[j + 1])
                    run = -1
                }
            }
        }
        return FeatureCollection.fromFeatures(cells)
    }

    /** One bounding-box centre per pack, with a name property. */
    fun labels(packs: List<Pack>): FeatureCollection =
        FeatureCollection.fromFeatures(packs.map { p ->
            val m = p.manifest
            Feature.fromGeometry(Point.fromLngLat((m.minLon + m.maxLon) / 2, (m.minLat + m.maxLat) / 2))
                .apply { addStringProperty("name", p.name) }
        })

    /** Pack outlines as rectangles. */
    fun outlines(packs: List<Pack>): FeatureCollection =
        FeatureCollection.fromFeatures(packs.map { p ->
            val m = p.manifest
            rect(m.minLon, m.minLat, m.maxLon, m.maxLat)
        })

    private fun rect(x0: Double, y0: Double, x1: Double, y1: Double): Feature =
        Feature.fromGeometry(Polygon.fromLngLats(listOf(listOf(
            Point.fromLngLat(x0, y0), Point.fromLngLat(x1, y0), Point.fromLngLat(x1, y1),
            Point.fromLngLat(x0, y1), Point.fromLngLat(x0, y0),
        ))))
}
