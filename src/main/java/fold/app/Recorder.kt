package fold.app

import android.content.Context
import android.content.Intent
import fold.core.Cue
import fold.core.Geo
import fold.core.Gpx
import java.io.File

/**
 * In-memory trace for the run being recorded, kept in the process so the map can
 * draw it live while [RecordService] runs.
 * A fix is dropped if it is too inaccurate, too close to the last one within a few
 * seconds, or barely moved, so standing still doesn't pad the trace.
 *
 * At most once a minute (or when forced, e.g. on Stop) the trace is written to a
 * recovery file via [flush]. [recover] reloads any leftover file; Cue marks are
 * persisted too.
 */
object Recorder {
    @Volatile
    var running = false
        private set
    var startedAt = 0L
        private set

    // Written under synchronized(this) by addFix / addCue / removeCue / gpx.
    val lats = ArrayList<Double>()
    val lons = ArrayList<Double>()
    val times = ArrayList<Long>()
    val cues = ArrayList<Cue>()
    var distance = 0.0
        private set // metres
    var lastLat = Double.NaN
    var lastLon = Double.NaN

    /** Fired on fix/cue/start/stop so the map can redraw. */
    var onChange: (() -> Unit)? = null

    /**
     * A second call while recording is ignored, so the current trace is never cleared by it.
     */
    fun start(ctx: Context) {
        if (running) return
        clear()
        running = true
        startedAt = System.currentTimeMillis()
        try {
            ctx.startForegroundService(Intent(ctx, RecordService::class.java))
        } catch (e: Throwable) {
            // Reset so that addFix keeps ignoring fixes when the service could not be started.
            running = false
            throw IllegalStateException("Could not start recording service")
        }
        onChange?.invoke()
    }

    /** Records on in a new process, after the system restarted the killed [RecordService]. */
    fun resume(ctx: Context) {
        if (running) return
        recover(ctx)
        running = true
        if (startedAt == 0L) startedAt = System.currentTimeMillis()
        onChange?.invoke()
    }

    /** Ends the run. The trace stays in memory so it can still be saved. */
    fun stop(ctx: Context) {
        // Cleared before the final flush, so no fix can join the trace after it is written.
        running = false
        try {
            ctx.stopService(Intent(ctx, RecordService::class.java))
        } catch (_: Throwable) {
        }
        // Forced so the last minute of the run is not lost to the throttle. Nothing is written if
        // the trace has not changed.
        flush(ctx, force = true)
        onChange?.invoke()
    }

    /** Drops everything and deletes any recovery file. */
    fun discard(ctx: Context) {
        clear()
        recoveryFile(ctx).delete()
    }

    private fun clear() {
        lats.clear()
        lons.clear()
        times.clear()
        cues.clear()
        distance = 0.0
        lastLat = Double.NaN
        lastLon = Double.NaN
        dirty = false
    }

    @Synchronized
    fun addFix(lat: Double, lon: Double, timeMs: Long, accuracy: Double) {
        if (!running) return
        if (accuracy > 60) return // poor fix - don't pollute the trace
        if (lats.isNotEmpty()) {
            val seg = Geo.fastDistance(lats.last(), lons.last(), lat, lon)
            // Checked before the jitter rule. A step under 5 m is kept only once 10 s have passed
            // since the last kept fix, and even then it must be at least 2 m.
            if (seg < 5.0 && timeMs - times.last() < 10_000) return // nearly stationary
            if (seg < 2.0) return // filter GPS jitter
            // Dropped fixes never become the reference point, so their movement is still counted
            // in the next kept segment.
            distance += seg
        }
        lats.add(lat); lons.add(lon); times.add(timeMs)
        lastLat = lat; lastLon = lon
        dirty = true
        onChange?.invoke()
    }

    @Synchronized
    fun addCue(c: Cue) {
        cues.add(c)
        dirty = true
        onChange?.invoke()
    }

    @Synchronized
    fun removeCue(c: Cue) {
        cues.remove(c)
        dirty = true
        onChange?.invoke()
    }

    val elapsedMs: Long get() = if (startedAt == 0L) 0 else System.currentTimeMillis() - startedAt


    // ---- crash recovery -----------------------------------------------------

    private var dirty = false
    private var lastFlush = 0L

    fun recoveryFile(ctx: Context): File = File(File(ctx.filesDir, "rec").also { it.mkdirs() }, "recording.gpx")

    /** True if there is anything to keep - enough GPS for a line, or any Cue marks. */
    val hasData: Boolean get() = lats.size >= 2 || cues.isNotEmpty()

    /** The live run serialised as a GPX track. */
    @Synchronized
    fun gpx(name: String): String =
        Gpx.writeTrack(name, lats.toDoubleArray(), lons.toDoubleArray(), times.toLongArray(), cues.toList())

    fun defaultName(): String =
        "Pre-run " + java.text.SimpleDateFormat("yyyy-MM-dd HH.mm", java.util.Locale.US)
            .format(java.util.Date(if (startedAt == 0L) System.currentTimeMillis() else startedAt))

    /** Writes the live trace to disk via a temp file and rename. force ignores the
     *  minute-throttle. */
    fun flush(ctx: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unforced example: a change 30 s after the last write is skipped, and a change 61 s after
        // it is written.
        if (!dirty || (!force && now - lastFlush < 60_000)) return
        try {
            val f = recoveryFile(ctx)
            val tmp = File(f.parentFile, "recording.tmp")
            tmp.writeText(gpx(defaultName()))
            // Because the new trace is renamed over the recovery file, a crash during writeText
            // leaves the previous recovery file intact.
            tmp.renameTo(f)
            dirty = false; lastFlush = now
        } catch (_: Throwable) {}
    }

    /** Reloads a leftover recording from a previous session, so the map can show it
     *  and it can be saved. No-op if a run is already active; an unreadable file is deleted. */
    fun recover(ctx: Context): Boolean {
        val f = recoveryFile(ctx)
        if (!f.exists() || running) return false
        val t = try { Gpx.parse(f.readText()) } catch (_: Throwable) { null }
            ?: run { f.delete(); return false }
        clear()
        for (i in t.lats.indices) {
            // Timestamps are not restored, so every recovered point gets 0.
            lats.add(t.lats[i]); lons.add(t.lons[i]); times.add(0L)
            // Distance is recomputed from every stored point, without the live accuracy or jitter
            // filters.
            if (i > 0) distance += Geo.fastDistance(t.lats[i-1], t.lons[i-1], t.lats[i], t.lons[i])
        }
        cues.addAll(t.cues)
        startedAt = f.lastModified() // best guess for when the run started
        // Marked dirty so the next flush writes the recovered trace back out.
        dirty = true
        return hasData
    }
}
