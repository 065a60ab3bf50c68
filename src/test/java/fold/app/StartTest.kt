/*
 * Checks how the app starts. The application object must be a FoldApp, and MainActivity must open
 * on the idle panel with a "fog" map layer. A crash passed to the default uncaught-exception
 * handler must be written to last-crash.txt and then included in the text of the feedback intent.
 */
package fold.app

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsThroughFoldAppOnTheIdlePanel() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FoldApp)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the posted work so the panel and the map style are set before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, act.requireViewById<View>(R.id.panelIdle).visibility)
        assertEquals(R.id.panelIdle, act.panelShown)
        assertTrue(act.map!!.style!!.layerIds.contains("fog"))
    }

    @Test
    fun keepsTheLastCrashAndAttachesItToFeedback() {
        val app = RuntimeEnvironment.getApplication() as FoldApp
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calls the handler directly instead of throwing, so the test thread stays alive for the
        // checks that follow.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crash = File(app.filesDir, "last-crash.txt").readText()
        assertTrue(crash.contains("boom"))
        FoldApp.feedback(act)
        val sent = shadowOf(act).nextStartedActivity
        assertTrue(sent.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("boom"))
    }
}
