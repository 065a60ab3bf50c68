/* Stand-in for MapLibre's map view and map (see org/maplibre/android/MapLibre.kt). */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class MapView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val map = MapLibreMap(this)

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val at = map.projection.fromScreenLocation(PointF(e.x, e.y))
            map.clicks.any { it.onMapClick(at) }
            return true
        }
        override fun onLongPress(e: MotionEvent) {
            val at = map.projection.fromScreenLocation(PointF(e.x, e.y))
            map.longClicks.any { it.onMapLongClick(at) }
        }
        // Only one-finger panning is handled here; MapLibre's own gestures also zoom, rotate, tilt
        // and fling.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            val c = map.projection.toScreenLocation(map.cameraPosition.target)
            map.moveTo(map.projection.fromScreenLocation(PointF(c.x + dx, c.y + dy)), map.cameraPosition.zoom)
            return true
        }
    })

    /**
     * These lifecycle calls do nothing here, whereas MapLibre's view passes them on to its
     * renderer.
     */
    fun onCreate(state: Bundle?) {}
    fun onStart() {}
    fun onStop() {}
    fun onDestroy() {}

    fun getMapAsync(callback: OnMapReadyCallback) { post { callback.onMapReady(map) } }

    override fun onTouchEvent(e: MotionEvent) = gestures.onTouchEvent(e)

    override fun onDraw(c: Canvas) {
        c.drawColor(map.style?.background ?: Color.LTGRAY)
    }
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
    fun interface OnCameraMoveListener { fun onCameraMove() }

    internal val clicks = ArrayList<OnMapClickListener>()
    internal val longClicks = ArrayList<OnMapLongClickListener>()
    private val moves = ArrayList<OnCameraMoveListener>()

    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 1.0, 0.0)
        private set
    val projection = Projection(view, this)

    /**
     * The style is built and the callback runs at once, within this call; MapLibre loads the style
     * asynchronously and calls back later.
     */
    fun setStyle(builder: Style.Builder, loaded: Style.OnStyleLoaded? = null) {
        val s = Style(builder.json)
        style = s
        view.invalidate()
        loaded?.onStyleLoaded(s)
    }

    fun addOnMapClickListener(l: OnMapClickListener) { clicks += l }
    fun addOnMapLongClickListener(l: OnMapLongClickListener) { longClicks += l }
    fun addOnCameraMoveListener(l: OnCameraMoveListener) { moves += l }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        moves.forEach { it.onCameraMove() }
        view.invalidate()
    }

    /**
     * Moves at once with no animation, unlike MapLibre, which animates over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    internal fun moveTo(target: LatLng, zoom: Double) =
        moveCamera(CameraUpdate { CameraPosition(target, zoom, it.bearing) })

    /** Point features of the named layers' GeoJSON sources within 24 px of [at]. */
    fun queryRenderedFeatures(at: PointF, vararg layerIds: String): List<Feature> {
        val s = style ?: return emptyList()
        // MapLibre itself uses no such radius and tests the point against the rendered shapes of
        // every geometry type.
        val slop = 24 * view.resources.displayMetrics.density
        return layerIds.mapNotNull { s.getLayer(it)?.sourceId }.distinct()
            .mapNotNull { s.getSourceAs<GeoJsonSource>(it)?.features?.features() }.flatten()
            .filter { f ->
                val p = f.geometry() as? Point ?: return@filter false
                val q = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
                Math.hypot((q.x - at.x).toDouble(), (q.y - at.y).toDouble()) <= slop
            }
    }
}

/** Web Mercator with 512-pixel tiles, scaled by the screen density, north up. */
class Projection internal constructor(private val view: View, private val map: MapLibreMap) {
    private fun worldSize() = 512.0 * 2.0.pow(map.cameraPosition.zoom) * view.resources.displayMetrics.density
    private fun x(lon: Double) = (lon + 180) / 360 * worldSize()
    private fun y(lat: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2 * worldSize()

    fun toScreenLocation(p: LatLng): PointF {
        val c = map.cameraPosition.target
        return PointF((view.width / 2.0 + x(p.longitude) - x(c.longitude)).toFloat(),
            (view.height / 2.0 + y(p.latitude) - y(c.latitude)).toFloat())
    }

    fun fromScreenLocation(p: PointF): LatLng {
        val c = map.cameraPosition.target
        val wx = x(c.longitude) + p.x - view.width / 2.0
        val wy = y(c.latitude) + p.y - view.height / 2.0
        val lon = wx / worldSize() * 360 - 180
        val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * wy / worldSize()))) - PI / 2)
        return LatLng(lat, lon)
    }

    fun metersPerPixelAtLatitude(lat: Double): Double =
        cos(Math.toRadians(lat)) * 2 * PI * 6378137.0 / worldSize()

    val visibleRegion: VisibleRegion
        get() {
            val nw = fromScreenLocation(PointF(0f, 0f))
            val se = fromScreenLocation(PointF(view.width.toFloat(), view.height.toFloat()))
            return VisibleRegion(LatLngBounds(nw.latitude, se.longitude, se.latitude, nw.longitude))
        }
}

class Style internal constructor(val json: String) {
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    class Builder {
        internal var json = "{}"
        fun fromJson(json: String) = apply { this.json = json }
    }

    private val sources = LinkedHashMap<String, Source>()
    private val layers = ArrayList<Layer>()

    init {
        // The style's own sources and layers, as the renderer would load them.
        runCatching {
            val o = JSONObject(json)
            // Sources declared in the style become plain Source objects, so
            // getSourceAs<GeoJsonSource> gives null for them, where MapLibre returns the typed
            // source.
            o.optJSONObject("sources")?.keys()?.forEach { sources[it] = Source(it) }
            val ls = o.optJSONArray("layers")
            for (i in 0 until (ls?.length() ?: 0)) ls!!.getJSONObject(i).let { layers += Layer(it.getString("id"), it.optString("source")) }
        }
    }

    /** The background layer's colour, if the style has one. */
    internal val background: Int? = runCatching {
        val ls = JSONObject(json).getJSONArray("layers")
        (0 until ls.length()).map { ls.getJSONObject(it) }.firstOrNull { it.getString("type") == "background" }
            ?.getJSONObject("paint")?.getString("background-color")?.let(Color::parseColor)
    }.getOrNull()

    val sourceIds: List<String> get() = sources.keys.toList()
    val layerIds: List<String> get() = layers.map { it.id }

    fun addSource(s: Source) {
        // A duplicate gives IllegalArgumentException here, while MapLibre throws its
        // CannotAddSourceException.
        require(s.id !in sources) { "Source ${s.id} already exists" }
        sources[s.id] = s
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    fun addLayer(l: Layer) {
        // Here a duplicate gives IllegalArgumentException rather than MapLibre's
        // CannotAddLayerException.
        require(layers.none { it.id == l.id }) { "Layer ${l.id} already exists" }
        layers += l
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }
}
