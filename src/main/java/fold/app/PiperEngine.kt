package fold.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * On-device speech through sherpa-onnx with the Lessac low-int8 voice.
 */
class PiperEngine(private val ctx: Context) : SpeechEngine {

    /**
     * One thread runs load, synthesis, playback setup and release in queue order, so no job can
     * touch tts while load is still running. It runs just below normal priority.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "piper").also { it.priority = Thread.NORM_PRIORITY - 1 }
    }
    private var tts: OfflineTts? = null
    private var rate = 16000
    @Volatile override var ready = false
        private set
    @Volatile private var playing: AudioTrack? = null
    @Volatile private var generation = 0

    init { worker.execute { load() } }

    private fun load() {
        try {
            // copy the phonemizer's data to real files, once per VERSION
            val espeak = File(ctx.filesDir, "tts/espeak-ng-data")
            val stamp = File(ctx.filesDir, "tts/espeak.version")
            // The data is copied again when the folder is missing, the stamp is absent or the
            // stamp differs. The stamp is written only after the copy, so an interrupted copy is
            // redone on the next start.
            if (!espeak.exists() || stamp.takeIf { it.exists() }?.readText() != VERSION) {
                espeak.deleteRecursively()
                copyAssets("tts/espeak-ng-data", espeak)
                stamp.writeText(VERSION)
            }
            val cfg = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    vits = OfflineTtsVitsModelConfig(
                        model = "tts/en.onnx",
                        tokens = "tts/tokens.txt",
                        dataDir = espeak.absolutePath,
                        lengthScale = 0.95f,
                    ),
                    numThreads = 2,
                    provider = "cpu",
                ),
            )
            val t = OfflineTts(ctx.assets, cfg)
            // The model sets the sample rate used in play(). It is set before ready turns true.
            rate = t.sampleRate()
            tts = t
            ready = true
        } catch (e: Throwable) {
            Log.w("Roadbook", "voice unavailable: $e")
            ready = false
        }
    }

    private fun copyAssets(path: String, to: File) {
        val am = ctx.assets
        val names = am.list(path) ?: emptyArray()
        // A path with no children is taken to be a file and opened as one.
        if (names.isEmpty()) {
            to.parentFile?.mkdirs()
            am.open(path).use { i -> to.outputStream().use { o -> i.copyTo(o) } }
        } else {
            to.mkdirs()
            for (n in names) copyAssets("$path/$n", File(to, n))
        }
    }

    // access-ordered cache of the 12 most recently used clips
    private val cache = object : LinkedHashMap<String, FloatArray>(16, 0.75f, true) {
        // Runs after each insert and drops the least recently used clip once there are more than
        // 12.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FloatArray>) = size > 12
    }

    private fun synth(text: String): FloatArray? {
        // A cached clip is returned without synthesis. A failed synthesis returns null and is not
        // cached, so it is tried again next time.
        synchronized(cache) { cache[text] }?.let { return it }
        val t = tts ?: return null
        val s = try {
            // speed 1.0; lengthScale in the config sets the tempo
            t.generate(text, 0, 1.0f).samples
        } catch (e: Throwable) { return null }
        synchronized(cache) { cache[text] = s }
        return s
    }

    override fun prepare(text: String) {
        if (!ready) return
        // Warms the cache. Queued on the same thread, so a later say() of the same text finds the
        // clip.
        worker.execute { synth(text) }
    }

    override fun say(text: String) {
        if (!ready) return
        // Each say() takes a new generation and cuts the current clip. A queued job whose
        // generation has been overtaken plays nothing, so only the latest text is heard.
        // The lock joins a new generation and its stop(), so a job that checks its generation
        // under it either starts before that stop() cuts it or sees that it was overtaken.
        val gen = synchronized(this) { stop(); ++generation }
        worker.execute {
            val s = synth(text) ?: return@execute
            if (gen != generation) return@execute
            play(s, gen)
        }
    }

    private fun play(samples: FloatArray, gen: Int) {
        try {
            val pcm = ShortArray(samples.size)
            for (i in samples.indices) {
                // The 0.9 factor leaves headroom: 1.0 becomes 29490 and -1.0 becomes -29490.
                val v = (samples[i].coerceIn(-1f, 1f) * 32767f * 0.9f).toInt()
                pcm[i] = v.toShort()
            }
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(rate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
            // The buffer size is in bytes, two per 16-bit sample: one second at 16000 Hz is 32000
            // bytes. Static mode needs the whole clip written before play().
            val track = AudioTrack(attrs, format, pcm.size * 2, AudioTrack.MODE_STATIC, /*session*/ 0)
            track.write(pcm, 0, pcm.size)
            // The marker counts frames, and one mono frame is one sample, so it fires at the end
            // of the clip.
            track.setNotificationMarkerPosition(pcm.size)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack) {
                    // the clip has played to its end: free the track
                    try { t.release() } catch (_: Throwable) {}
                    // Clears the field only if no newer track has replaced it.
                    if (playing === t) playing = null
                }
                override fun onPeriodicNotification(t: AudioTrack) {}
            })
            synchronized(this) {
                if (gen != generation) { track.release(); return }
                playing = track
                track.play()
            }
        } catch (e: Throwable) { /* playback failed: the cue is dropped */ }
    }

    override fun stop() {
        // The field is cleared first, so the marker callback's identity check no longer matches
        // this track.
        playing?.let { playing = null
            try { it.stop(); it.release() } catch (e: Throwable) {} }
    }

    override fun shutdown() {
        stop()
        // Release is queued behind any pending synthesis, so it never runs while generate() is
        // still using tts.
        worker.execute { try { tts?.release() } catch (e: Throwable) {} ; tts = null; ready = false }
    }

    companion object {
        const val VERSION = "lessac-low-int8-1"
    }
}
