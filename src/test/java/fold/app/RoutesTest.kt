/*
 * Exercises search, marks and route planning in MainActivity. Search and routing results arrive
 * later, so each test waits on a condition. Views inside dialogs are found by walking the decor
 * view with editText() and findText(). The marks test reads marks.gpx back through a new MarkStore
 * after each step, so passing shows that each change reached the file and not only the in-memory
 * list. The routing tests pin a destination after a fix and open the compare panel, where each row
 * is tagged with its Profile.
 */
package fold.app

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import fold.core.Gpx
import fold.core.Profile
import fold.standin.FolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    /**
     * Idles the looper after the click so that posted work, such as dialogs or panel changes, runs
     * before the next step.
     */
    private fun click(act: MainActivity, id: Int) { act.requireViewById<View>(id).performClick(); Harness.idle() }

    /**
     * Depth-first search for the first EditText in a view tree; null when there is none.
     */
    private fun editText(v: View): EditText? = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editText(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun searchFindsAStreetInTheSecondPackAndPinsIt() {
        val act = Harness.start()
        Harness.installBoth(act)
        act.onSearch(act.requireViewById(R.id.panelIdle))
        // Typing "mill" starts the search; the result list fills in later.
        editText(Harness.dialog().window!!.decorView)!!.setText("mill")
        Harness.waitFor("the search") { Harness.dialog().window!!.decorView.let { findText(it, "Mill Street") } != null }
        (findText(Harness.dialog().window!!.decorView, "Mill Street")!!.parent as android.widget.ListView).let { lv ->
            lv.performItemClick(null, (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().contains("Mill Street") }, 0)
        }
        // The item was found by its text in the adapter rather than by a fixed position; idling
        // lets the pin panel open.
        Harness.idle()
        assertEquals(R.id.panelPin, act.panelShown)
        // The pin label joins the street name with its town from the second installed pack.
        assertEquals("Mill Street, East Town", act.requireViewById<TextView>(R.id.pinLabel).text.toString())
    }

    @Test
    fun aMarkIsSavedEditedAndRemovedAndKeptAcrossARestart() {
        val act = Harness.start()
        act.showPin(45.0, 7.01, "Spring")
        click(act, R.id.btnSavePin)
        editText(Harness.dialog().window!!.decorView)!!.setText("Water")
        Harness.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Water"), MarkStore(act).marks.map { it.name })      // read back from marks.gpx

        // The mark is taken from the activity's own store, which must now hold exactly one.
        val m = act.markStore.marks.single()
        act.showMark(m)
        Harness.press(DialogInterface.BUTTON_NEUTRAL)                               // EDIT
        editText(Harness.dialog().window!!.decorView)!!.setText("Good water")
        Harness.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Good water", MarkStore(act).marks.single().name)

        act.showMark(act.markStore.marks.single())
        Harness.press(DialogInterface.BUTTON_NEGATIVE)                              // DELETE, then confirm
        Harness.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(MarkStore(act).marks.isEmpty())
    }

    @Test
    fun marksExportToTheFolderAndBurn() {
        val docs = Harness.tempDir("docs")
        val act = Harness.start(docs)
        act.markStore.add("Gate", "code 1234", 45.0, 7.0)
        // exportTo returns the name of the file it wrote, which is then looked up under docs and
        // parsed.
        val name = act.markStore.exportTo(FolderDocumentsProvider.tree)
        assertEquals("Gate", MarkStore.parse(File(docs, name).readText()).single().name)
        // burn must empty both the live store and the file that a new MarkStore reads.
        act.markStore.burn()
        assertTrue(act.markStore.marks.isEmpty())
        assertTrue(MarkStore(act).marks.isEmpty())
    }

    @Test
    fun routesAcrossTwoPacksWithARowPerProfileAndSavesTheRoute() {
        val docs = Harness.tempDir("docs")
        val act = Harness.start(docs)
        Harness.installBoth(act)
        Harness.fix(45.0, 7.001)
        act.showPin(44.996, 7.04, "Mill Street")
        click(act, R.id.btnRouteHere)
        Harness.waitFor("the routes") { act.panelShown == R.id.panelCompare }
        val rows = act.requireViewById<LinearLayout>(R.id.compareRows)
        // Expects one row per profile, in the order FAST, BACKROADS, RIDE, each tagged with its
        // Profile.
        assertEquals(listOf(Profile.FAST, Profile.BACKROADS, Profile.RIDE), (0 until rows.childCount).map { rows.getChildAt(it).tag })
        val text = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        // A row's text starts with the profile name and three spaces; the part after the last
        // three spaces is compared between rows below.
        assertTrue(text[0].startsWith("Fast   ") && text[2].startsWith("Ride   "))
        // The bike may not take Fast Road, so it goes over the hill: a longer way.
        assertNotEquals(text[0].substringAfterLast("   "), text[2].substringAfterLast("   "))
        // Choosing the RIDE row must store RIDE as the preferred profile.
        rows.getChildAt(2).performClick()
        assertEquals(Profile.RIDE, Prefs(act).profile)

        // SAVE ROUTE asks for the folder the first time, then writes the plan.
        click(act, R.id.btnSaveRoute)
        Harness.answerFolderPicker(act)
        val saved = Gpx.parse(File(docs, "Mill Street.gpx").readText())!!
        assertEquals("RIDE", saved.mode)
        // The saved route points hold only start and destination, latitudes 45.0 and 44.996, while
        // the track points go north over the hill.
        assertEquals(listOf(45.0, 44.996), saved.rteLats.toList())
        assertTrue(saved.lats.any { it > 45.005 })                                  // over Hill Lane

        // A via point on the hill sends the car over it too.
        click(act, R.id.btnCompareCancel)
        // The via pin at lat 45.01 is added before the destination is routed.
        act.showPin(45.01, 7.01, "Hilltop"); click(act, R.id.btnVia)
        act.showPin(44.996, 7.04, "Mill Street"); click(act, R.id.btnRouteHere)
        // The wait also requires the Fast row's text to differ from the first run, so stale rows
        // cannot pass.
        Harness.waitFor("the routes") { act.panelShown == R.id.panelCompare && (rows.getChildAt(0) as TextView).text.toString() != text[0] }
        assertTrue((rows.getChildAt(0) as TextView).text.startsWith("Fast   "))
    }

    @Test
    fun aStartChosenForACancelledRouteIsNotKeptForTheNext() {
        val act = Harness.start()
        Harness.installBoth(act)
        Harness.fix(45.0, 7.001)
        // Hilltop is chosen as the start, and then that routing is cancelled.
        act.showPin(45.01, 7.01, "Hilltop"); click(act, R.id.btnFrom)
        act.showPin(44.996, 7.04, "Mill Street"); click(act, R.id.btnRouteHere)
        Harness.waitFor("the routes") { act.panelShown == R.id.panelCompare }
        click(act, R.id.btnCompareCancel)
        act.showPin(45.0, 7.03, "Bridge"); click(act, R.id.btnRouteHere)
        Harness.waitFor("the routes") { act.panelShown == R.id.panelCompare }
        val line = act.map!!.style!!.getSourceAs<org.maplibre.android.style.sources.GeoJsonSource>("route")!!.features.features()!!.single()
        // The next route must start at the fix latitude 45.0, within 0.001°, and not at Hilltop's
        // 45.01.
        assertEquals(45.0, (line.geometry() as org.maplibre.geojson.LineString).coordinates().first().latitude(), 0.001)
    }

    @Test
    fun routingSaysWhatIsMissing() {
        val act = Harness.start()
        Harness.installBoth(act)
        act.showPin(45.0, 7.03, "Bridge")
        click(act, R.id.btnRouteHere)
        // With no fix yet, routing only toasts that a location is needed.
        assertEquals(act.getString(R.string.need_location), Harness.toast(act))
        Harness.fix(45.0, 7.001)
        act.showPin(46.0, 8.0, "Far away")
        click(act, R.id.btnRouteHere)
        // A pin at lat 46, lon 8 lies outside the installed maps.
        assertEquals(act.getString(R.string.outside_maps), Harness.toast(act))
        act.showPin(45.018, 7.002, "Island")
        click(act, R.id.btnRouteHere)
        // The point lies inside the maps but has no road to it, so the router runs and then toasts
        // no_route.
        Harness.waitFor("the router") { Harness.toast(act) == act.getString(R.string.no_route) }
    }

    /**
     * Depth-first search for the first TextView whose text contains the given string.
     */
    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString().contains(text) -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }
}
