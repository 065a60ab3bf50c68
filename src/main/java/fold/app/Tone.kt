/*
 * Turns navigation events into short synthesized sounds, with nothing played until `enabled` is
 * set true. Every public cue passes `play` a cache key and a builder. `play` renders the PCM
 * through `render` only the first time that key is seen, then writes it into a fresh static
 * `AudioTrack` and starts it. A marker at the last frame releases the track once playback ends.
 * Any failure while creating or playing a track is swallowed, so a cue can stay silent without any
 * error reaching the caller.
 */
package fold.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/**
 * Tiny generated navigation tones, no asset files: a geiger-like turn-approach
 * pip whose pitch climbs with progress, and distinct turn/off-route/arrival/danger
 * motifs. Rendered once per kind into short ShortArrays, played via MODE_STATIC
 * and cached, so repeat cues cost nothing.
 */
object Tone {
    /**
     * This rate sets both the sample count in `render` and the `AudioFormat` in `play`; one
     * millisecond is 22 samples.
     */
    private const val RATE = 22050
    @Volatile var enabled = false

    /**
     * Maps each cue key to its rendered samples; `play` reads and fills it only while holding its
     * lock.
     */
    private val cache = HashMap<String, ShortArray>()
    private val attrs: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /**
     * Each note is a sine wave plus 20% of its octave, shaped by a linear fade in and fade out;
     * the samples in each gap stay zero.
     */
    private fun render(notes: List<Pair<Double, Int>>, gap: Int = 0): ShortArray {
        // Gaps fall only between notes, so two notes with a 20 ms gap need one gap.
        val totalMs = notes.sumOf { it.second } + gap * (notes.size - 1)
        val out = ShortArray(totalMs * RATE / 1000)
        var t = 0
        for ((ni, note) in notes.withIndex()) {
            val (freq, durMs) = note
            val n = durMs * RATE / 1000
            // The fade lasts a quarter of the note, capped at 10 ms: a 70 ms note has 1543
            // samples, so 385 is capped to 220.
            val attack = minOf(n / 4, RATE / 100)
            for (i in 0 until n) {
                val env = when {
                    i < attack -> i.toDouble() / attack
                    i > n - attack -> (n - i).toDouble() / attack
                    else -> 1.0
                }
                val s = sin(2 * PI * freq * i / RATE) * 0.8 +
                        sin(2 * PI * 2 * freq * i / RATE) * 0.2
                // The two partials sum to at most 1.0, so the 0.6 scale keeps every sample well
                // inside the Short range.
                out[t + i] = (s * env * 0.6 * Short.MAX_VALUE).toInt().toShort()
            }
            t += n + if (ni < notes.size - 1) gap * RATE / 1000 else 0
        }
        return out
    }

    private fun play(key: String, build: () -> ShortArray) {
        if (!enabled) return
        // The builder runs only on a cache miss, so each key is rendered once.
        val pcm = synchronized(cache) { cache.getOrPut(key, build) }
        try {
            val track = AudioTrack(attrs,
                    AudioFormat.Builder().setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                    pcm.size * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
            track.write(pcm, 0, pcm.size)
            // The marker fires at the last frame, and the listener then releases the track, since
            // each call creates its own.
            track.notificationMarkerPosition = pcm.size
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack) { runCatching { t.release() } }
                override fun onPeriodicNotification(t: AudioTrack) {}
            })
            track.play()
        } catch (_: Throwable) {}
    }

    /** The geiger pip: pitch climbs in 16 steps as progress goes from 0.0 to 1.0. */
    fun pip(progress: Double) {
        // Progress 0.5 gives step 8 and about 735 Hz, and 1.0 gives step 16 and 1040 Hz, so there
        // are 17 cache keys.
        val step = (progress.coerceIn(0.0, 1.0) * 16).toInt()
        val freq = 2.0.pow(step / 16.0) * 520.0
        play("pip$step") { render(listOf(freq to 70)) }
    }

    /** How fast the pips tick at progress: faster as progress grows. */
    fun pipIntervalMs(progress: Double): Long =
            (1600 - 1350 * progress.coerceIn(0.0, 1.0)).toLong()

    fun turn() = play("turn") { render(listOf(1040.0 to 90, 1320.0 to 160), gap = 20) }
    fun offRoute() = play("off") { render(listOf(220.0 to 350)) }
    fun arrive() = play("arrive") { render(listOf(660.0 to 120, 880.0 to 120, 1320.0 to 260), gap = 30) }
    fun back() = play("back") { render(listOf(880.0 to 80, 660.0 to 120), gap = 20) }
    /**
     * The key includes the level, but levels below 3 render the same three beeps.
     */
    fun danger(level: Int) = play("danger$level") {
        val beeps = if (level >= 3) 4 else 3
        render(List(beeps) { 260.0 to 110 }, gap = 70)
    }
    fun note() = play("note") { render(listOf(740.0 to 90, 740.0 to 90), gap = 60) }
    fun attention() = play("attn") { render(listOf(880.0 to 60)) }
}
