package fold.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric as a user would see it (README): the stand-in servers and the
 * documents folder (stubs/fold/standin), MainActivity through FoldApp, a screenshot of the screen
 * in target/screen.png, and the panel that shows. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val dir = { p: String, d: String -> File(System.getProperty(p, d)).apply { mkdirs() } }
        val server = Harness.server(dir("fold.catalog.dir", "target/standin/catalog"), dir("fold.library.dir", "target/standin/library"))
        val act = Harness.start(dir("fold.documents.dir", "target/standin/documents"))
        val root = act.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("screenshot", "target/screen.png")).absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
        println("Panel shown: " + act.resources.getResourceEntryName(act.panelShown))
        server.stop()
    }
}
