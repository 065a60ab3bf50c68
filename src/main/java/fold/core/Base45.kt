/*
 * Converts bytes to and from a 45-symbol text. Each byte pair becomes a 16-bit value, written as
 * three base-45 digits with the least significant first. A lone trailing byte becomes two digits.
 * Decoding reverses this and rejects unknown symbols and oversized groups.
 */
package fold.core

/** Base45: two bytes pack into 3 symbols, one byte into 2. */
object Base45 {
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ \$%*+-./:"

    fun encode(b: ByteArray): String {
        val out = StringBuilder(b.size * 3 / 2 + 2)
        var i = 0
        while (i + 1 < b.size) {
            val v = (b[i].toInt() and 0xFF) * 256 + (b[i + 1].toInt() and 0xFF)
            // For example, bytes 0x01, 0x02 give v=258. That splits into digits 33, 5 and 0, which
            // produce "X50".
            out.append(ALPHABET[v % 45]).append(ALPHABET[(v / 45) % 45]).append(ALPHABET[v / 2025])
            i += 2
        }
        if (i < b.size) {  // odd trailing byte → two symbols
            val v = b[i].toInt() and 0xFF
            out.append(ALPHABET[v % 45]).append(ALPHABET[v / 45])
        }
        return out.toString()
    }

    fun decode(s: String): ByteArray {
        // Encoding only yields lengths of 3k or 3k+2, so a remainder of 1 cannot be valid.
        require(s.length % 3 != 1)
        fun value(c: Char): Int {
            val raw = ALPHABET.indexOf(c)
            require(raw >= 0)
            return raw
        }
        // A length of 5 gives one full group (2 bytes) plus a two-symbol tail (1 byte), so 3
        // bytes.
        val out = ByteArray(s.length / 3 * 2 + if (s.length % 3 == 2) 1 else 0)
        var i = 0
        var j = 0
        while (i + 2 < s.length) {
            val v = value(s[i]) + value(s[i + 1]) * 45 + value(s[i + 2]) * 2025
            // Three digits can reach 91124, which is more than 16 bits can hold.
            require(v <= 0xFFFF)
            // The high byte is written first, matching the b[i]*256 term in encode.
            out[j++] = (v ushr 8).toByte()
            out[j++] = v.toByte()
            i += 3
        }
        if (i < s.length) {
            val v = value(s[i]) + value(s[i + 1]) * 45
            require(v <= 0xFF)
            out[j] = v.toByte()
        }
        return out
    }
}
