/* Stand-in for CameraX's camera provider (see androidx/camera/CameraX.kt). */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Session
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

/** The provider future: already done, it runs each listener on its executor. */
class ProviderFuture internal constructor(private val provider: ProcessCameraProvider) {
    fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    fun get(): ProcessCameraProvider = provider
}

class ProcessCameraProvider private constructor() {
    private var session: Session? = null

    fun unbindAll() {
        session?.open = false
        session = null
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        unbindAll()
        session = Session(owner, useCases.filterIsInstance<ImageAnalysis>()).also { it.start() }
    }

    companion object {
        /**
         * Each call makes a new provider, unlike CameraX, whose getInstance gives the one
         * process-wide provider.
         */
        fun getInstance(ctx: Context) = ProviderFuture(ProcessCameraProvider())
    }
}
