package fold.core

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.OutputStream

/**
 * Buffered little-endian output. The stream is wrapped in a 1 MB buffer unless it is
 * already buffered.
 */
class StreamSink(out: OutputStream) : Sink {
    /**
     * Avoids stacking a second buffer. 1 shl 20 is 1,048,576 bytes.
     */
    private val d = DataOutputStream(if (out is BufferedOutputStream) out else BufferedOutputStream(out, 1 shl 20))
    /**
     * DataOutputStream writes big-endian, so reversing gives little-endian: 0x01020304 goes out as
     * 04 03 02 01.
     */
    override fun i32(v: Int) = d.writeInt(Integer.reverseBytes(v))
    override fun i64(v: Long) = d.writeLong(java.lang.Long.reverseBytes(v))
    /**
     * Only the low 16 bits are kept.
     */
    override fun u16(v: Int) = d.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
    override fun u8(v: Int) = d.write(v)
    override fun bytes(b: ByteArray) = d.write(b)
    /**
     * Buffered bytes reach the stream only on flush.
     */
    override fun flush() = d.flush()
}
