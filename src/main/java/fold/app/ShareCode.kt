package fold.app

import android.content.Context
import android.content.Intent
import fold.core.QrShare
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Raw deflate helpers for shared payloads, and the entry to the share code screen.
 */
object ShareCode {
    /** Raw deflate at best compression. */
    val deflate: (ByteArray) -> ByteArray = { b ->
        val d = Deflater(Deflater.BEST_COMPRESSION, true)
        d.setInput(b); d.finish()
        val out = ByteArrayOutputStream(); val buf = ByteArray(16384)
        while (!d.finished()) { out.write(buf, 0, d.deflate(buf)) }
        d.end(); out.toByteArray()
    }

    /** Raw inflate; output is capped at 64 MiB. */
    val inflate: (ByteArray) -> ByteArray = { b ->
        val inf = Inflater(true)
        inf.setInput(b)
        val out = ByteArrayOutputStream(); val buf = ByteArray(16384)
        while (!inf.finished()) {
            val n = inf.inflate(buf)
            // No output while more input or a dictionary is needed means the stream is truncated,
            // so stop instead of looping.
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
            out.write(buf, 0, n)
            // Throws once output reaches 64 MiB.
            require(out.size() < QrShare.MAX_UNPACKED)
        }
        inf.end(); out.toByteArray()
    }

    /** Writes the GPX to the cache and opens the code screen for it. */
    fun show(ctx: Context, gpx: String) {
        // One fixed file name, overwritten on each share.
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val f = File(dir, "code.gpx")
        f.writeText(gpx)
        ctx.startActivity(Intent(ctx, ShareCodeActivity::class.java).putExtra("file", f.path))
    }
}
