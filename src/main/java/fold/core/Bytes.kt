package fold.core

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Immutable view over one or more read-only MappedByteBuffers, with absolute
 * little-endian reads at Long offsets. Split into 1 GiB chunks, since a single
 * buffer is indexed by Int.
 */
class Bytes private constructor(private val chunks: List<ByteBuffer>, val size: Long) {

    /**
     * High bits pick the chunk and the low 30 bits give the index. For example, 0x40000010 is
     * chunk 1, index 16.
     */
    private inline fun at(off: Long): Pair<ByteBuffer, Int> {
        val c = (off ushr CHUNK_BITS).toInt()
        return chunks[c] to (off and (CHUNK - 1)).toInt()
    }

    fun u8(off: Long): Int { val (b, i) = at(off); return b.get(i).toInt() and 0xff }

    // A value that straddles two chunks is put together from its two halves, low half first.
    fun u16(off: Long): Int { val (b, i) = at(off); return if (i + 2 <= b.limit()) b.getShort(i).toInt() and 0xffff else u8(off) or (u8(off + 1) shl 8) }

    fun i32(off: Long): Int { val (b, i) = at(off); return if (i + 4 <= b.limit()) b.getInt(i) else u16(off) or (u16(off + 2) shl 16) }

    fun i64(off: Long): Long { val (b, i) = at(off); return if (i + 8 <= b.limit()) b.getLong(i) else (i32(off).toLong() and 0xffffffffL) or (i32(off + 4).toLong() shl 32) }

    /** Bulk read (may straddle chunks). */
    fun get(off: Long, dst: ByteArray) {
        var o = off
        var i = 0
        while (i < dst.size) {
            val (b, base) = at(o)
            val n = minOf(dst.size - i, b.limit() - base)
            // The chunk's position is shared state, so setting it and reading must not interleave
            // with other threads.
            synchronized(b) {      // positions aren't thread-safe
                b.position(base); b.get(dst, i, n)
            }
            i += n; o += n
        }
    }

    companion object {
        const val CHUNK_BITS = 30
        const val CHUNK = 1L shl CHUNK_BITS // 1 GiB

        @Throws(IOException::class)
        fun map(file: File): Bytes {
            // The mappings stay valid after the channel is closed.
            FileChannel.open(file.toPath()).use { ch ->
                val size = ch.size()
                // At least one chunk always exists, so an empty file maps a single zero-length
                // buffer. A 2.5 GiB file gives 3 chunks.
                val n = ((size + CHUNK - 1) / CHUNK).toInt().coerceAtLeast(1)
                val chunks = ArrayList<ByteBuffer>(n)
                for (i in 0 until n) {
                    val start = i.toLong() * CHUNK
                    // Only the last chunk may be shorter than 1 GiB.
                    val len = minOf(CHUNK, size - start)
                    chunks += ch.map(FileChannel.MapMode.READ_ONLY, start, len)
                        .order(ByteOrder.LITTLE_ENDIAN)
                }
                return Bytes(chunks, size)
            }
        }

        /**
         * A single chunk is enough, since a ByteArray is Int-indexed anyway.
         */
        fun wrap(b: ByteArray): Bytes =
            Bytes(listOf(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)), b.size.toLong())
    }
}
