package fold.app

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Polygon
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapsTest {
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
        assertTrue(Harness.dialog().getButton(DialogInterface.BUTTON_POSITIVE).text.startsWith("IMPORT ALL (2)"))
        Harness.press(DialogInterface.BUTTON_POSITIVE)
        Harness.waitFor("the import") { act.packStore.packs.size == 2 && Harness.toast(act).startsWith("Installed") }
        val style = act.map!!.style!!
        assertTrue(style.sourceIds.containsAll(listOf("pack0", "pack1")))
        // No fog cell lies inside a pack's box.
        val fog = style.getSourceAs<GeoJsonSource>("fog")!!.features.features()!!
        assertFalse(fog.any { f ->
            val ring = (f.geometry() as Polygon).coordinates()[0]
            val lat = ring.map { it.latitude() }.average(); val lon = ring.map { it.longitude() }.average()
            act.packStore.packs.any { it.contains(lat, lon) }
        })
    }

    @Test
    fun aZipWithoutPackTxtIsRefused() {
        val docs = Harness.tempDir("docs")
        Harness.pack(File(docs, "bad.mappack"), "Bad", 0.0, 0.0, 1.0, 1.0, ByteArray(8), "", withManifest = false)
        val act = Harness.start(docs)
        act.importPacks(listOf(android.net.Uri.fromFile(File(docs, "bad.mappack"))))
        Harness.waitFor("the import") { Harness.toast(act).isNotEmpty() }
        assertEquals("Not a .mappack (no pack.txt)", Harness.toast(act))
        assertTrue(act.packStore.packs.isEmpty())
    }

    @Test
    fun aCatalogDownloadCancelledHalfWayResumesFromItsPartFile() {
        val catalog = Harness.tempDir("catalog")
        val size = Harness.westPack(File(catalog, "west.mappack")).length()
        server = Harness.server(catalog)
        val act = Harness.start()
        server!!.holdAfter = size / 2
        Catalog.show(act, act.packStore) { act.refreshMap() }
        Harness.waitFor("the catalog") { Harness.dialog().window!!.decorView.let { find(it, "West") } != null }
        find(Harness.dialog().window!!.decorView, "West")!!.performClick(); Harness.idle()
        Harness.press(DialogInterface.BUTTON_POSITIVE)          // download the chosen kinds
        Harness.waitFor("half the pack") { File(act.cacheDir, "downloads/west.mappack.part").length() >= size / 2 }
        Harness.pressLabel("CANCEL")
        server!!.release()
        Harness.waitFor("the pause") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.startsWith("Paused") == true }
        val kept = File(act.cacheDir, "downloads/west.mappack.part").length()
        assertTrue(kept in 1 until size)

        Catalog.show(act, act.packStore) { act.refreshMap() }
        Harness.waitFor("the catalog") { find(Harness.dialog().window!!.decorView, "West") != null }
        find(Harness.dialog().window!!.decorView, "West")!!.performClick(); Harness.idle()
        Harness.press(DialogInterface.BUTTON_POSITIVE)
        Harness.waitFor("the install") { act.packStore.packs.any { it.name == "West" } }
        assertEquals(listOf(null, "bytes=$kept-"), server!!.ranges)
    }

    @Test
    fun deletesAPack() {
        val act = Harness.start()
        Harness.installBoth(act)
        val west = act.packStore.packs.first { it.name == "West" }
        act.packStore.delete(west)
        assertEquals(listOf("East"), act.packStore.packs.map { it.name })
        assertFalse(west.dir.exists())
    }

    @Test
    fun nightAndLock() {
        val act = Harness.start()
        act.requireViewById<View>(R.id.btnNight).performClick(); Harness.idle()
        assertTrue(Prefs(act).night)
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
        act.requireViewById<View>(R.id.btnLock).performClick(); Harness.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Prefs(act).orientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.requestedOrientation)
        act.requireViewById<View>(R.id.btnLock).performClick(); Harness.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.requestedOrientation)
    }

    private fun find(v: View, text: String): View? = when {
        v is android.widget.TextView && v.text.toString().startsWith(text) -> (v.parent as? View)?.takeIf { it.isClickable } ?: v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
