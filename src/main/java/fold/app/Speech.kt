package fold.app

import android.content.Context
import fold.core.SpeechText

/**
 * Thin facade over a [SpeechEngine]. The backend is chosen in [SpeechFactory]; every call is a
 * safe no-op when disabled or when no engine is available.
 */
object Speech {
    private var engine: SpeechEngine? = null
    @Volatile var enabled = false

    /** Lazily create the engine. Cheap to call repeatedly; rebuilds if the engine was shut down. */
    fun init(ctx: Context) {
        if (engine == null) {
            // A failing factory leaves the engine null. Every call is then a no-op, and a later
            // init tries again.
            engine = runCatching { SpeechFactory.create(ctx.applicationContext) }.getOrNull()
        }
    }

    /** True when the engine exists and reports itself ready. */
    val ready: Boolean get() = engine?.ready == true

    /** Warm the engine on text before it's needed. */
    fun prepare(text: String) {
        if (enabled && text.isNotBlank()) engine?.prepare(SpeechText.forVoice(text))
    }

    fun say(text: String) {
        if (enabled && text.isNotBlank()) engine?.say(SpeechText.forVoice(text))
    }

    fun stop() { engine?.stop() }

    /**
     * Nulled because a shut-down engine must not be reused. The next init builds a new one.
     */
    fun shutdown() { engine?.shutdown(); engine = null }
}
