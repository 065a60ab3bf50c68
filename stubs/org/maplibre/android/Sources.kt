/* Stand-in for MapLibre's style sources (see org/maplibre/android/MapLibre.kt): a GeoJSON source keeps its features. */
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

open class Source(val id: String)

class GeoJsonSource(id: String, features: FeatureCollection = FeatureCollection.fromFeatures(emptyList())) : Source(id) {
    var features: FeatureCollection = features
        private set

    fun setGeoJson(fc: FeatureCollection) { features = fc }
}
