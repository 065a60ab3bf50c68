/*
 * Appends little-endian values to a buffer that starts at 64 KiB and grows on demand. toByteArray
 * returns just the written prefix.
 */
package fold.core

/** [Sink] that accumulates into a growable byte array. */
class ByteArraySink : Sink {
    private var buffer = ByteArray(1 shl 16)
    private var position = 0

    private fun room(k: Int) {
        if (position + k > buffer.size) {
            // The buffer doubles, unless one write needs more than that. At size 65536, position
            // 65530 and k=100000, it becomes 165530.
            buffer = buffer.copyOf(maxOf(buffer.size * 2, position + k))
        }
    }
    override fun u8(v: Int) { room(1); buffer[position++] = v.toByte() }
    override fun u16(v: Int) {
        room(2)
        buffer[position++] = v.toByte()
        buffer[position++] = (v shr 8).toByte()
    }
    override fun i32(v: Int) {
        room(4)
        buffer[position++] = v.toByte()
        buffer[position++] = (v shr 8).toByte()
        buffer[position++] = (v shr 16).toByte()
        buffer[position++] = (v shr 24).toByte()
    }
    /**
     * The low word goes first to keep little-endian order.
     */
    override fun i64(v: Long) { i32(v.toInt()); i32((v shr 32).toInt()) }
    override fun bytes(b: ByteArray) {
        room(b.size)
        b.copyInto(buffer, position)
        position += b.size
    }

    /**
     * This copy keeps later writes from changing the returned array.
     */
    fun toByteArray(): ByteArray = buffer.copyOf(position)
}
