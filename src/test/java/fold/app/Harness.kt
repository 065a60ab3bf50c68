package fold.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import fold.core.TestGraph
import fold.standin.FolderDocumentsProvider
import fold.standin.StandInServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** What the app tests share: the documents folder, packs, the stand-in server, dialogs and fixes. */
object Harness {
    fun tempDir(name: String): File = Files.createTempDirectory(name).toFile()

    /** Ends what an earlier test left running in the app's singletons. */
    fun reset() {
        val app = RuntimeEnvironment.getApplication()
        if (NavService.controller != null) NavService.stop(app)
        if (Recorder.running || Recorder.hasData) { Recorder.stop(app); Recorder.discard(app) }
        Tone.enabled = false; Speech.enabled = false
    }

    /** Registers the documents stand-in over [dir] and starts the app on it. */
    fun start(dir: File = tempDir("docs")): MainActivity {
        reset()
        FolderDocumentsProvider.root = dir
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = FolderDocumentsProvider.AUTHORITY; exported = true; grantUriPermissions = true
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return screen.get()
    }

    /** The last screen started; after a recreate (night, rotation) its get() is the new activity. */
    lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>

    /** Answers the folder picker the activity started with the documents folder. */
    fun answerFolderPicker(act: Activity) {
        val asked = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.tree)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        idle()
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Creates and starts the service the app last asked for, as the system would. */
    fun <T : android.app.Service> runStarted(cls: Class<T>) =
        Robolectric.buildService(cls, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create().startCommand(0, 1)

    /** Runs the main looper until [done] holds, for work handed to other threads. */
    fun waitFor(what: String = "the app", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        error("Timed out waiting for $what")
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun press(which: Int) { dialog().getButton(which).performClick(); idle() }

    fun pressLabel(label: String) {
        fun find(v: android.view.View): android.view.View? = when {
            v is android.widget.Button && v.text.toString() == label -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(dialog().window!!.decorView)!!.performClick(); idle()
    }

    /** Picks row [i] of the dialog's list, its own or one in its view. */
    fun pickItem(i: Int) {
        fun find(v: android.view.View): android.widget.ListView? = when (v) {
            is android.widget.ListView -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        (dialog().listView ?: find(dialog().window!!.decorView))!!.performItemClick(null, i, 0); idle()
    }

    fun toast(act: MainActivity) = act.requireViewById<android.widget.TextView>(R.id.toast).text.toString()

    /** Feeds a GPS fix to every listener of the location manager. */
    fun fix(lat: Double, lon: Double, speed: Float = 10f, bearing: Float = 90f, accuracy: Float = 5f, atMs: Long = SystemClock.elapsedRealtime()) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.speed = speed; this.bearing = bearing; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = atMs * 1_000_000
        })
        idle()
    }

    // ── Packs: two adjacent road packs joined at OSM node 100 (lat 45, lon 7.02) ──

    /**
     * West: Fast Road (no bikes) along lat 45 from lon 7.0 to 7.02, a slow Hill Lane over lat 45.01,
     * and Island Road, joined to nothing.
     */
    fun westPack(file: File, name: String = "West", created: String = "2026-12-01") = pack(file, name, 44.99, 7.0, 45.02, 7.02, TestGraph().apply {
        val a = node(45.0, 7.0, 1); val b = node(45.01, 7.01, 2); val j = node(45.0, 7.02, 100)
        edge(a, j, 0, "Fast Road"); edge(a, b, 14, "Hill Lane"); edge(b, j, 14, "Hill Lane")
        edge(node(45.018, 7.0, 3), node(45.018, 7.004, 4), 4, "Island Road")
    }.bytes(), "p\tWest Village\tWest\t450000000\t70000000\ns\tFast Road\tWest Village\t450000000\t70100000\n", created = created)

    /** East: Bridge Street from the shared node to lon 7.04, then a right turn into Mill Street. */
    fun eastPack(file: File, name: String = "East") = pack(file, name, 44.99, 7.02, 45.02, 7.04, TestGraph().apply {
        val j = node(45.0, 7.02, 100); val e = node(45.0, 7.04, 7); val s = node(44.995, 7.04, 8)
        edge(j, e, 2, "Bridge Street"); edge(e, s, 4, "Mill Street")
    }.bytes(), "s\tBridge Street\tEast Town\t450000000\t70300000\ns\tMill Street\tEast Town\t449970000\t70400000\n")

    fun pack(file: File, name: String, minLat: Double, minLon: Double, maxLat: Double, maxLon: Double,
             graph: ByteArray, search: String, withManifest: Boolean = true, created: String = "2026-12-01"): File {
        ZipOutputStream(file.outputStream()).use { z ->
            fun put(n: String, b: ByteArray) { z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() }
            if (withManifest) put("pack.txt", "name=$name\nformat=2\nbbox=$minLat,$minLon,$maxLat,$maxLon\ncreated=$created\n".toByteArray())
            put("tiles.pmtiles", ByteArray(64 * 1024) { it.toByte() })
            put("graph.bin", graph)
            put("search.tsv", search.toByteArray())
        }
        return file
    }

    /** Installs the two packs straight through PackStore and restarts the map on them. */
    fun installBoth(act: MainActivity) {
        val dir = tempDir("packs")
        act.packStore.import_(android.net.Uri.fromFile(westPack(File(dir, "west.mappack")))) {}
        act.packStore.import_(android.net.Uri.fromFile(eastPack(File(dir, "east.mappack")))) {}
        act.refreshMap()
        idle()
    }

    fun server(packs: File = tempDir("catalog"), library: File = tempDir("library")) = StandInServer(packs, library).start()

}
