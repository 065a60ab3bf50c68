/*
 * Stand-in for CameraX (androidx.camera), a device that is not to be had here: only the members
 * ScanCodeActivity calls. Its back camera "sees" the image files (PNG, JPEG) in the folder named by
 * the system property fold.camera.dir, in name order, over and over while bound, and hands each
 * one to the analyser as an 8-bit luminance plane.
 */
package androidx.camera.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor

open class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider { fun onSurfaceRequested() }
    fun setSurfaceProvider(provider: SurfaceProvider?) {}
    class Builder {
        fun build() = Preview()
    }
}

class PlaneProxy(val buffer: ByteBuffer, val rowStride: Int)

class ImageProxy(val width: Int, val height: Int, val planes: Array<PlaneProxy>) : AutoCloseable {
    override fun close() {}
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setResolutionSelector(s: androidx.camera.core.resolutionselector.ResolutionSelector) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

/** Frames from the folder: each image's luminance (0.299 R + 0.587 G + 0.114 B). */
internal object Frames {
    fun load(): List<ImageProxy> {
        val dir = System.getProperty("fold.camera.dir")?.let(::File) ?: return emptyList()
        val files = dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: return emptyList()
        return files.mapNotNull { f ->
            val img = javax.imageio.ImageIO.read(f) ?: return@mapNotNull null
            val w = img.width; val h = img.height
            val y = ByteArray(w * h)
            for (r in 0 until h) for (c in 0 until w) {
                val p = img.getRGB(c, r)
                y[r * w + c] = ((0.299 * (p shr 16 and 255) + 0.587 * (p shr 8 and 255) + 0.114 * (p and 255))).toInt().toByte()
            }
            ImageProxy(w, h, arrayOf(PlaneProxy(ByteBuffer.wrap(y), w)))
        }
    }
}

/** What ProcessCameraProvider binds: runs the frames through the analysers until unbound. */
internal class Session(private val owner: LifecycleOwner, private val analysers: List<ImageAnalysis>) {
    @Volatile var open = true
    fun start() {
        val frames = Frames.load()
        if (frames.isEmpty() || analysers.isEmpty()) return
        Thread({
            while (open && owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                for (f in frames) {
                    if (!open) return@Thread
                    for (a in analysers) {
                        val done = java.util.concurrent.CountDownLatch(1)
                        val frame = ImageProxy(f.width, f.height, arrayOf(PlaneProxy(f.planes[0].buffer.duplicate(), f.planes[0].rowStride)))
                        try {
                            a.executor?.execute { try { a.analyzer?.analyze(frame) } finally { done.countDown() } } ?: done.countDown()
                        } catch (_: java.util.concurrent.RejectedExecutionException) { return@Thread }
                        done.await()
                    }
                    Thread.sleep(30)
                }
            }
        }, "camera-stand-in").apply { isDaemon = true }.start()
    }
}
