/* Stand-in for MapLibre's camera (see org/maplibre/android/MapLibre.kt). */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Unlike MapLibre's, this position has no tilt or padding.
 */
data class CameraPosition(val target: LatLng, val zoom: Double, val bearing: Double)

fun interface CameraUpdate { fun applyTo(from: CameraPosition): CameraPosition }

object CameraUpdateFactory {
    @JvmStatic fun newLatLng(p: LatLng) = CameraUpdate { it.copy(target = p) }
    @JvmStatic fun newLatLngZoom(p: LatLng, zoom: Double) = CameraUpdate { it.copy(target = p, zoom = zoom) }
}
