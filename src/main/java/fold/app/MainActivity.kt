/*
 * Runs the app's single map screen: a MapLibre map with five panels, of which show() keeps exactly
 * one visible, and a recording strip above them. Taps move the screen through its states: a pin
 * with an optional start and via points is routed for every chosen profile and compared; a GPX
 * track or a finished recording is opened for cue editing; either one can be followed through
 * NavService. Pack imports and route searches run one at a time on the `work` thread and post
 * their results back with runOnUiThread. Callbacks set in onCreate, plus a 500 ms ticker, redraw
 * the navigation panel and the recording strip. refreshMap rebuilds the whole map style and
 * redraws every layer from the fields, and Kept carries the open track and chart meter across a
 * recreate.
 */
package fold.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import fold.core.Chart
import fold.core.Cue
import fold.core.Gpx
import fold.core.NavController
import fold.core.Profile
import fold.core.Route
import fold.core.TripMeter
import fold.core.Turn
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import java.io.File
import java.util.concurrent.Executors

/**
 * The main screen: the map and one panel at a time (idle, pin, compare, edit, navigation), the
 * recording strip above them. It creates the app's parts and joins them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before anything reads it, as are packStore and markStore.
     */
    lateinit var prefs: Prefs
    lateinit var packStore: PackStore
    lateinit var markStore: MarkStore
    private lateinit var mapView: MapView
    /**
     * Null until the getMapAsync callback runs, so every map call before then does nothing.
     */
    var map: MapLibreMap? = null
        private set
    /**
     * Runs the toast hider and the navigation ticker on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One thread, so pack imports and route searches run one after another, in the order they were
     * submitted; onDestroy shuts it down.
     */
    private val work = Executors.newSingleThreadExecutor()

    /** The last GPS fix seen on this screen. */
    var lastFix: Location? = null
        private set

    // Pin, the chosen start, via points, and the routes compared for them.
    private var pin: LatLng? = null
    /**
     * Empty when there is no pin. It is shown as the pin label, saveRoute uses it as the file
     * name, and navigation uses it as the destination name.
     */
    private var pinName = ""
    /**
     * A null start means routeHere starts from the last GPS fix.
     */
    private var from: Pair<LatLng, String>? = null
    /**
     * Kept in the order they were added, and routed in that order between the start and the pin.
     */
    private val vias = ArrayList<Pair<LatLng, String>>()
    /**
     * The exact points sent to the router for the current routes, so saveRoute writes the points
     * those routes came from.
     */
    private var routePoints: List<Pair<LatLng, String>> = emptyList()
    /**
     * routeHere fills this as a LinkedHashMap, so its order follows the sorted profiles and
     * compare lists its rows in that order.
     */
    private var routes: Map<Profile, Route> = emptyMap()
    private var picked: Profile? = null

    // The track open in panelEdit.
    private var track: Gpx.Track? = null
    /**
     * The edited copy of the open track's cues, sorted by offset along the track whenever
     * addTrackCue adds one. currentTrack joins this list with the track for saving, following and
     * retaining.
     */
    private val trackCues = ArrayList<Cue>()
    /**
     * Cumulative distances from Chart.cumulative for the open track. Its last value is shown as
     * the track length, and trackOffset and the chart view use it. Only openTrack sets it.
     */
    private var trackCum = DoubleArray(0)
    /**
     * True when the open track came from Recorder. closeTrack then discards the recording, and
     * renderRecording stops redrawing the "rec" line while nothing is recording.
     */
    private var trackIsRecording = false

    // Navigation.
    private var chartView: ChartView? = null
    /**
     * Set only by setChart, and null when no chart is shown. NavService.onFix feeds it fixes only
     * while it exists.
     */
    private var meter: TripMeter? = null

    // What a chosen folder goes on to do.
    private var afterFolder: (() -> Unit)? = null

    /**
     * Remembers the chosen folder and runs the pending action once.
     */
    private val chooseFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) { FilePicker.rememberFolder(this, uri); afterFolder?.invoke() }
        // Cleared even when the picker is cancelled, so a stale action cannot run after a later
        // choice.
        afterFolder = null
    }
    /**
     * Set just before each openDocument launch and never cleared, so the last action set handles
     * the next picked document.
     */
    private var onDocument: ((Uri) -> Unit)? = null
    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onDocument?.invoke(uri)
    }
    /**
     * ScanCodeActivity reports either a file path under "file" or a message under "error".
     */
    private val scanCode = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val data = res.data
        val file = data?.getStringExtra("file")
        // Reads the whole file on the main thread and opens it as an ordinary track, not as a
        // recording.
        if (file != null) openGpx(File(file).readText(), recording = false)
        else data?.getStringExtra("error")?.let { toast(it) }
    }
    /**
     * Calls startLocation whatever the user answers; when permission is denied, the runCatching in
     * startLocation absorbs the failed request.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startLocation() }

    /**
     * The order matters to panelShown, which returns the first visible panel in this list.
     */
    private val panels = intArrayOf(R.id.panelIdle, R.id.panelPin, R.id.panelCompare, R.id.panelEdit, R.id.panelNav)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        // Set before any distance or speed is formatted.
        Units.metric = prefs.metric
        // Scanned here so the pack list is ready for the map's first style and camera position.
        packStore = PackStore(this).apply { scan() }
        markStore = MarkStore(this)
        // Overrides the orientation only when the user has locked it; an unspecified value leaves
        // the system default.
        if (prefs.orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) requestedOrientation = prefs.orientation
        applySound()
        // Makes both lock buttons show the saved lock state.
        lockIcons()

        mapView = requireViewById(R.id.map)
        mapView.onCreate(savedInstanceState)
        // The map arrives asynchronously; the listeners and the first style are set up only once
        // it exists.
        mapView.getMapAsync { m ->
            map = m
            m.addOnCameraMoveListener { updateScale() }
            m.addOnMapClickListener { at -> onMapClick(at) }
            // Returning true marks the long press as handled.
            m.addOnMapLongClickListener { at -> onMapLongClick(at); true }
            // Every refreshMap call made before this point returned early because the map was
            // still null.
            refreshMap()
            packStore.packs.firstOrNull()?.let {
                val mf = it.manifest
                // Centres on the middle of the first pack's bounds at zoom 9. For example, minLat
                // 40 and maxLat 42 give latitude 41.
                m.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng((mf.minLat + mf.maxLat) / 2, (mf.minLon + mf.maxLon) / 2), 9.0))
            }
        }

        click(R.id.btnMaps) { pickMaps() }
        click(R.id.btnTrack) { pickTrack() }
        click(R.id.btnRec) { startRecording() }
        click(R.id.btnModes) { pickModes() }
        click(R.id.btnNight) { flipNight() }
        click(R.id.btnNightNav) { flipNight() }
        click(R.id.btnLocate) { locate() }
        click(R.id.btnLocateNav) { locate() }
        click(R.id.btnLock) { flipLock() }
        click(R.id.btnLockNav) { flipLock() }
        click(R.id.btnSound) { prefs.sound = !prefs.sound; applySound() }
        click(R.id.btnSavePin) { savePin() }
        click(R.id.btnRouteHere) { routeHere() }
        // The pin becomes the start under its own name. The pin field itself stays set until a new
        // pin or clearPin replaces it.
        click(R.id.btnFrom) { pin?.let { from = it to pinName; toast("Start: $pinName"); show(R.id.panelIdle) } }
        // Appends the pin as the next via. The count shown is taken after the add, so the first
        // one reads "Via 1".
        click(R.id.btnVia) { pin?.let { vias += it to pinName; toast("Via ${vias.size}: $pinName"); show(R.id.panelIdle) } }
        click(R.id.btnPinCancel) { clearPin(); show(R.id.panelIdle) }
        click(R.id.btnGo) { startRouteNav() }
        click(R.id.btnStartNav) { startRouteNav() }
        click(R.id.btnSaveRoute) { saveRoute() }
        // Drops the compared routes and the route line, and clears the pin, start and vias.
        click(R.id.btnCompareCancel) { routes = emptyMap(); drawRoute(null); clearPin(); show(R.id.panelIdle) }
        click(R.id.btnEditFollow) { followTrack() }
        click(R.id.btnEditList) { listCues() }
        click(R.id.btnEditSave) { saveTrackMenu() }
        click(R.id.btnEditCancel) { closeTrack() }
        click(R.id.btnReroute) { reroute() }
        click(R.id.btnEnd) { endNav() }
        click(R.id.btnNavCue) { navCue() }
        click(R.id.btnRecCue) { recCue() }
        // Stopping triggers Recorder.onChange, which opens the recording as a track because the
        // strip is still visible.
        click(R.id.btnRecStop) { Recorder.stop(this) }

        // Passes the controller's last fix, with its accuracy and speed, to the chart meter when
        // there is one, then redraws the panel.
        NavService.onFix = { c -> c.lastFix?.let { f -> meter?.onFix(f.lat, f.lon, f.accuracy, f.speed) }; renderNav() }
        NavService.onFailure = { msg -> toast(msg) }
        // Keeps the screen on while the service asks for attention.
        NavService.onAttention = { on -> requireViewById<View>(R.id.hud).keepScreenOn = on }
        NavService.onStopRequested = { endNav() }
        // The strip is visible only while a recording runs, because renderRecording hides it
        // otherwise. A change that finds the recorder stopped with the strip still showing is
        // therefore the stop itself: it opens the recording once, and openRecording's own
        // renderRecording then hides the strip.
        Recorder.onChange = { runOnUiThread { if (!Recorder.running && requireViewById<View>(R.id.recStrip).visibility == View.VISIBLE) openRecording() else renderRecording() } }

        // Starts from the idle panel; the restores below may switch it.
        show(R.id.panelIdle)
        // Non-null only when this screen replaces one recreated for a configuration change.
        @Suppress("DEPRECATION") val kept = lastCustomNonConfigurationInstance as Kept?
        kept?.track?.let { openTrack(it, kept.recording) }
        when {
            // Navigation outlives the screen in NavService. The chart is rebuilt for the track
            // just reopened, continuing from the kept meter, before the navigation panel is shown.
            NavService.controller != null -> { kept?.meter?.let { setChart(track, it) }; showNav(NavService.controller!!) }
            Recorder.running -> renderRecording()
            // Tries to recover an interrupted recording only when no track was carried over, and
            // opens it when that succeeds.
            kept?.track == null && Recorder.recover(this) -> openRecording()
        }
        // Offers to resume a journey the service left behind.
        NavService.leftover(this)?.let { offerResume(it) }
    }

    /** What a recreate (night, rotation) hands to the new screen: the open track and the followed track's meter. */
    private class Kept(val track: Gpx.Track?, val recording: Boolean, val meter: TripMeter?)

    /**
     * Hands over the open track with its edited cues, whether it is a recording, and the chart
     * meter, so onCreate can restore all three.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRetainCustomNonConfigurationInstance(): Any = Kept(currentTrack(), trackIsRecording, meter)

    /**
     * Starts GPS when both location permissions are held, and asks for them otherwise.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (perms.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) startLocation()
        else askLocation.launch(perms)
        /**
         * The ticker runs from here until onStop, so the panel is not redrawn while the screen is
         * stopped.
         */
        ui.post(navTicker)
    }

    override fun onStop() {
        ui.removeCallbacks(navTicker)
        // Wrapped like startLocation, so a failure here does not stop the rest of onStop.
        runCatching { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(fixes) }
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        // No new background tasks are accepted after this.
        work.shutdown()
        super.onDestroy()
    }

    /**
     * Binds a view's click to an action; requireViewById throws if the id is not in the layout.
     */
    private fun click(id: Int, action: () -> Unit) = requireViewById<View>(id).setOnClickListener { action() }

    /** Shows one panel and hides the others. */
    fun show(panel: Int) {
        // Leaves exactly one panel visible, which panelShown relies on.
        for (id in panels) requireViewById<View>(id).visibility = if (id == panel) View.VISIBLE else View.GONE
    }

    /** The panel showing now. */
    val panelShown: Int get() = panels.first { requireViewById<View>(it).visibility == View.VISIBLE }

    /**
     * Shows the message in the screen's own toast view, not the system Toast. Each call restarts
     * the 3.5 s timer, so the newest message stays up for the full time.
     */
    fun toast(msg: String) {
        val t = requireViewById<TextView>(R.id.toast)
        t.text = msg
        t.visibility = View.VISIBLE
        ui.removeCallbacks(hideToast)
        ui.postDelayed(hideToast, 3500)
    }
    private val hideToast = Runnable { requireViewById<View>(R.id.toast).visibility = View.GONE }

    // ── GPS ────────────────────────────────────────────────────────────────

    private val fixes = LocationListener { loc -> lastFix = loc }

    /**
     * Asks for a GPS fix every 1000 ms with no minimum distance. Fixes are delivered on the main
     * looper, so lastFix is written only on the UI thread.
     */
    private fun startLocation() {
        runCatching {
            (getSystemService(LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, fixes, Looper.getMainLooper())
        }
    }

    // ── The map ───────────────────────────────────────────────────────────

    /** Installs the style for the packs and the day or night look, with the app's own layers. */
    fun refreshMap() {
        // Does nothing until the map exists.
        val m = map ?: return
        val packs = packStore.packs
        // setStyle replaces every source and layer, so the app's sources and layers are added
        // again in the callback and filled from the current fields.
        m.setStyle(Style.Builder().fromJson(StyleBuilder.build(this, packs, prefs.night))) { s ->
            s.addSource(GeoJsonSource("fog", Coverage.fog(packs)))
            s.addSource(GeoJsonSource("outlines", Coverage.outlines(packs)))
            s.addSource(GeoJsonSource("labels", Coverage.labels(packs)))
            // These start empty; the draw functions below and browseLibrary fill them.
            for (id in listOf("library", "route", "track", "rec", "cues", "marks", "pin")) s.addSource(GeoJsonSource(id))
            // Layers are drawn in the order added, so later ones sit on top and the pin circle is
            // drawn above everything.
            s.addLayer(FillLayer("fog", "fog").withProperties(PropertyFactory.fillColor(getColor(R.color.scrim)), PropertyFactory.fillOpacity(0.35f)))
            s.addLayer(LineLayer("outlines", "outlines").withProperties(PropertyFactory.lineColor(getColor(R.color.ink_soft)), PropertyFactory.lineWidth(1f)))
            // The "{name}" token takes each label's text from the feature's name property.
            s.addLayer(SymbolLayer("labels", "labels").withProperties(PropertyFactory.textField("{name}")))
            s.addLayer(LineLayer("library", "library").withProperties(PropertyFactory.lineColor(getColor(R.color.ink_soft)), PropertyFactory.lineWidth(3f)))
            s.addLayer(LineLayer("route", "route").withProperties(PropertyFactory.lineColor(getColor(R.color.route)), PropertyFactory.lineWidth(6f)))
            s.addLayer(LineLayer("track", "track").withProperties(PropertyFactory.lineColor(getColor(R.color.track)), PropertyFactory.lineWidth(5f)))
            s.addLayer(LineLayer("rec", "rec").withProperties(PropertyFactory.lineColor(getColor(R.color.accent)), PropertyFactory.lineWidth(5f)))
            s.addLayer(CircleLayer("cues", "cues").withProperties(PropertyFactory.circleColor(getColor(R.color.accent)), PropertyFactory.circleRadius(6f)))
            s.addLayer(CircleLayer("marks", "marks").withProperties(PropertyFactory.circleColor(getColor(R.color.track)), PropertyFactory.circleRadius(7f)))
            s.addLayer(CircleLayer("pin", "pin").withProperties(PropertyFactory.circleColor(getColor(R.color.route_casing)), PropertyFactory.circleRadius(8f)))
            // The new style starts empty, so marks, pin, track, recording and route are redrawn
            // from the current fields.
            drawMarks()
            drawPin()
            drawTrack()
            renderRecording()
            (NavService.controller?.route ?: routes[picked])?.let { drawRoute(it) }
            updateScale()
        }
        // Rebuilds the router from the current packs and reports any router errors; routeHere and
        // reroute call multiRouter again before each search.
        if (packStore.packs.isNotEmpty()) {
            packStore.multiRouter()
            if (packStore.routerErrors.isNotEmpty()) toast(packStore.routerErrors.joinToString("\n"))
        }
    }

    /**
     * Null until a style has loaded, which turns every draw call before then into a no-op.
     */
    private fun source(id: String) = map?.style?.getSourceAs<GeoJsonSource>(id)

    /**
     * Fewer than two points give an empty collection, so a one-point track draws nothing. GeoJSON
     * points take longitude first.
     */
    private fun line(lats: DoubleArray, lons: DoubleArray): FeatureCollection =
        if (lats.size < 2) FeatureCollection.fromFeatures(emptyList())
        else FeatureCollection.fromFeature(Feature.fromGeometry(LineString.fromLngLats(lats.indices.map { Point.fromLngLat(lons[it], lats[it]) })))

    /**
     * The props callback gets each point's index so callers can attach properties from their own
     * lists.
     */
    private fun points(pts: List<Pair<Double, Double>>, props: (Int, Feature) -> Unit = { _, _ -> }) =
        FeatureCollection.fromFeatures(pts.mapIndexed { i, (la, lo) -> Feature.fromGeometry(Point.fromLngLat(lo, la)).also { props(i, it) } })

    private fun drawMarks() {
        val marks = markStore.marks
        // Stores each mark's id as a string property, which onMapClick matches against.
        source("marks")?.setGeoJson(points(marks.map { it.lat to it.lon }) { i, f -> f.addStringProperty("id", marks[i].id.toString()) })
    }

    private fun drawPin() {
        // The pin, the start and the vias all go into the one pin layer and share its colour.
        val pts = listOfNotNull(pin, from?.first) + vias.map { it.first }
        source("pin")?.setGeoJson(points(pts.map { it.latitude to it.longitude }))
    }

    private fun drawRoute(r: Route?) {
        // An empty collection clears the route line.
        source("route")?.setGeoJson(if (r == null) line(DoubleArray(0), DoubleArray(0)) else line(r.lats, r.lons))
    }

    private fun drawTrack() {
        val t = track
        source("track")?.setGeoJson(if (t == null) line(DoubleArray(0), DoubleArray(0)) else line(t.lats, t.lons))
        // Cue dots are cleared along with the line when no track is open.
        source("cues")?.setGeoJson(points(if (t == null) emptyList() else trackCues.map { it.lat to it.lon }))
    }

    private fun updateScale() {
        val m = map ?: return
        // Feeds the scale bar the metres per pixel at the camera's latitude.
        requireViewById<ScaleView>(R.id.scale).update(m.projection.metersPerPixelAtLatitude(m.cameraPosition.target.latitude))
    }

    /**
     * Returns true only when a drawn mark was tapped and found; otherwise the map handles the
     * click.
     */
    private fun onMapClick(at: LatLng): Boolean {
        val m = map ?: return false
        // Looks only at the "marks" layer at the tapped screen point, so the tap must land on a
        // drawn circle.
        val hit = m.queryRenderedFeatures(m.projection.toScreenLocation(at), "marks").firstOrNull() ?: return false
        val id = hit.getStringProperty("id")
        // Compared as strings because the id is stored as a string property.
        markStore.marks.firstOrNull { it.id.toString() == id }?.let { showMark(it); return true }
        return false
    }

    /**
     * In the edit panel a long press adds a cue to the open track. In the idle and pin panels it
     * drops a pin named by its coordinates to five decimals. Other panels ignore it.
     */
    private fun onMapLongClick(at: LatLng) {
        when (panelShown) {
            R.id.panelEdit -> if (track != null) CueDialog.show(this, at.latitude, at.longitude, null, onSave = { addTrackCue(it) })
            R.id.panelIdle, R.id.panelPin -> showPin(at.latitude, at.longitude, "%.5f, %.5f".format(at.latitude, at.longitude))
        }
    }

    private fun locate() {
        // toast returns Unit, so returning it both shows the message and leaves the function.
        val f = lastFix ?: return toast(getString(R.string.need_location))
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(f.latitude, f.longitude), 15.0))
    }

    // ── Map packs ─────────────────────────────────────────────────────────

    /** Asks for the folder with the system picker, then runs [then]. */
    private fun askFolder(then: () -> Unit) {
        // Only one action can wait at a time; a later askFolder replaces it.
        afterFolder = then
        chooseFolder.launch(null)
    }

    /**
     * Choosing a folder reopens this picker afterwards, so the new folder's packs are listed.
     */
    private fun pickMaps() {
        FilePicker.show(this, getString(R.string.maps), listOf(".mappack"), "map packs",
            onChooseFolder = { askFolder { pickMaps() } },
            onPick = { importPacks(listOf(it.uri)) },
            onPickAll = { all -> importPacks(all.map { it.uri }) },
            onSystemPicker = { onDocument = { importPacks(listOf(it)) }; openDocument.launch(arrayOf("*/*")) },
            extra = "GET MAPS" to { Catalog.show(this, packStore) { refreshMap() } },
            extra2 = "BROWSE ROADBOOKS" to { browseLibrary() })
    }

    /** Imports the packs one after another off the main thread, then refreshes the map. */
    fun importPacks(uris: List<Uri>) {
        // Stays up until all the picked packs have been tried.
        val dlg = ProgressDialogLite(this, getString(R.string.import_pack))
        dlg.show()
        // Runs on the worker, sending each progress message back to the dialog on the UI thread.
        work.execute {
            val names = ArrayList<String>(); val errors = ArrayList<String>()
            for (u in uris) {
                // Each pack is imported under its own runCatching, so one failure does not stop
                // the rest; a failure without a message is reported by its toString.
                runCatching { packStore.import_(u) { m -> runOnUiThread { dlg.message(m) } } }
                    .onSuccess { names += it.name }
                    .onFailure { errors += it.message ?: it.toString() }
            }
            runOnUiThread {
                dlg.dismiss()
                // The style is rebuilt only when at least one pack was installed.
                if (names.isNotEmpty()) refreshMap()
                // Blank lines are dropped, so the toast lists installed names, then import errors,
                // then router errors. For example, two failures with nothing installed give just
                // two error lines.
                toast((listOf(if (names.isEmpty()) "" else "Installed ${names.joinToString(", ")}") + errors + packStore.routerErrors)
                    .filter { it.isNotEmpty() }.joinToString("\n"))
            }
        }
    }

    /**
     * Flips and saves the night setting, switches the app's night mode, and restyles the map. Kept
     * carries the open track across the recreate this can cause.
     */
    private fun flipNight() {
        prefs.night = !prefs.night
        AppCompatDelegate.setDefaultNightMode(if (prefs.night) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        refreshMap()
    }

    private fun flipLock() {
        // Unlocked becomes locked to the way the screen is held now, landscape or else portrait;
        // locked becomes unlocked. For example, a phone held sideways while unlocked saves
        // SCREEN_ORIENTATION_LANDSCAPE.
        prefs.orientation = if (prefs.orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        requestedOrientation = prefs.orientation
        lockIcons()
    }

    /**
     * Both lock buttons, idle and navigation, show the same icon.
     */
    private fun lockIcons() {
        val icon = if (prefs.orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) R.drawable.ic_unlock else R.drawable.ic_lock
        requireViewById<ImageButton>(R.id.btnLock).setImageResource(icon)
        requireViewById<ImageButton>(R.id.btnLockNav).setImageResource(icon)
    }

    /**
     * Speech is initialised only when sound is on. Tone and Speech both take the flag, and the
     * button icon follows it.
     */
    private fun applySound() {
        val on = prefs.sound
        Tone.enabled = on
        if (on) Speech.init(this)
        Speech.enabled = on
        requireViewById<ImageButton>(R.id.btnSound).setImageResource(if (on) R.drawable.ic_sound_on else R.drawable.ic_sound_off)
    }

    /**
     * Ticks update the checked array as they happen but are saved only on OK, and an empty choice
     * is refused so the previous modes stay.
     */
    private fun pickModes() {
        val all = Profile.values().sortedWith(ProfileOrderComparator())
        val on = prefs.modes
        val checked = BooleanArray(all.size) { all[it] in on }
        // Each label names whether the profile is ridden or driven, followed by its label, e.g.
        // ride or drive text, then "·", then the profile label.
        val labels = all.map { "${getString(if (it.bike) R.string.ride else R.string.drive)} · ${it.label}" }.toTypedArray()
        AlertDialog.Builder(this).setTitle("Modes")
            .setMultiChoiceItems(labels, checked) { _, i, v -> checked[i] = v }
            .setPositiveButton("OK") { _, _ ->
                val chosen = all.filterIndexed { i, _ -> checked[i] }.toSet()
                if (chosen.isEmpty()) toast("Keep at least one mode") else prefs.modes = chosen
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ── Search, pins and marks ──────────────────────────────────────────

    /** The idle search field's onClick. */
    fun onSearch(v: View) {
        // A search hit becomes a pin; a mark opens its dialog.
        SearchDialog.show(this, packStore, markStore,
            onPick = { hit -> showPin(hit.lat, hit.lon, hit.label) },
            onMark = { showMark(it) })
    }

    /**
     * A new pin leaves the start and vias as they are, so a chain of points can be built one pin
     * at a time.
     */
    fun showPin(lat: Double, lon: Double, name: String) {
        pin = LatLng(lat, lon)
        pinName = name
        requireViewById<TextView>(R.id.pinLabel).text = name
        map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lon)))
        drawPin()
        show(R.id.panelPin)
    }

    /**
     * Clears the start and vias along with the pin.
     */
    private fun clearPin() {
        pin = null; from = null; vias.clear(); drawPin()
    }

    /**
     * Saves the pin as a mark under the name and note given in the dialog, then redraws the marks.
     */
    private fun savePin() {
        val p = pin ?: return
        MarkDialog.edit(this, null, pinName) { name, note ->
            markStore.add(name, note, p.latitude, p.longitude)
            drawMarks()
            toast("Saved $name")
        }
    }

    fun showMark(m: Mark) {
        // Routing to a mark makes it the pin before calling routeHere; editing and deleting redraw
        // the marks afterwards.
        MarkDialog.show(this, m,
            onRoute = { pin = LatLng(m.lat, m.lon); pinName = m.name; routeHere() },
            onEdit = { MarkDialog.edit(this, m, m.name) { name, note -> markStore.update(m, name, note); drawMarks() } },
            onDelete = { markStore.remove(m); drawMarks() })
    }

    // ── Routing ─────────────────────────────────────────────────────────

    private fun routeHere() {
        // Needs a pin. The start is the chosen one, or else the last GPS fix named "My position",
        // or else the function stops with a toast.
        val to = pin ?: return
        val start = from ?: lastFix?.let { LatLng(it.latitude, it.longitude) to "My position" }
            ?: return toast(getString(R.string.need_location))
        val pts = listOf(start) + vias + listOf(to to pinName)
        // Every point, start, vias and pin, must lie inside an installed pack.
        if (pts.any { packStore.packFor(it.first.latitude, it.first.longitude) == null }) return toast(getString(R.string.outside_maps))
        // Sorted, so the found routes and the compare rows follow the same profile order.
        val profiles = prefs.modes.sortedWith(ProfileOrderComparator())
        val lats = pts.map { it.first.latitude }.toDoubleArray()
        val lons = pts.map { it.first.longitude }.toDoubleArray()
        toast("Routing…")
        // Searches every profile on the worker; a profile with no route is left out.
        work.execute {
            val mr = packStore.multiRouter()
            val found = LinkedHashMap<Profile, Route>()
            for (p in profiles) mr.route(lats, lons, p)?.let { found[p] = Route.fromGraphRoute(it, mr, p) }
            runOnUiThread {
                // With no route for any profile, the earlier routes and the current panel stay as
                // they were.
                if (found.isEmpty()) return@runOnUiThread toast(getString(R.string.no_route))
                // Replaced together on the UI thread, so saveRoute always pairs the routes with
                // the points they came from.
                routePoints = pts
                routes = found
                compare()
            }
        }
    }

    /** panelCompare: one row per profile that found a route; a tap picks and draws it. */
    private fun compare() {
        val rows = requireViewById<LinearLayout>(R.id.compareRows)
        rows.removeAllViews()
        // Keeps the last chosen profile if it found a route, else takes the first in order.
        val keep = prefs.profile.takeIf { it in routes } ?: routes.keys.first()
        for ((p, r) in routes) {
            rows.addView(TextView(this).apply {
                text = "${p.label}   ${Units.time(r.timeSeconds)}   ${Units.distance(r.length)}"
                textSize = 18f
                setTextColor(Color.parseColor(p.color))
                setPadding(dp(16), dp(10), dp(16), dp(10))
                // The tag lets pick find this row to highlight it.
                tag = p
                setOnClickListener { pick(p) }
            })
        }
        show(R.id.panelCompare)
        // Picked after the rows are added, so the highlight has rows to find.
        pick(keep)
    }

    /**
     * Remembers the choice for the next comparison, highlights its row and draws its route.
     */
    private fun pick(p: Profile) {
        picked = p
        prefs.profile = p
        val rows = requireViewById<LinearLayout>(R.id.compareRows)
        for (i in 0 until rows.childCount) rows.getChildAt(i).let { it.setBackgroundColor(if (it.tag == p) getColor(R.color.bar_bg) else Color.TRANSPARENT) }
        drawRoute(routes[p])
    }

    /**
     * Writes the named route points and the picked route's line as GPX, named after the pin or
     * "Route" when the pin has no name.
     */
    private fun saveRoute() {
        val p = picked ?: return
        val r = routes[p] ?: return
        val name = pinName.ifEmpty { "Route" }
        val gpx = Gpx.writeRoute(name, p.name, routePoints.map { it.first.latitude }.toDoubleArray(),
            routePoints.map { it.first.longitude }.toDoubleArray(), routePoints.map { it.second }, r.lats, r.lons)
        writeToFolder("$name.gpx", gpx)
    }

    /** Writes [text] as a new file in FilePicker's writable folder, asking for one first if needed. */
    private fun writeToFolder(fileName: String, text: String) {
        // With no writable folder, asks for one and then retries this same write.
        val tree = FilePicker.writableFolder(this) ?: return askFolder { writeToFolder(fileName, text) }
        runCatching {
            // Builds the document URI of the tree's root, where the new file is created.
            val dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            // Slashes become dashes so the name stays a single file name, e.g. "A/B.gpx" becomes
            // "A-B.gpx".
            val doc = DocumentsContract.createDocument(contentResolver, dir, "application/gpx+xml", fileName.replace('/', '-'))
                ?: error("Could not create $fileName")
            // A null stream is reported as a write failure; every failure ends as a toast.
            contentResolver.openOutputStream(doc)?.use { it.write(text.toByteArray(Charsets.UTF_8)) } ?: error("Could not write $fileName")
        }.onSuccess { toast("Saved $fileName") }.onFailure { toast(it.message ?: it.toString()) }
    }

    // ── Navigation ──────────────────────────────────────────────────────

    private fun startRouteNav() {
        // cueKeeper reads the controller's isTrack flag; this passes false where followTrack
        // passes true.
        val p = picked ?: return
        val r = routes[p] ?: return
        startNav(NavController(r, false, pinName, p.name, NavService.sink), null)
        // Clears the pin, start and vias once navigation has started; the compared routes stay.
        clearPin()
    }

    /**
     * Starts the service first so the controller is live, then builds the chart and shows the
     * panel.
     */
    private fun startNav(c: NavController, chartFor: Gpx.Track?) {
        NavService.start(this, c)
        setChart(chartFor)
        showNav(c)
    }

    /**
     * Draws the controller's route and shows the navigation panel before the first render, because
     * renderNav returns unless that panel is showing.
     */
    private fun showNav(c: NavController) {
        drawRoute(c.route)
        show(R.id.panelNav)
        renderNav()
    }

    /** The roadbook chart beside the guidance, for a track that has one, its meter where [from] left it. */
    private fun setChart(t: Gpx.Track?, from: TripMeter? = null) {
        // Clears the old chart and meter first, so every call ends with either a new chart or
        // none.
        val side = requireViewById<FrameLayout>(R.id.navSide)
        side.removeAllViews()
        chartView = null; meter = null
        // The side panel is hidden when there is no track or the track has no chart.
        if (t == null || !Chart.hasChart(trackCues, t.chart)) { side.visibility = View.GONE; return }
        val build = Chart.forTrack(t.lats, t.lons, trackCues, t.chart)
        // A kept meter's state is restored into the new one so distances continue across a
        // recreate.
        val m = TripMeter(build).apply { from?.let { restoreFrom(it) } }
        // The chart view gets the track line and its cumulative distances.
        chartView = ChartView(this).apply { chart = build; meter = m; setTrack(t.lats, t.lons, trackCum) }
        meter = m
        side.addView(chartView)
        side.visibility = View.VISIBLE
    }

    /**
     * Redraws the panel every 500 ms as well as on each fix, so the time-based view keeps updating
     * between fixes.
     */
    private val navTicker = object : Runnable {
        override fun run() {
            renderNav()
            ui.postDelayed(this, 500)
        }
    }

    /** Puts the controller's view of the ride on the screen. */
    fun renderNav() {
        // Nothing is drawn without a running controller or while another panel is showing.
        val c = NavService.controller ?: return
        if (panelShown != R.id.panelNav) return
        // Asks the controller for its view at the current elapsed time.
        val v = c.view(SystemClock.elapsedRealtime())
        val next = v.next
        val arrow = requireViewById<ArrowView>(R.id.arrow)
        arrow.turn = next?.turn ?: Turn.STRAIGHT
        arrow.progress = v.progress.toFloat()
        // The arrow shows the roundabout exit for roundabouts and the level for dangers; every
        // other turn gets 0.
        arrow.exit = when (next?.turn) { Turn.ROUNDABOUT -> next.exit; Turn.DANGER -> next.level; else -> 0 }
        // The progress bar is found by its "bar" tag inside the HUD.
        requireViewById<View>(R.id.hud).findViewWithTag<BarView>("bar")!!.progress = v.progress.toFloat()
        // The distance is blanked once arrived.
        requireViewById<TextView>(R.id.hudDistance).text = if (v.arrived) "" else Units.cue(v.distToNext)
        requireViewById<TextView>(R.id.hudStreet).text = when {
            v.arrived -> getString(R.string.arrived)
            next == null -> ""
            // Notes and dangers show their phrase; turns show the street name or, when it is
            // empty, the spoken turn.
            next.turn == Turn.NOTE || next.turn == Turn.DANGER -> next.phrase()
            else -> next.name.ifEmpty { next.turn.spoken }
        }
        // The second cue of the current group, shown as "then …" only when there is one and the
        // ride has not arrived.
        val then = v.group.drop(1).firstOrNull()
        requireViewById<TextView>(R.id.turnChip).apply {
            text = then?.let { "then ${it.turn.spoken}" } ?: ""
            visibility = if (then == null || v.arrived) View.GONE else View.VISIBLE
        }
        requireViewById<CompassView>(R.id.hudCompass).apply { bearing = v.heading.toFloat(); invalidate() }
        requireViewById<TextView>(R.id.navRemaining).text = "${Units.distance(v.remaining)} · ${Units.time(v.etaSeconds)}"
        requireViewById<TextView>(R.id.navSpeed).text = Units.speed(v.speed)
        // The off-track panel appears only when off route and not arrived, with the distance and
        // compass point back to the route.
        requireViewById<View>(R.id.offPanel).visibility = if (v.onRoute || v.arrived) View.GONE else View.VISIBLE
        requireViewById<TextView>(R.id.offTrack).text = "${getString(R.string.off_track)} · ${Units.cue(v.offDist)} ${compassPoint(v.offBearing)}"
        // The meter moves along only while on route, but the chart's position marker follows every
        // render.
        meter?.let { m ->
            if (v.onRoute) m.onRoute(v.along)
            chartView?.apply { here(v.lat, v.lon, v.along); refresh(NavController.chimeLead(v.speed)) }
        }
    }

    /**
     * Normalises the bearing to 0–360, shifts it by half a sector and divides by 45. For example,
     * -10 gives 350, then 372.5 / 45 = 8.3, so sector 8 % 8 = 0 is "N"; 100 gives 122.5 / 45 =
     * 2.7, so sector 2 is "E".
     */
    private fun compassPoint(bearing: Double): String =
        listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[(((bearing % 360 + 360) % 360 + 22.5) / 45).toInt() % 8]

    /**
     * Returns to the edit panel when a track is still open, else to idle.
     */
    private fun endNav() {
        NavService.stop(this)
        setChart(null)
        drawRoute(null)
        show(if (track != null) R.id.panelEdit else R.id.panelIdle)
    }

    /**
     * Routes from the controller's last fix to the current route's last point, with the
     * controller's profile when its name matches one, else the saved profile.
     */
    private fun reroute() {
        val c = NavService.controller ?: return
        val f = c.lastFix ?: return toast(getString(R.string.need_location))
        val last = c.route.size - 1
        val p = Profile.values().firstOrNull { it.name == c.profileName } ?: prefs.profile
        val lats = doubleArrayOf(f.lat, c.route.lats[last]); val lons = doubleArrayOf(f.lon, c.route.lons[last])
        // Only the start is checked against the packs; the end is the current route's own end.
        if (packStore.packFor(f.lat, f.lon) == null) return toast(getString(R.string.outside_maps))
        work.execute {
            val mr = packStore.multiRouter()
            val r = mr.route(lats, lons, p)?.let { Route.fromGraphRoute(it, mr, p) }
            runOnUiThread {
                if (r == null) return@runOnUiThread toast(getString(R.string.no_route))
                // Keeps the destination and profile name but is built as a route, not a track, so
                // the chart is dropped.
                val n = NavController(r, false, c.destName, c.profileName, NavService.sink)
                // The new controller gets the fix before the service starts it.
                n.update(f)
                NavService.start(this, n)
                setChart(null)
                showNav(n)
            }
        }
    }

    /** Where a cue from the navigation panel is kept: the followed track, else a running recording. */
    private fun cueKeeper(): ((Cue) -> Unit)? = when {
        // A followed track with its track open takes the cue first; otherwise a running recording
        // does; otherwise there is nowhere to keep it.
        NavService.controller?.isTrack == true && track != null -> { c -> addTrackCue(c) }
        Recorder.running -> { c -> Recorder.addCue(c) }
        else -> null
    }

    /**
     * The keeper is checked both before the dialog and again on save, because navigation or
     * recording can end while the dialog is open.
     */
    private fun navCue() {
        val nowhere = "Cues are kept on a followed track or a recording"
        if (cueKeeper() == null) return toast(nowhere)
        val f = NavService.controller?.lastFix ?: return toast(getString(R.string.need_location))
        CueDialog.show(this, f.lat, f.lon, null, onSave = { c -> cueKeeper()?.let { it(c); toast("Cue added") } ?: toast(nowhere) })
    }

    /**
     * A journey that cannot be restored is only reported; End stops the service.
     */
    private fun offerResume(text: String) {
        AlertDialog.Builder(this).setTitle("Resume navigation?")
            .setPositiveButton("RESUME") { _, _ ->
                val c = NavController.restore(text, NavService.sink) ?: return@setPositiveButton toast("That journey could not be restored")
                startNav(c, null)
            }
            .setNegativeButton(R.string.end) { _, _ -> NavService.stop(this) }
            .show()
    }

    // ── Recording ───────────────────────────────────────────────────────

    private fun startRecording() {
        // A failed start is shown as a toast, and the strip is rendered either way.
        runCatching { Recorder.start(this) }.onFailure { toast(it.message ?: it.toString()) }
        renderRecording()
    }

    /**
     * The strip shows while recording, with distance, elapsed time and cue count.
     */
    private fun renderRecording() {
        val on = Recorder.running
        requireViewById<View>(R.id.recStrip).visibility = if (on) View.VISIBLE else View.GONE
        if (on) {
            // Whole seconds, e.g. 125000 ms gives 125 s and "2:05".
            val s = Recorder.elapsedMs / 1000
            requireViewById<TextView>(R.id.recStatus).text =
                "${Units.distance(Recorder.distance)} · ${"%d:%02d".format(s / 60, s % 60)} · ${plural(Recorder.cues.size, "cue")}"
        }
        // The recording's line is redrawn while recording, or when the open track is not a
        // recording. A stopped recording opened as a track keeps the line it last had.
        if (on || !trackIsRecording) source("rec")?.setGeoJson(line(Recorder.lats.toDoubleArray(), Recorder.lons.toDoubleArray()))
    }

    private fun recCue() {
        // Uses the recorder's last point when it has one, else the last GPS fix, else stops with a
        // toast.
        val lat = Recorder.lastLat.takeIf { !it.isNaN() } ?: lastFix?.latitude ?: return toast(getString(R.string.need_location))
        // Assumes the recorder's longitude is NaN whenever its latitude is, because only then was
        // lastFix checked above.
        val lon = Recorder.lastLon.takeIf { !it.isNaN() } ?: lastFix!!.longitude
        CueDialog.show(this, lat, lon, null, onSave = { Recorder.addCue(it) })
    }

    /**
     * An empty recording is discarded instead of opened.
     */
    private fun openRecording() {
        if (!Recorder.hasData) { Recorder.discard(this); renderRecording(); return toast("Nothing recorded") }
        // A recording has no route points or mode, so those are empty and null; its cues are
        // copied.
        openTrack(Gpx.Track(Recorder.defaultName(), Recorder.lats.toDoubleArray(), Recorder.lons.toDoubleArray(),
            DoubleArray(0), DoubleArray(0), null, Recorder.cues.toList()), recording = true)
        renderRecording()
    }

    // ── Tracks ──────────────────────────────────────────────────────────

    private fun pickTrack() {
        // Choosing a folder reopens this picker; a fetched code's GPX opens as an ordinary track.
        FilePicker.show(this, getString(R.string.track), listOf(".gpx"), "GPX tracks",
            onChooseFolder = { askFolder { pickTrack() } },
            onPick = { openGpxUri(it.uri) },
            onSystemPicker = { onDocument = { openGpxUri(it) }; openDocument.launch(arrayOf("*/*")) },
            extra = "FETCH CODE" to { Library.fetchCode(this) { _, gpx -> openGpx(gpx, recording = false) } },
            extra2 = "SCAN A CODE" to { scanCode.launch(Intent(this, ScanCodeActivity::class.java)) })
    }

    /**
     * Any read failure or missing stream ends in one toast.
     */
    private fun openGpxUri(uri: Uri) {
        val text = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
            ?: return toast("Could not read that file")
        openGpx(text, recording = false)
    }

    /**
     * Text that does not parse as GPX is refused with a toast.
     */
    fun openGpx(text: String, recording: Boolean) {
        val t = Gpx.parse(text) ?: return toast("Not a track")
        // A plan without its line is followed along its route points.
        openTrack(if (t.hasTrack) t else Gpx.Track(t.name, t.rteLats, t.rteLons, t.rteLats, t.rteLons, t.mode, t.cues, t.rteNames).also { it.chart = t.chart }, recording)
    }

    /**
     * Replaces any open track: recomputes the cumulative distances, copies the cues, draws it,
     * moves the camera to its first point when there is one, and shows the edit panel.
     */
    private fun openTrack(t: Gpx.Track, recording: Boolean) {
        track = t
        trackIsRecording = recording
        trackCum = Chart.cumulative(t.lats, t.lons)
        trackCues.clear()
        // The cues stay in file order here; only addTrackCue re-sorts.
        trackCues.addAll(t.cues)
        showTrack()
        if (t.lats.isNotEmpty()) map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(t.lats[0], t.lons[0])))
        show(R.id.panelEdit)
    }

    /**
     * The label shows the name, the length taken from the last cumulative distance (0 for an empty
     * track), and the cue count.
     */
    private fun showTrack() {
        val t = track ?: return
        requireViewById<TextView>(R.id.editLabel).text =
            "${t.name} · ${Units.distance(trackCum.lastOrNull() ?: 0.0)} · ${plural(trackCues.size, "cue")}"
        drawTrack()
    }

    /**
     * E.g. 0 gives "0 cues" and 1 gives "1 cue".
     */
    private fun plural(n: Int, word: String) = if (n == 1) "1 $word" else "$n ${word}s"

    /** How far along the open track the cue lies: the distance along the line to its nearest point. */
    fun trackOffset(c: Cue): Double {
        // With no open track every cue counts as offset 0, so sorting leaves the order alone.
        val t = track ?: return 0.0
        // Takes the first value of the nearest-point result as the distance along the line.
        return Chart.nearest(t.lats, t.lons, trackCum, c.lat, c.lon)[0]
    }

    /** Adds a cue to the open track, kept in track order. */
    fun addTrackCue(c: Cue) {
        // The whole list is re-sorted after each add; the comparator asks trackOffset for both
        // cues in every comparison.
        trackCues.add(c)
        trackCues.sortWith(CueOffsetComparator(this))
        showTrack()
    }

    /**
     * Lists the cues numbered from 1 in track order; picking one opens it for editing or deletion.
     */
    private fun listCues() {
        if (trackCues.isEmpty()) return toast("No cues yet: long-press the map to add one")
        val labels = trackCues.mapIndexed { i, c -> "${i + 1}. ${c.turn.spoken}${if (c.note.isEmpty()) "" else " — ${c.note}"}" }.toTypedArray()
        AlertDialog.Builder(this).setTitle(plural(trackCues.size, "cue"))
            .setItems(labels) { _, i ->
                val old = trackCues[i]
                CueDialog.show(this, old.lat, old.lon, old,
                    onSave = { c -> c.rally = c.rally ?: old.rally; trackCues.remove(old); addTrackCue(c) },
                    onDelete = { trackCues.remove(old); showTrack() })
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** The open track as it stands: its cues as edited, its chart and route points kept. */
    private fun currentTrack(): Gpx.Track? = track?.let { t ->
        Gpx.Track(t.name, t.lats, t.lons, t.rteLats, t.rteLons, t.mode, trackCues.toList(), t.rteNames).also { it.chart = t.chart }
    }

    /**
     * The same GPX text serves all three choices: save to a folder, publish, or share as a code.
     */
    private fun saveTrackMenu() {
        val t = currentTrack() ?: return
        val gpx = Gpx.writeShared(t)
        AlertDialog.Builder(this).setTitle(t.name)
            .setItems(arrayOf("SAVE", "PUBLISH", "SHARE CODE")) { _, i ->
                when (i) {
                    0 -> writeToFolder("${t.name}.gpx", gpx)
                    // Publishing passes whether the track is a recording.
                    1 -> Library.publish(this, t.name, gpx, trackIsRecording)
                    else -> ShareCode.show(this, gpx)
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Follows the track as edited, and needs at least two points to make a line.
     */
    private fun followTrack() {
        val t = currentTrack() ?: return
        if (t.lats.size < 2) return toast("This track has no line to follow")
        // The route is built from the edited cues, so cues added since opening are followed too.
        val route = Route.fromTrack(t.lats, t.lons, t.name, t.cues)
        // A track with no mode gets an empty profile name.
        startNav(NavController(route, true, t.name, t.mode ?: "", NavService.sink), t)
    }

    /**
     * Closing a track that came from a recording also discards that recording.
     */
    private fun closeTrack() {
        if (trackIsRecording) Recorder.discard(this)
        track = null
        trackIsRecording = false
        trackCues.clear()
        drawTrack()
        renderRecording()
        show(R.id.panelIdle)
    }

    // ── The roadbook library ────────────────────────────────────────────

    private fun browseLibrary() {
        // Searches the library within the map's visible bounds.
        val m = map ?: return
        val b = m.projection.visibleRegion.latLngBounds
        toast("Looking for roadbooks…")
        // The result comes back through a callback and is handled on the UI thread.
        Library.browse(b.longitudeWest, b.latitudeSouth, b.longitudeEast, b.latitudeNorth) { r ->
            runOnUiThread {
                r.onFailure { toast("Nothing found: ${it.message}") }
                r.onSuccess { items ->
                    source("library")?.setGeoJson(FeatureCollection.fromFeatures(items.map { item ->
                        Feature.fromGeometry(LineString.fromLngLats(item.line.map { Point.fromLngLat(it[0], it[1]) }))
                    }))
                    // The lines are drawn before this check, so an empty result also clears the
                    // lines of an earlier search.
                    if (items.isEmpty()) return@onSuccess toast("No roadbooks here yet")
                    // Each label joins name, length, cue count, mode, unpaved share and creation
                    // time, dropping empty parts. A NaN share is left out; 0.234 shows as "23%
                    // unpaved".
                    val labels = items.map { i ->
                        listOf(i.name, Units.distance(i.lengthM), plural(i.cues, "cue"), i.mode,
                            if (i.unpavedShare.isNaN()) "" else "${Math.round(i.unpavedShare * 100)}% unpaved", i.created)
                            .filter { it.isNotEmpty() }.joinToString(" · ")
                    }.toTypedArray()
                    // Picking a roadbook downloads it and opens it as an ordinary track, or
                    // reports the failure.
                    AlertDialog.Builder(this).setTitle("Roadbooks")
                        .setItems(labels) { _, i ->
                            Library.download(items[i]) { res ->
                                runOnUiThread { res.onSuccess { openGpx(it, recording = false) }.onFailure { toast("Download failed: ${it.message}") } }
                            }
                        }
                        .setNegativeButton(R.string.cancel, null).show()
                }
            }
        }
    }
}
