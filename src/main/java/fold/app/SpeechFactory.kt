package fold.app

import android.content.Context

/**
 * Chooses which [SpeechEngine] the app uses; currently a [PiperEngine].
 */
object SpeechFactory {
    /**
     * The only place the backend is picked. Construction failures are swallowed by Speech.init.
     */
    fun create(ctx: Context): SpeechEngine = PiperEngine(ctx)
}
