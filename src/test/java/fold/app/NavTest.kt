/*
 * Drives navigation end to end under Robolectric. go() routes from a GPS fix to a pinned street
 * and starts NavService. ride() then feeds fixes along straight lines, advancing the main looper
 * one second per fix. Each test then reads the screen, the service's static controller, the
 * checkpoint file, or private caches reached by reflection through field(). Order inside go()
 * matters: the maps are installed and a fix given before routing, and GO is pressed only once the
 * compare panel shows. The last test draws a CompassView on its own into a bitmap.
 */
package fold.app

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import fold.core.Turn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NavTest {
    /**
     * Reads a view's text as a plain string; requireViewById throws if the id is not found in the
     * activity.
     */
    private fun text(act: MainActivity, id: Int) = act.requireViewById<TextView>(id).text.toString()
    private fun shown(act: MainActivity, id: Int) = act.requireViewById<View>(id).visibility == View.VISIBLE

    /** Routes from the west end of Fast Road to Mill Street and presses GO, the service running. */
    private fun go(sound: Boolean = false): MainActivity {
        val act = Harness.start()
        Harness.installBoth(act)
        // With sound on, the voice must be ready before routing starts, because a later check
        // waits for the spoken "Right" phrase in the engine's cache.
        if (sound) { act.requireViewById<View>(R.id.btnSound).performClick(); Harness.waitFor("the voice") { Speech.ready } }
        Harness.fix(45.0, 7.001)
        act.showPin(44.996, 7.04, "Mill Street")
        act.requireViewById<View>(R.id.btnRouteHere).performClick()
        // The routes are not ready at once, so GO is pressed only after the compare panel is the
        // one shown.
        Harness.waitFor("the routes") { act.panelShown == R.id.panelCompare }
        act.requireViewById<View>(R.id.btnGo).performClick(); Harness.idle()
        Harness.runStarted(NavService::class.java)
        return act
    }

    /** Rides in a straight line from one point to another, a fix a second at 10 m/s. */
    private fun ride(lat0: Double, lon0: Double, lat1: Double, lon1: Double) {
        // One fix per 10 m at one fix per looper second gives 10 m/s. For 7.001 to 7.036 on lat
        // 45, the span is about 0.035 × 78,714 ≈ 2,755 m, so n = 275 and 276 fixes are sent. maxOf
        // keeps n at least 1, so the interpolation never divides by zero.
        val n = maxOf(1, (fold.core.Geo.fastDistance(lat0, lon0, lat1, lon1) / 10).toInt())
        for (i in 0..n) {
            // i runs over 0..n inclusive, so both endpoints are sent, and fix i sits at fraction
            // i/n of the way.
            Harness.fix(lat0 + (lat1 - lat0) * i / n, lon0 + (lon1 - lon0) * i / n)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
    }
    /**
     * Rides along one latitude, from one longitude to another.
     */
    private fun ride(lat: Double, from: Double, to: Double) = ride(lat, from, lat, to)

    /**
     * Reads a possibly private field by reflection, with owner null for a static field such as
     * Tone's cache. The cast is unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any?, cls: Class<*>, name: String): T = cls.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun aRideShowsTheTurnCountsDownAndCuesItAloud() {
        val act = go(sound = true)
        assertEquals(R.id.panelNav, act.panelShown)
        // The first leg ends just before 7.0365, where the second leg starts, so the distance read
        // here can be compared with the one read after 7.0398.
        ride(45.0, 7.001, 7.036)
        assertEquals(Turn.RIGHT, act.requireViewById<ArrowView>(R.id.arrow).turn)
        assertEquals("Mill Street", text(act, R.id.hudStreet))
        val far = text(act, R.id.hudDistance)
        ride(45.0, 7.0365, 7.0398)
        // The distance label must differ between the two reads; the message shows both values if
        // it does not.
        assertTrue("$far then ${text(act, R.id.hudDistance)}", text(act, R.id.hudDistance) != far)
        // Pips on the approach and the turn chime, and the phrase handed to the voice.
        val tones = field<Map<String, *>>(null, Tone::class.java, "cache").keys
        // The keys of Tone's static cache name the tones built so far: at least one starting with
        // "pip" and one named "turn" must be there.
        assertTrue(tones.toString(), tones.any { it.startsWith("pip") } && "turn" in tones)
        val engine = field<Any>(Speech, Speech::class.java, "engine")
        // Holds the lock of the engine's cache map while reading it, and repeats until a "Right"
        // entry appears.
        Harness.waitFor("the voice") { synchronized(field<Any>(engine, engine.javaClass, "cache")) { field<Map<String, *>>(engine, engine.javaClass, "cache").containsKey("Right") } }
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification is posted; its android.text extra must
        // carry the "Right" instruction.
        val note = shadowOf(nm).allNotifications.single().extras.getCharSequence("android.text").toString()
        assertTrue(note, note.contains("Right"))
    }

    @Test
    fun offRouteAndBackThenArrival() {
        val act = go()
        ride(45.0, 7.001, 7.004)
        ride(45.0012, 7.0045, 7.0050)                               // about 130 m north of Fast Road
        assertTrue(shown(act, R.id.offPanel))
        // The message must start with the off-track string and, while the rider is north of the
        // road, end in " S".
        assertTrue(text(act, R.id.offTrack), text(act, R.id.offTrack).startsWith(act.getString(R.string.off_track)) && text(act, R.id.offTrack).endsWith(" S"))
        // Back on the road at lat 45.0, the off-track panel must hide.
        ride(45.0, 7.0052, 7.006)
        assertFalse(shown(act, R.id.offPanel))
        ride(45.0, 7.0061, 7.04)
        // Then south along lon 7.04 to the destination's latitude, where the street line must read
        // the arrived string.
        ride(45.0, 7.04, 44.996, 7.04)
        assertEquals(act.getString(R.string.arrived), text(act, R.id.hudStreet))
    }

    @Test
    fun rerouteFromOffTheRouteAndEndRemovesTheCheckpoint() {
        val act = go()
        ride(45.0, 7.001, 7.003)
        ride(45.0012, 7.0035, 7.004)
        // Keeps the old controller so the wait below can tell, by identity, when the reroute has
        // replaced it.
        val before = NavService.controller
        act.requireViewById<View>(R.id.btnReroute).performClick()
        Harness.waitFor("the new route") { NavService.controller !== before }
        assertEquals("Mill Street", NavService.controller!!.destName)
        // Only after 31 seconds of looper time is the checkpoint file expected to exist.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertTrue(NavService.checkpointFile(act).exists())
        // End must delete the checkpoint and clear the controller, so no resume is left behind.
        act.requireViewById<View>(R.id.btnEnd).performClick(); Harness.idle()
        assertEquals(R.id.panelIdle, act.panelShown)
        assertFalse(NavService.checkpointFile(act).exists())
        assertNull(NavService.controller)
    }

    @Test
    fun aCheckpointLeftBehindResumesAtItsPlace() {
        val act = go()
        ride(45.0, 7.001, 7.01)
        // The checkpoint text and the distance along the route are taken at the same clock
        // reading, so they can be compared after the resume.
        val text = NavService.controller!!.checkpoint(android.os.SystemClock.elapsedRealtime())
        val along = NavService.controller!!.view(android.os.SystemClock.elapsedRealtime()).along
        // After the reset, the checkpoint text is written back by hand, so the fresh MainActivity
        // built below finds it when it starts.
        Harness.reset()
        NavService.checkpointFile(act).writeText(text)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get(); Harness.idle()
        Harness.press(android.content.DialogInterface.BUTTON_POSITIVE)              // RESUME
        assertEquals(R.id.panelNav, again.panelShown)
        assertNotNull(NavService.controller)
        // The resumed position must lie within 15 m, along the route, of where the checkpoint was
        // taken.
        assertEquals(along, NavService.controller!!.view(android.os.SystemClock.elapsedRealtime()).along, 15.0)
    }

    @Test
    fun aPlainRouteTakesNoCueItWouldDrop() {
        val act = go()
        ride(45.0, 7.001, 7.003)
        // On a plain route, pressing the cue button must give a toast and open no dialog.
        act.requireViewById<View>(R.id.btnNavCue).performClick(); Harness.idle()
        assertEquals("Cues are kept on a followed track or a recording", Harness.toast(act))
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())
    }

    @Test
    fun rerouteOffAFollowedTrackKeepsItsModeAndDropsItsChart() {
        val act = Harness.start()
        Harness.installBoth(act)
        // A ride along Fast Road and Bridge Street, charted, for bicycles: no bike may take Fast Road.
        act.openGpx(fold.core.Gpx.writeShared(fold.core.Gpx.Track("Bridge", DoubleArray(31) { 45.0 }, DoubleArray(31) { 7.0 + it * 0.001 },
            DoubleArray(0), DoubleArray(0), "RIDE", listOf(fold.core.Cue(45.0, 7.025, Turn.LEFT, "bridge"))).also { it.chart = "{}" }), recording = false)
        // Following the charted track shows the navSide panel, which the reroute below must hide.
        act.requireViewById<View>(R.id.btnEditFollow).performClick(); Harness.idle()
        Harness.runStarted(NavService::class.java)
        assertTrue(shown(act, R.id.navSide))
        // Rides 0.0012° north of the track, off it, before asking for a new route.
        ride(45.0012, 7.003, 7.004)
        val before = NavService.controller
        act.requireViewById<View>(R.id.btnReroute).performClick()
        Harness.waitFor("the new route") { NavService.controller !== before }
        // The new route leaves lat 45 northward past 45.005, which shows the bicycle rule carried
        // over into the reroute.
        assertTrue(NavService.controller!!.route.lats.any { it > 45.005 })            // over Hill Lane
        assertFalse(shown(act, R.id.navSide))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theCompassDrawsItsNorthLabelInsideTheView() {
        // Lays the view out at 96 × 96 px with no parent, so that draw() has a size.
        val compass = CompassView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 96, 96) }
        val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        compass.draw(Canvas(bmp))
        val px = IntArray(96 * 96).also { bmp.getPixels(it, 0, 96, 0, 0, 96, 96) }
        val ink = compass.context.getColor(R.color.ink)            // only the label is drawn in ink
        // More than 30 pixels exactly matching the ink colour show that the label landed inside
        // the bitmap.
        assertTrue(px.count { it == ink } > 30)
    }
}
