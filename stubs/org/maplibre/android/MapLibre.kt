/*
 * Stand-in for MapLibre's Android renderer (org.maplibre.android), which works only through its
 * native library: only the members the app calls. It keeps the style JSON, the GeoJSON sources and
 * the layers it is handed and a camera (centre, zoom, bearing); it turns touches into LatLng by
 * Web Mercator, fires the click, long-click and camera listeners, and draws the style's background
 * colour (the paper) and nothing else.
 */
package org.maplibre.android

import android.content.Context

object MapLibre {
    @Volatile var connected: Boolean? = null
        private set

    @JvmStatic fun getInstance(ctx: Context): MapLibre = this
    @JvmStatic fun setConnected(value: Boolean?) { connected = value }
}
