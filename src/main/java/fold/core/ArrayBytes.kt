/*
 * Reads little-endian 8, 16, 32 and 64-bit values from an in-memory array. Long offsets are
 * narrowed to Int for indexing.
 */
package fold.core

/** [Bytes] over a byte array. */
class ArrayBytes(private val data: ByteArray) : Bytes {
    override val size: Long get() = data.size.toLong()
    override fun u8(off: Long): Int = data[off.toInt()].toInt() and 0xFF
    override fun u16(off: Long): Int {
        val i = off.toInt()
        // The low byte comes first: bytes 0x34, 0x12 give 0x1234.
        return (data[i].toInt() and 0xFF) or ((data[i + 1].toInt() and 0xFF) shl 8)
    }
    override fun i32(off: Long): Int {
        val i = off.toInt()
        return (data[i].toInt() and 0xFF) or
            ((data[i + 1].toInt() and 0xFF) shl 8) or
            ((data[i + 2].toInt() and 0xFF) shl 16) or
            ((data[i + 3].toInt() and 0xFF) shl 24)
    }
    override fun i64(off: Long): Long =
        (i32(off).toLong() and 0xFFFFFFFFL) or (i32(off + 4).toLong() shl 32)
    override fun get(off: Long, dst: ByteArray) {
        // Scalar reads have no check of their own and rely on the array's index exception.
        require(off >= 0 && off + dst.size <= size) { "read past end of file (${off + dst.size} > $size)" }
        data.copyInto(dst, 0, off.toInt(), off.toInt() + dst.size)
    }
}
