/*
 * Stand-in for the sherpa-onnx speech engine (com.k2fsa.sherpa.onnx), which is not to be had
 * here: only the members the app calls. It refuses to load without the model and tokens assets,
 * and generate() returns a tone whose length follows the text, at the model's sample rate.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.PI
import kotlin.math.sin

data class OfflineTtsVitsModelConfig(
    val model: String = "",
    val tokens: String = "",
    val dataDir: String = "",
    val lengthScale: Float = 1.0f,
)

data class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

data class OfflineTtsConfig(val model: OfflineTtsModelConfig = OfflineTtsModelConfig())

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(assets: AssetManager, private val config: OfflineTtsConfig) {
    init {
        val vits = config.model.vits
        // Opening fails (FileNotFoundException) when either asset is missing, as the engine does.
        assets.open(vits.model).close()
        assets.open(vits.tokens).close()
    }

    fun sampleRate(): Int = 16000

    /** About 60 ms a character, scaled by the model's length scale and the speed. */
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val n = (text.length * 0.06f * config.model.vits.lengthScale / speed * sampleRate()).toInt()
        val samples = FloatArray(n) { i -> (0.3 * sin(2 * PI * 220.0 * i / sampleRate())).toFloat() }
        return GeneratedAudio(samples, sampleRate())
    }

    fun release() {}
}
