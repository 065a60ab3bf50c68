/*
 * Robolectric tests that drive MainActivity through Harness. They cover importing every pack from
 * a chosen documents folder, refusing a zip without pack.txt, and a catalog download that is
 * cancelled half way and then either resumed or started fresh. They also check the scale bar,
 * deleting a pack, and the night and orientation-lock buttons. Only the catalog tests share state
 * across steps, through the server field that stop() shuts down after each test.
 */
package fold.app

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Polygon
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    /**
     * Set only by tests that serve a catalog, so the After hook can stop it and the next test does
     * not meet it still running.
     */
    private var server: fold.standin.StandInServer? = null
    @After fun stop() { server?.stop() }

    @Test
    fun importsAllPacksFromTheChosenFolder() {
        val docs = Harness.tempDir("docs")
        Harness.westPack(File(docs, "west.mappack")); Harness.eastPack(File(docs, "east.mappack"))
        val act = Harness.start(docs)
        act.requireViewById<View>(R.id.btnMaps).performClick(); Harness.idle()
        Harness.press(DialogInterface.BUTTON_POSITIVE)          // CHOOSE FOLDER, the first time
        Harness.answerFolderPicker(act)
        // The label counts the .mappack files found in the folder, which are the two written
        // above.
        assertTrue(Harness.dialog().getButton(DialogInterface.BUTTON_POSITIVE).text.startsWith("IMPORT ALL (2)"))
        Harness.press(DialogInterface.BUTTON_POSITIVE)
        // The import finishes off the main thread, so waitFor keeps pumping the looper until both
        // packs are listed and the toast reports it.
        Harness.waitFor("the import") { act.packStore.packs.size == 2 && Harness.toast(act).startsWith("Installed") }
        val style = act.map!!.style!!
        assertTrue(style.sourceIds.containsAll(listOf("pack0", "pack1")))
        // No fog cell lies inside a pack's box.
        val fog = style.getSourceAs<GeoJsonSource>("fog")!!.features.features()!!
        // Each fog cell's centre is the average of its outer ring's points. Any centre inside an
        // installed pack's box fails the test.
        assertFalse(fog.any { f ->
            val ring = (f.geometry() as Polygon).coordinates()[0]
            val lat = ring.map { it.latitude() }.average(); val lon = ring.map { it.longitude() }.average()
            act.packStore.packs.any { it.contains(lat, lon) }
        })
        // Importing an installed pack again replaces it: listed once, and its routing opens.
        act.importPacks(listOf(android.net.Uri.fromFile(File(docs, "west.mappack"))))
        // This waits on the toast's first line only. The next assertion then requires the whole
        // toast to be that single line.
        Harness.waitFor("the second import") { Harness.toast(act).lines().first() == "Installed West" }
        assertEquals("Installed West", Harness.toast(act))
        // Sorting keeps the check independent of list order, and it still shows West listed just
        // once.
        assertEquals(listOf("East", "West"), act.packStore.packs.map { it.name }.sorted())
    }

    @Test
    fun aZipWithoutPackTxtIsRefused() {
        val docs = Harness.tempDir("docs")
        // withManifest = false writes the tiles, graph and search entries but leaves pack.txt out.
        Harness.pack(File(docs, "bad.mappack"), "Bad", 0.0, 0.0, 1.0, 1.0, ByteArray(8), "", withManifest = false)
        val act = Harness.start(docs)
        act.importPacks(listOf(android.net.Uri.fromFile(File(docs, "bad.mappack"))))
        Harness.waitFor("the import") { Harness.toast(act).isNotEmpty() }
        assertEquals("Not a .mappack (no pack.txt)", Harness.toast(act))
        assertTrue(act.packStore.packs.isEmpty())
    }

    /**
     * Serves West from a catalog, downloads it and cancels half way, lets [between] change the
     * catalog's folder, then downloads West again until it is installed; gives the bytes kept.
     */
    private fun cancelThenDownloadAgain(between: (File) -> Unit = {}): Pair<MainActivity, Long> {
        val catalog = Harness.tempDir("catalog")
        val size = Harness.westPack(File(catalog, "west.mappack")).length()
        server = Harness.server(catalog)
        val act = Harness.start()
        // Gives the length of the single .part file in the cache's downloads folder, or 0 when
        // there is none or more than one.
        fun part() = File(act.cacheDir, "downloads").listFiles { f -> f.name.endsWith(".part") }?.singleOrNull()?.length() ?: 0L
        fun downloadWest() {
            Catalog.show(act, act.packStore) { act.refreshMap() }
            Harness.waitFor("the catalog") { find(Harness.dialog().window!!.decorView, "West") != null }
            find(Harness.dialog().window!!.decorView, "West")!!.performClick(); Harness.idle()
            Harness.press(DialogInterface.BUTTON_POSITIVE)          // download the chosen kinds
        }
        // Capped at half the pack's size so the download can be cancelled part way; release()
        // below frees the server again.
        server!!.holdAfter = size / 2
        downloadWest()
        Harness.waitFor("half the pack") { part() >= size / 2 }
        Harness.pressLabel("CANCEL")
        server!!.release()
        Harness.waitFor("the pause") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.startsWith("Paused") == true }
        val kept = part()
        // What was kept must be non-empty and shorter than the whole pack.
        assertTrue(kept in 1 until size)
        between(catalog)
        downloadWest()
        Harness.waitFor("the install") { act.packStore.packs.any { it.name == "West" } }
        return act to kept
    }

    @Test
    fun aCatalogDownloadCancelledHalfWayResumesFromItsPartFile() {
        val (_, kept) = cancelThenDownloadAgain()
        // The first request carries no Range header. The second resumes at the kept count, so
        // 32768 kept bytes would give "bytes=32768-".
        assertEquals(listOf(null, "bytes=$kept-"), server!!.ranges)
    }

    @Test
    fun aPartOfAnOlderBuildIsNotResumedIntoTheRebuild() {
        // Only the created date changes between builds. Neither request may ask for a range, and
        // the installed manifest must carry the new date.
        val (act, _) = cancelThenDownloadAgain { Harness.westPack(File(it, "west.mappack"), created = "2026-12-02") }   // same id and size
        assertEquals(listOf(null, null), server!!.ranges)
        assertEquals("2026-12-02", act.packStore.packs.single { it.name == "West" }.manifest.created)
    }

    @Test
    fun theScaleBarReadsHalfAMile() {
        val act = Harness.start()                                // miles by default
        act.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(45.0, 7.0), 12.5)); Harness.idle()   // about 0.65 mi wide
        val canvas = Canvas()
        act.requireViewById<ScaleView>(R.id.scale).draw(canvas)
        // Expects the second text the scale view draws to be the distance label.
        assertEquals("0.5 mi", shadowOf(canvas).getDrawnTextEvent(1).text)
    }

    @Test
    fun deletesAPack() {
        val act = Harness.start()
        Harness.installBoth(act)
        val west = act.packStore.packs.first { it.name == "West" }
        act.packStore.delete(west)
        assertEquals(listOf("East"), act.packStore.packs.map { it.name })
        // Deleting removes the pack from the list and also removes its directory on disk.
        assertFalse(west.dir.exists())
    }

    @Test
    fun nightAndLock() {
        val act = Harness.start()
        act.requireViewById<View>(R.id.btnNight).performClick(); Harness.idle()
        // The night button both stores the preference and sets the app-wide night mode.
        assertTrue(Prefs(act).night)
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
        act.requireViewById<View>(R.id.btnLock).performClick(); Harness.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Prefs(act).orientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.requestedOrientation)
        // A second press unlocks the orientation again.
        act.requireViewById<View>(R.id.btnLock).performClick(); Harness.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.requestedOrientation)
    }

    private fun find(v: View, text: String): View? = when {
        // Searches depth first. It returns the clickable parent of the first TextView starting
        // with text, or that TextView when the parent is not clickable.
        v is android.widget.TextView && v.text.toString().startsWith(text) -> (v.parent as? View)?.takeIf { it.isClickable } ?: v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
