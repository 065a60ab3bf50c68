/*
 * Round-trips tracks through sharing. In one test a track is shown as a series of QR frames, each
 * frame is drawn to a PNG, and the frames are scanned back. In others, tracks are parked or
 * published on a local server and fetched back by code or by browsing. A server started in a test
 * is kept in a field so that stop() in @After shuts it down even when an assertion fails. track()
 * builds the shared sample with a rally cue and a chart, so each test can check that both survive.
 */
package fold.app

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import fold.core.Cue
import fold.core.Geo
import fold.core.Gpx
import fold.core.Turn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * Stays null unless a test starts a server, and then stop() does nothing.
     */
    private var server: fold.standin.StandInServer? = null
    @After fun stop() { server?.stop() }

    /** A 3 km line north along lon 7 with a rally cue and a chart. */
    private fun track(name: String = "Col") = Gpx.Track(name, DoubleArray(301) { 45.0 + it * 0.0001 }, DoubleArray(301) { 7.0 + (it % 7) * 0.00001 },
        DoubleArray(0), DoubleArray(0), "RIDE",
        listOf(Cue(45.01, 7.0, Turn.DANGER, "gravel", 3).also { it.rally = """{"caution":2,"info":"washout"}""" }, Cue(45.02, 7.0, Turn.LEFT, "")))
        .also { it.chart = """{"layout":"B","scale":1}""" }

    /**
     * Sums fastDistance over consecutive point pairs, so the length includes the small zigzag in
     * longitude and not only the northward span.
     */
    private fun length(t: Gpx.Track) = (1 until t.lats.size).sumOf { Geo.fastDistance(t.lats[it - 1], t.lons[it - 1], t.lats[it], t.lons[it]) }

    /**
     * Collects every view of the given class in the tree, depth-first, including the root itself.
     */
    private fun <T : View> find(v: View, cls: Class<T>): List<T> = when {
        cls.isInstance(v) -> listOf(cls.cast(v))
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it), cls) }
        else -> emptyList()
    }

    @Test
    fun qrFramesOfATrackScanBackIntoTheSameTrack() {
        val act = Harness.start()
        act.openGpx(Gpx.writeShared(track()), recording = false)
        act.requireViewById<View>(R.id.btnEditSave).performClick(); Harness.idle()
        Harness.pickItem(2)                                                 // SHARE CODE
        val shown = Robolectric.buildActivity(ShareCodeActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val view = find(shown.window.decorView, ShareCodeActivity.CodeView::class.java).single()
        // The frames it shows, each drawn to an image as a screen would show it.
        val frames = Harness.tempDir("frames")
        // Each distinct frame is kept once, in the order first seen; the set's size numbers the
        // files.
        val seen = LinkedHashSet<String>()
        repeat(40) {
            // Each of the 40 rounds advances 200 ms of looper time and sleeps 20 ms of real time,
            // covering 8 s of looper time in all.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(20)
            val qr = view.code ?: return@repeat
            // The key is the module grid as a bit string, read row by row: index it maps to x = it
            // % size and y = it / size.
            val key = (0 until qr.size * qr.size).joinToString("") { if (qr.dark(it % qr.size, it / qr.size)) "1" else "0" }
            if (!seen.add(key)) return@repeat
            // Each module becomes 4 × 4 pixels, with a white border 4 modules wide on every side.
            // For example, a 25-module code gives (25 + 8) × 4 = 132 px.
            val side = (qr.size + 8) * 4
            val img = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until side) for (x in 0 until side) {
                // Maps a pixel to a module: x = 20 gives 20 / 4 − 4 = 1. Border pixels map outside
                // 0 until size and stay white.
                val mx = x / 4 - 4; val my = y / 4 - 4
                img.setRGB(x, y, if (mx in 0 until qr.size && my in 0 until qr.size && qr.dark(mx, my)) 0 else 0xFFFFFF)
            }
            ImageIO.write(img, "png", File(frames, "frame%03d.png".format(seen.size)))
        }
        shown.finish()
        // The property points the camera at the folder of frames, and the camera permission is
        // granted before the scan starts.
        System.setProperty("fold.camera.dir", frames.path)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        // SCAN A CODE, with the camera stand-in looking at those images.
        act.requireViewById<View>(R.id.btnTrack).performClick(); Harness.idle()
        Harness.pressLabel("SCAN A CODE")
        // The scan is started for a result; the test builds that activity from the intent and
        // hands its result back to act by hand.
        val asked = shadowOf(act).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(ScanCodeActivity::class.java, asked.intent).setup().get()
        Harness.waitFor("the scan") { shadowOf(scan).resultIntent != null }
        shadowOf(act).receiveResult(asked.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        Harness.idle()
        assertEquals(R.id.panelEdit, act.panelShown)
        // The result intent names a file that holds the decoded GPX.
        val back = Gpx.parse(File(shadowOf(scan).resultIntent.getStringExtra("file")!!).readText())!!
        assertEquals("Col", back.name)
        assertEquals("""{"layout":"B","scale":1}""", back.chart)
        assertEquals("""{"caution":2,"info":"washout"}""", back.cues[0].rally)
        // The point count must match, and the chart and rally strings must come back unchanged.
        assertEquals(track().lats.size, back.lats.size)
        assertTrue(act.requireViewById<TextView>(R.id.editLabel).text.endsWith("2 cues"))
    }

    @Test
    fun aFetchedCodeOpensItsTrackAndAWrongOneShowsTheServersError() {
        val library = Harness.tempDir("library")
        File(library, "col.gpx").writeText(Gpx.writeShared(track("Parked Col")))
        server = Harness.server(library = library)
        // The one file in the library folder is parked on the server under a single code, read
        // here from parked.
        val code = server!!.parked.keys.single()
        val act = Harness.start()
        fun fetch(c: String) {
            act.requireViewById<View>(R.id.btnTrack).performClick(); Harness.idle()
            Harness.pressLabel("FETCH CODE")
            find(Harness.dialog().window!!.decorView, EditText::class.java).single().setText(c)
            Harness.press(DialogInterface.BUTTON_POSITIVE)
        }
        // A made-up code must bring up an error dialog titled "Nothing fetched" that shows the
        // server's message.
        fetch("ZZZ999")
        Harness.waitFor("the answer") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.let { d -> find(d.window!!.decorView, TextView::class.java).any { it.text.toString() == "Nothing fetched" } } == true }
        assertTrue(find(Harness.dialog().window!!.decorView, TextView::class.java).any { it.text.toString() == "No roadbook is parked under that code" })
        Harness.dialog().dismiss()
        // The real code typed in lower case must still open the track.
        fetch(code.lowercase())
        Harness.waitFor("the track") { act.panelShown == R.id.panelEdit }
        assertTrue(act.requireViewById<TextView>(R.id.editLabel).text.startsWith("Parked Col"))
    }

    @Test
    fun aPublishedRoadbookIsFoundByBrowsingAndOpens() {
        server = Harness.server()
        val act = Harness.start()
        act.openGpx(Gpx.writeShared(track()), recording = false)
        act.requireViewById<View>(R.id.btnEditSave).performClick(); Harness.idle()
        Harness.pickItem(1)                                                 // PUBLISH
        // Picks the "Trim 500 m" option; its effect on length is checked at the end.
        find(Harness.dialog().window!!.decorView, RadioButton::class.java).first { it.text.startsWith("Trim 500 m") }.isChecked = true
        Harness.press(DialogInterface.BUTTON_POSITIVE)
        Harness.waitFor("the publish") { find(Harness.dialog().window!!.decorView, TextView::class.java).any { it.text.contains("https://fold-library.example/r/") } }
        Harness.dialog().dismiss()
        act.requireViewById<View>(R.id.btnEditCancel).performClick(); Harness.idle()

        act.requireViewById<View>(R.id.btnMaps).performClick(); Harness.idle()
        Harness.pressLabel("BROWSE ROADBOOKS")
        Harness.waitFor("the roadbooks") { Harness.dialog().listView?.adapter?.count == 1 }
        Harness.pickItem(0)
        Harness.waitFor("the download") { act.panelShown == R.id.panelEdit }
        val opened = act.requireViewById<TextView>(R.id.editLabel).text.toString()
        val published = Gpx.parse(java.net.URL("https://fold-library.example/api/roadbooks/rb1.gpx").readText())!!
        // The published track must be 1000 m shorter, within 5 m, which matches 500 m trimmed from
        // each end.
        assertEquals(length(track()) - 1000.0, length(published), 5.0)
        // The opened label must contain the published length as Units.distance formats it.
        assertTrue(opened, opened.contains(Units.distance(length(published))))
    }
}
