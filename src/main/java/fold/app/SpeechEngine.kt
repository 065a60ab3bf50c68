package fold.app

/**
 * Pluggable text-to-speech backend. The rest of the app talks to it through the [Speech] facade,
 * and [SpeechFactory] decides which implementation is used.
 */
interface SpeechEngine {
    /** Warm the given text so a later [say] can play it sooner. */
    fun prepare(text: String)
    /** Speak [text]. */
    fun say(text: String)
    /** Stop playback. */
    fun stop()
    /** Release resources. After this the engine must not be reused. */
    fun shutdown()
    /** True when the backend can speak. */
    val ready: Boolean
}
