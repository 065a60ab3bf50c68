/*
 * Maps a whole file read-only as little-endian chunks and serves reads at Long offsets. Each
 * offset splits into a chunk index (the bits above 30) and a position inside that chunk (the low
 * 30 bits). Typed reads use absolute gets and never touch a chunk's position. Bulk reads copy
 * piece by piece across chunk boundaries.
 */
package fold.core

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * [Bytes] backed by a read-only memory mapping, split into 1 GiB chunks because a
 * [ByteBuffer] is indexed by Int.
 *
 * [get] moves a chunk's shared position, so setting the position and reading stay inside one
 * block synchronized on that chunk.
 */
class MappedBytes private constructor(
    private val chunks: Array<ByteBuffer>,
    override val size: Long,
) : Bytes {

    /**
     * Example: offset 0x40000004 selects chunk 1 and reads at index 4 in it.
     */
    override fun i32(off: Long): Int = chunks[(off ushr CHUNK_BITS).toInt()]
        .getInt((off and 0x3FFFFFFFL).toInt())

    /**
     * The signed result is masked, so u16 yields 0..65535 and u8 yields 0..255.
     */
    override fun u16(off: Long): Int = chunks[(off ushr CHUNK_BITS).toInt()]
        .getShort((off and 0x3FFFFFFFL).toInt()).toInt() and 0xFFFF

    override fun u8(off: Long): Int = chunks[(off ushr CHUNK_BITS).toInt()]
        .get((off and 0x3FFFFFFFL).toInt()).toInt() and 0xFF

    override fun i64(off: Long): Long = chunks[(off ushr CHUNK_BITS).toInt()]
        .getLong((off and 0x3FFFFFFFL).toInt())

    override fun get(off: Long, dst: ByteArray) {
        require(off >= 0 && off + dst.size <= size) { "read past end of file (${off + dst.size} > $size)" }
        var copied = 0
        var pos = off
        while (copied < dst.size) {
            val chunk = chunks[(pos ushr CHUNK_BITS).toInt()]
            val inChunk = (pos and 0x3FFFFFFFL).toInt()
            // n is capped by what is left in the current chunk. A read starting 10 bytes before a
            // chunk's end copies those 10 bytes, then continues at index 0 of the next chunk.
            val n = minOf(dst.size - copied, chunk.limit() - inChunk)
            require(n > 0) { "read past end of file" }
            synchronized(chunk) {
                chunk.position(inChunk)
                chunk.get(dst, copied, n)
            }
            copied += n
            pos += n
        }
    }

    companion object {
        const val CHUNK_BITS = 30
        const val CHUNK = 1L shl CHUNK_BITS

        fun map(file: File): MappedBytes {
            // The channel closes when use returns, and the mapped buffers stay readable after the
            // channel is closed.
            FileChannel.open(file.toPath()).use { ch ->
                val size = ch.size()
                // Ceiling division by the chunk size. An empty file still gets one chunk, mapped
                // with length zero.
                val nChunks = (((size + CHUNK - 1) / CHUNK).toInt()).coerceAtLeast(1)
                val chunks = Array(nChunks) { i ->
                    val start = i * CHUNK
                    ch.map(FileChannel.MapMode.READ_ONLY, start, minOf(CHUNK, size - start))
                        .order(ByteOrder.LITTLE_ENDIAN)
                }
                return MappedBytes(chunks, size)
            }
        }
    }
}
