/*
 * Covers recording, recovery, editing and following of GPX tracks. Recording tests send fixes with
 * one second of looper time each and add cues on the way; stopping opens the editor. saveInto()
 * then writes through the folder chosen in the picker, which is answered only the first time.
 * Recovery tests write Recorder's recovery file before the app starts. The follow tests open
 * charted() and read ChartView's meter, and the last test calls Chart.forTrack directly.
 */
package fold.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import fold.core.Chart
import fold.core.ChartRow
import fold.core.Cue
import fold.core.Gpx
import fold.core.Turn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TracksTest {
    private fun click(act: MainActivity, id: Int) { act.requireViewById<View>(id).performClick(); Harness.idle() }
    /**
     * The editLabel text is where the tests read the track name and its cue count.
     */
    private fun label(act: MainActivity) = act.requireViewById<TextView>(R.id.editLabel).text.toString()

    /** A line east along lat 45 with cues at 7.005, 7.015 and 7.025 and a chart. */
    private fun charted(): String = Gpx.writeShared(Gpx.Track("Ridge", DoubleArray(31) { 45.0 }, DoubleArray(31) { 7.0 + it * 0.001 },
        DoubleArray(0), DoubleArray(0), "RIDE", listOf(7.005, 7.015, 7.025).mapIndexed { i, lon -> Cue(45.0, lon, Turn.LEFT, "cue ${i + 1}") })
        .also { it.chart = """{"layout":"A"}""" })

    /** Opens the charted track and follows it, the navigation service running. */
    private fun followCharted(): MainActivity {
        val act = Harness.start()
        act.openGpx(charted(), recording = false)
        click(act, R.id.btnEditFollow)
        Harness.runStarted(NavService::class.java)
        return act
    }

    private fun saveInto(act: MainActivity, docs: File, name: String): Gpx.Track {
        click(act, R.id.btnEditSave)
        Harness.pickItem(0)                                             // SAVE
        // The folder picker is answered only while no URI permission is held, so a later save in
        // the same test goes straight to the file.
        if (act.contentResolver.persistedUriPermissions.isEmpty()) Harness.answerFolderPicker(act)
        // Parses the named file in docs; a parse failure throws at the !!.
        return Gpx.parse(File(docs, name).readText())!!
    }

    @Test
    fun aRecordingWithTwoCuesStopsIntoTheEditorAndSaves() {
        val docs = Harness.tempDir("docs")
        val act = Harness.start(docs)
        click(act, R.id.btnRec)
        assertTrue(Recorder.running)
        Harness.runStarted(RecordService::class.java)
        // Sends 21 fixes 0.0003° of longitude apart, about 24 m each at lat 45. Cues are added
        // right after fixes 5 and 15, so they land at 7.0015 and 7.0045.
        for (i in 0..20) {
            Harness.fix(45.0, 7.0 + i * 0.0003)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            if (i == 5 || i == 15) { click(act, R.id.btnRecCue); Harness.press(DialogInterface.BUTTON_POSITIVE) }
        }
        val status = act.requireViewById<TextView>(R.id.recStatus).text.toString()
        // The status must start with the recorded distance and end with the cue count.
        assertTrue(status, status.startsWith(Units.distance(Recorder.distance)) && status.endsWith("2 cues"))
        click(act, R.id.btnRecStop)
        assertEquals(R.id.panelEdit, act.panelShown)
        assertTrue(label(act).endsWith("2 cues"))
        val saved = saveInto(act, docs, "${Recorder.defaultName()}.gpx")
        // All 21 fixes must be kept in the saved file.
        assertEquals(21, saved.lats.size)
        assertEquals(listOf(7.0015, 7.0045), saved.cues.map { it.lon })
    }

    @Test
    fun aStopFromTheNotificationOpensTheRecording() {
        val act = Harness.start()
        click(act, R.id.btnRec)
        val svc = Harness.runStarted(RecordService::class.java)
        for (i in 0..5) { Harness.fix(45.0, 7.0 + i * 0.001); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
        // Delivers ACTION_STOP to the running service as a further start command with startId 2.
        svc.withIntent(Intent(act, RecordService::class.java).setAction(RecordService.ACTION_STOP)).startCommand(0, 2)
        Harness.idle()
        assertEquals(R.id.panelEdit, act.panelShown)
        // No cues were added, so the label must end in "0 cues".
        assertTrue(label(act), label(act).startsWith(Recorder.defaultName()) && label(act).endsWith("0 cues"))
    }

    @Test
    fun aRecordingLeftByAKilledAppIsRecovered() {
        // Resets first so the start below finds the recovery file written next.
        Harness.reset()
        val app = RuntimeEnvironment.getApplication()
        // Writes a three-point recording with one cue where Recorder looks for a recovery file.
        Recorder.recoveryFile(app).writeText(Gpx.writeTrack("Pre-run", doubleArrayOf(45.0, 45.001, 45.002), doubleArrayOf(7.0, 7.0, 7.0), null,
            listOf(Cue(45.001, 7.0, Turn.RIGHT, ""))))
        val act = Harness.start()
        assertEquals(R.id.panelEdit, act.panelShown)
        assertTrue(label(act).endsWith("1 cue"))
        click(act, R.id.btnEditCancel)                                  // discards it
        // Cancelling must delete the recovery file and return to the idle panel.
        assertTrue(!Recorder.recoveryFile(app).exists() && act.panelShown == R.id.panelIdle)
    }

    @Test
    fun aRecordingServiceRestartedAfterAKillRecordsOn() {
        Harness.reset()
        val app = RuntimeEnvironment.getApplication()
        Recorder.recoveryFile(app).writeText(Gpx.writeTrack("Pre-run", doubleArrayOf(45.0, 45.001), doubleArrayOf(7.0, 7.0), null, emptyList()))
        // The location permission is granted so the restarted service can take fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildService(RecordService::class.java).create().get().onStartCommand(null, 0, 1)   // the sticky restart
        Harness.fix(45.002, 7.0)
        // The two points from the file must be loaded first, with the new fix appended after them.
        assertEquals(listOf(45.0, 45.001, 45.002), Recorder.lats)
    }

    @Test
    fun aCueAddedOnTheMapGoesBetweenItsNeighbours() {
        val docs = Harness.tempDir("docs")
        File(docs, "ridge.gpx").writeText(charted())
        val act = Harness.start(docs)
        click(act, R.id.btnTrack)
        Harness.press(DialogInterface.BUTTON_POSITIVE)                  // CHOOSE FOLDER
        Harness.answerFolderPicker(act)
        // Picks the first file listed; ridge.gpx is the only file in docs.
        Harness.pickItem(0)
        assertTrue(label(act), label(act).startsWith("Ridge") && label(act).endsWith("3 cues"))
        // A long-press on the map between the first two cues.
        val map = act.map!!
        // Lon 7.010 lies between the cues at 7.005 and 7.015.
        val at = map.projection.toScreenLocation(LatLng(45.0, 7.010))
        val mv = act.requireViewById<View>(R.id.map)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point, 2 s apart with the looper advanced in between, make
        // the long-press.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, at.x, at.y, 0))
        // Confirms the new cue.
        Harness.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(label(act).endsWith("4 cues"))
        click(act, R.id.btnEditList)
        val items = (0 until Harness.dialog().listView.adapter.count).map { Harness.dialog().listView.adapter.getItem(it).toString() }
        // The added cue, with no note, sits second; the numbers follow each cue's position along
        // the track.
        assertEquals(listOf("1. Left — cue 1", "2. Left", "3. Left — cue 2", "4. Left — cue 3"), items)
        Harness.dialog().dismiss()
        val saved = saveInto(act, docs, "Ridge.gpx")
        assertEquals(4, saved.cues.size)
        // The chart string must survive editing and saving unchanged.
        assertEquals("""{"layout":"A"}""", saved.chart)
    }

    @Test
    fun followingAChartedTrackMovesTheMeterAndItsRow() {
        val act = followCharted()
        val side = act.requireViewById<FrameLayout>(R.id.navSide)
        assertEquals(View.VISIBLE, side.visibility)
        val chart = side.getChildAt(0) as ChartView
        val seen = ArrayList<Pair<Int, Int>>()
        // Sends 26 fixes 0.001° apart, east along the track, one per second.
        for (i in 0..25) {
            Harness.fix(45.0, 7.0 + i * 0.001)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            seen += chart.meter!!.readingH to chart.meter!!.rowIndex
        }
        // Each meter reading must be no lower than the one before, and the last must be higher
        // than the first.
        assertTrue(seen.toString(), seen.zipWithNext().all { (a, b) -> b.first >= a.first } && seen.last().first > seen.first().first)
        // At least three different chart rows must be passed on the way.
        assertTrue(seen.toString(), seen.map { it.second }.distinct().size >= 3)
    }

    @Test
    fun nightKeepsTheFollowedTrackItsChartMeterAndCuesThenEndGoesBackToIt() {
        val act = followCharted()
        // Sends eleven fixes, up to lon 7.01, before a cue is added.
        for (i in 0..10) { Harness.fix(45.0, 7.0 + i * 0.001); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
        click(act, R.id.btnNavCue); Harness.press(DialogInterface.BUTTON_POSITIVE)     // kept in the followed track
        fun chart(a: MainActivity) = a.requireViewById<FrameLayout>(R.id.navSide).getChildAt(0) as ChartView
        chart(act).nudge(5)                                                          // the rider's correction
        // Night mode opens a new activity; the checks show that the route source, the meter
        // correction of 5 and the fourth cue carried over.
        click(act, R.id.btnNightNav)
        val night = Harness.screen.get()
        assertTrue(night !== act)
        assertEquals(R.id.panelNav, night.panelShown)
        assertTrue(night.map!!.style!!.getSourceAs<GeoJsonSource>("route")!!.features.features()!!.isNotEmpty())
        assertEquals(5, chart(night).meter!!.correctionH)
        // End must go back to the followed track in the editor, not to the idle panel.
        click(night, R.id.btnEnd)
        assertEquals(R.id.panelEdit, night.panelShown)
        assertTrue(label(night), label(night).endsWith("4 cues"))
        click(night, R.id.btnNight)                                                  // day again, the track still open
        val day = Harness.screen.get()
        // Day mode is another new activity, and it must still show the editor with the four cues.
        assertTrue(day !== night && day.panelShown == R.id.panelEdit && label(day).endsWith("4 cues"))
    }

    @Test
    fun aCueBeforeASectionStartNearTheStartIsCharted() {
        val m = 1 / 78_714.0                                        // a metre of longitude at lat 45
        // The note cue lies 5 m from the start, before the section-start cue at 15 m.
        val cues = listOf(Cue(45.0, 7.0 + 5 * m, Turn.NOTE, "gate"),
            Cue(45.0, 7.0 + 15 * m, Turn.LEFT, "").also { it.rally = """{"section":{"name":"SS1","kind":"stage"}}""" })
        // With 31 points 0.001° apart and null as the last argument, both cues must appear as
        // chart rows, with ids 0 and 1 in that order.
        val rows = Chart.forTrack(DoubleArray(31) { 45.0 }, DoubleArray(31) { 7.0 + it * 0.001 }, cues, null).rows
        assertEquals(listOf(0, 1), rows.filter { it.kind == ChartRow.Kind.CUE }.map { it.cueId })
    }
}
