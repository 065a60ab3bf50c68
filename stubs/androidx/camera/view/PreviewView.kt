/* Stand-in for CameraX's preview view (see androidx/camera/CameraX.kt): a black view. */
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(ctx: Context) : View(ctx) {
    val surfaceProvider = Preview.SurfaceProvider { }

    init { setBackgroundColor(Color.BLACK) }
}
