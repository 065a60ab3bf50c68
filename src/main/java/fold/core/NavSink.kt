package fold.core

/** Playback verbs a navigation controller needs; the platform owns the audio/speech engines. */
interface NavSink {
    fun prepare(phrase: String)
    fun say(phrase: String)
    fun tone(kind: ToneKind, level: Int = 0, progress: Double = 0.0)
    /**
     * Defaults are no-ops, so sinks may leave these out.
     */
    fun attention(on: Boolean) {}
    fun changed(c: NavController) {}
}
