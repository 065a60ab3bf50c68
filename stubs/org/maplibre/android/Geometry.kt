/* Stand-in for MapLibre's geometry types (see org/maplibre/android/MapLibre.kt). */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double)

class VisibleRegion(val latLngBounds: LatLngBounds)
