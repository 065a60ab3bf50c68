package fold.core

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.decoder.Version
import com.google.zxing.qrcode.encoder.Encoder

/** A QR code's modules, encoded by zxing: [size] modules a side, [dark] for each one. */
class QrCode private constructor(private val modules: Array<BooleanArray>) {
    enum class Ecc(internal val level: ErrorCorrectionLevel) {
        L(ErrorCorrectionLevel.L), M(ErrorCorrectionLevel.M), Q(ErrorCorrectionLevel.Q), H(ErrorCorrectionLevel.H)
    }

    val size: Int get() = modules.size

    fun dark(x: Int, y: Int): Boolean = modules[y][x]

    companion object {
        private const val ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:"

        /** The smallest code holding [text] in alphanumeric mode, or null when it has other characters or is too long. */
        fun encodeAlphanumeric(text: String, ecc: Ecc): QrCode? {
            if (text.any { it !in ALPHANUMERIC }) return null
            val qr = try {
                Encoder.encode(text, ecc.level, mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1"))
            } catch (_: com.google.zxing.WriterException) { return null }
            val m = qr.matrix
            return QrCode(Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y).toInt() == 1 } })
        }

        /** How many alphanumeric characters fit one code of [version] at [ecc]. */
        fun capacityChars(version: Int, ecc: Ecc): Int {
            val v = Version.getVersionForNumber(version)
            val data = v.totalCodewords - v.getECBlocksForLevel(ecc.level).totalECCodewords
            val countBits = when { version <= 9 -> 9; version <= 26 -> 11; else -> 13 }
            val bits = data * 8 - 4 - countBits
            // Two characters take 11 bits, a last odd one 6.
            return bits / 11 * 2 + if (bits % 11 >= 6) 1 else 0
        }
    }
}
