/*
 * Receives a track sent as a sequence of QR codes by binding a preview and an image analyser to
 * the back camera, asking for camera permission first if needed. Each frame's luminance plane is
 * decoded with ZXing on one worker thread, and each decoded text goes to a single QrShare.Decoder.
 * When the decoder accepts a text, the main thread updates the progress bar from its k and known
 * counts. Once it yields a whole message, the bytes become a track, which is written as GPX to the
 * cache and returned to the caller with its path and name. The done flag, read on both threads,
 * stops further frames and updates after that.
 */
package fold.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import fold.core.Gpx
import fold.core.QrShare

import java.io.File
import java.util.concurrent.Executors

/**
 * Reads the QR sequence shown on another phone with the back camera and
 * saves the received track as a GPX file in the cache.
 */
class ScanCodeActivity : AppCompatActivity() {
    /**
     * Single thread, so frames are analysed one at a time and the reader and decoder are never
     * used concurrently from here.
     */
    private val work = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    private val dec = QrShare.Decoder()
    /**
     * Set once the message is complete. The analyser then drops frames, and progress ignores any
     * posts still queued.
     */
    private var done = false
    private lateinit var preview: PreviewView
    private lateinit var status: TextView
    private lateinit var bar: ProgressBar

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity is started. A denial ends the activity through fail.
     */
    private val ask = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startCamera() else fail("Scanning a code needs the camera")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake during scanning, since holding the phone still can take a while.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val d = resources.displayMetrics.density

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        preview = PreviewView(this)
        root.addView(preview, FrameLayout.LayoutParams(-1, -1))

        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xCC000000.toInt())
            setPadding((16 * d).toInt(), (14 * d).toInt(), (16 * d).toInt(), (14 * d).toInt())
        }
        status = TextView(this).apply {
            text = "Point the camera at the code on the other phone"
            textSize = 16f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
        }
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Placeholder range so the bar shows empty until the first accepted code sets the real
            // max.
            max = 1
            progress = 0
        }
        bottom.addView(status)
        bottom.addView(bar)
        bottom.addView(Button(this).apply {
            text = "CANCEL"
            setOnClickListener { finish() }
        })
        root.addView(bottom, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Adds the system bar's bottom inset to the original padding, so the cancel button sits
        // above the navigation bar. The other values must match those set above.
        ViewCompat.setOnApplyWindowInsetsListener(bottom) { v, ins ->
            val b = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding((16 * d).toInt(), (14 * d).toInt(), (16 * d).toInt(), (14 * d).toInt() + b.bottom)
            ins
        }
        setContentView(root)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) startCamera()
        else ask.launch(Manifest.permission.CAMERA)
    }

    private fun startCamera() {
        val fut = ProcessCameraProvider.getInstance(this)
        fut.addListener({
            val provider = try {
                fut.get()
            } catch (t: Throwable) {
                fail("The camera did not start: ${t.message}"); return@addListener
            }
            val pv = Preview.Builder().build()
                .also { it.setSurfaceProvider(preview.surfaceProvider) }

            // Aim for 1080p, falling back to the closest size above, then below.
            val selector = ResolutionSelector.Builder()
                .setResolutionStrategy(ResolutionStrategy(
                    Size(1920, 1080),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                .build()
            // Only the newest frame is handed to the analyser.
            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(selector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            val reader = QRCodeReader()
            val hints = mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true)

            // Runs on the worker thread. Every frame is closed in the finally, even when skipped
            // or when decoding fails, so the camera keeps delivering frames.
            analysis.setAnalyzer(work) { img ->
                try {
                    if (done) return@setAnalyzer
                    val plane = img.planes[0]
                    // Rows of the luminance plane may be padded to rowStride;
                    // copy the plane and tell ZXing the real stride.
                    val buf = plane.buffer
                    val stride = plane.rowStride
                    val w = img.width
                    val h = img.height
                    // Sized as stride times height so the padded rows can be copied as they are.
                    val data = ByteArray(stride * h)
                    buf.rewind()
                    // The last row may lack padding, so the buffer can be shorter than data. For
                    // example, a stride of 1984, a width of 1920 and a height of 1080 give
                    // 2,142,720 for data but only 2,142,656 in the buffer. The rest stays zero and
                    // lies outside the crop.
                    buf.get(data, 0, minOf(data.size, buf.remaining()))

                    // Data width is the stride while the crop width is the real width, so padding
                    // bytes are never read as pixels.
                    val src = PlanarYUVLuminanceSource(
                        data, stride, h, 0, 0, w, h, false)
                    val text = try {
                        reader.decode(BinaryBitmap(HybridBinarizer(src)), hints).text
                    } catch (_: Throwable) {
                        null
                    } finally {
                        // Clear the reader's state between frames.
                        reader.reset()
                    }
                    // Views are touched only on the main thread, and only when the decoder accepts
                    // the text.
                    text?.let { if (dec.add(it)) ui.post { progress() } }
                } finally { img.close() }
            }
            try {
                // Clears earlier bindings so a repeated start does not bind the use cases twice.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA,
                    pv, analysis)
            } catch (t: Throwable) {
                fail("The camera did not start: ${t.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Runs on the main thread.
     */
    private fun progress() {
        if (done) return
        bar.max = dec.k
        bar.progress = dec.known
        status.text = "Reading… ${dec.known} of ${dec.k}"
        dec.message?.let { bytes ->
            done = true
            val trk = try { QrShare.track(bytes, ShareCode.inflate) }
            catch (t: Throwable) { fail("That code could not be read: ${t.message}"); return }
            // Reuses one fixed file, overwriting any earlier received track.
            val dir = File(cacheDir, "share").apply { mkdirs() }
            val f = File(dir, "received.gpx").apply { writeText(Gpx.writeShared(trk)) }
            status.text = "Got it: ${trk.name}"
            setResult(RESULT_OK, Intent().putExtra("file", f.path).putExtra("name", trk.name))
            // The short delay leaves the confirmation text on screen before the activity closes.
            ui.postDelayed({ finish() }, 400)
        }
    }

    private fun fail(msg: String) {
        // The caller receives the reason in the error extra with a cancelled result.
        setResult(RESULT_CANCELED, Intent().putExtra("error", msg))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analyser thread and interrupts any frame being decoded.
        work.shutdownNow()
    }
}
