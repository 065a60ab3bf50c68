package fold.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import fold.core.Gpx
import fold.core.QrCode
import fold.core.QrShare

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Shows a track as a cycling sequence of QR codes for another phone to scan.
 * Keeps the screen on at full brightness while it is open.
 */
class ShareCodeActivity : AppCompatActivity() {

    private lateinit var code: CodeView
    private lateinit var info: TextView
    private val ui = Handler(Looper.getMainLooper())

    /** Single background encoder: it renders the next frame into `next`; the tick
     *  shows whatever's ready, so the display never blocks on an encode. */
    private val gen = Executors.newSingleThreadExecutor()
    @Volatile private var next: QrCode? = null
    private lateinit var enc: QrShare.Encoder
    /**
     * Touched only on the main thread; each tick advances it by one and hands the new value to the
     * encoder.
     */
    private var frame = 0
    private var fps = 6          // low default

    private val tick = object : Runnable {
        override fun run() {
            // If the encoder is still busy, next still holds the previous frame, so that code is
            // shown again rather than waiting.
            next?.let { code.code = it }                      // swap in the frame the worker finished
            val f = ++frame
            // f is a local copy, so the worker encodes the frame number from this tick even if
            // frame moves on.
            gen.execute { next = enc.code(f) }                // encode the following frame in the background
            // Integer milliseconds: 6 fps gives 166 ms per frame, 12 fps gives 83 ms.
            ui.postDelayed(this, 1000L / fps)                 // display never waits on an encode
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty path, the read fails, and the activity closes below.
        val gpx = runCatching { File(intent.getStringExtra("file") ?: "").readText() }.getOrNull()
        val track = gpx?.let { runCatching { Gpx.parse(it) }.getOrNull() }
        if (track == null) { finish(); return }

        enc = QrShare.Encoder(QrShare.message(track, ShareCode.deflate))   // compress once
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Full brightness applies to this window only.
        window.attributes = window.attributes.apply { screenBrightness = 1f }
        val d = resources.displayMetrics.density
        fun btn(t: String, f: () -> Unit) = Button(this).apply {
            text = t; textSize = 15f; setOnClickListener { f() }
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding((16 * d).toInt(), (24 * d).toInt(), (16 * d).toInt(), (16 * d).toInt())
        }
        root.addView(TextView(this).apply {
            text = track.name; textSize = 20f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.BLACK); gravity = Gravity.CENTER
        })
        root.addView(TextView(this).apply {
            text = "On the other phone: ≡ → TRACK → SCAN A CODE, and point it here. Works offline, Android or iPhone."
            textSize = 14f; setTextColor(Color.DKGRAY); gravity = Gravity.CENTER
            setPadding(0, (6 * d).toInt(), 0, (10 * d).toInt())
        })
        code = CodeView(this)
        root.addView(code, LinearLayout.LayoutParams(-1, 0, 1f))      // takes all the remaining room
        info = TextView(this).apply {
            textSize = 13f; setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            setPadding(0, (10 * d).toInt(), 0, (10 * d).toInt())
        }
        root.addView(info)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // From the default of 6 in steps of 2, fps stays within 2..12; the floor of 2 also
            // keeps the tick delay at 500 ms or less.
            addView(btn("SLOWER") { fps = maxOf(2, fps - 2); showInfo() }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(btn("FASTER") { fps = minOf(12, fps + 2); showInfo() }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(btn("DONE") { finish() }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        setContentView(root)
        showInfo()
        // Encoded on the main thread so the first tick has a code to show; the tick then queues
        // frame 1.
        next = enc.code(0)              // first code ready before the loop starts
        ui.post(tick)
    }

    private fun showInfo() {
        // Example: k = 10 at 6 fps gives 13 / 6 ≈ 2.2, shown as "about 3 s"; k = 1 gives 4 / 6,
        // shown as "a second or two".
        val s = (enc.k + 3).toDouble() / fps              // k frames plus 3, at fps
        val secs = if (s < 2) "a second or two" else "about ${kotlin.math.ceil(s).toInt()} s"
        info.text = "${enc.k} ${if (enc.k == 1) "frame" else "frames"} · " +
            "${"%.1f".format(Locale.US, enc.message.size / 1024.0)} kB · $secs to read · $fps a second"
    }

    /**
     * Ticks are removed before the executor stops, so no tick calls execute on a shut-down
     * executor; shutdownNow also interrupts an encode in progress.
     */
    override fun onDestroy() { super.onDestroy(); ui.removeCallbacksAndMessages(null); gen.shutdownNow() }

    /** Draws the black modules with a 4-module quiet zone, scaled to the largest
     *  integer size that fits. Setting [code] repaints. */
    class CodeView(ctx: Context) : View(ctx) {
        var code: QrCode? = null
            set(v) { field = v; invalidate() }
        /**
         * Anti-aliasing off keeps module edges sharp.
         */
        private val paint = Paint().apply { color = Color.BLACK; isAntiAlias = false }
        override fun onDraw(c: Canvas) {
            val qr = code ?: return
            val total = qr.size + 8                                   // 4-module quiet zone each side
            // Integer division keeps every module a whole number of pixels: a 25-module code needs
            // 33 cells, so a 1000 px side gives 30 px cells.
            val cell = minOf(width, height) / total
            // Too small for one pixel per module: nothing is drawn.
            if (cell <= 0) return
            val side = cell * total
            // Centre the square, then step past the left quiet zone.
            val ox = (width - side) / 2 + 4 * cell
            val oy = (height - side) / 2 + 4 * cell
            for (y in 0 until qr.size) for (x in 0 until qr.size)
                if (qr.dark(x, y)) c.drawRect((ox + x * cell).toFloat(), (oy + y * cell).toFloat(),
                    (ox + (x + 1) * cell).toFloat(), (oy + (y + 1) * cell).toFloat(), paint)
        }
    }
}
