package fold.core

import java.io.IOException

/**
 * Byte-oriented output target.
 */
interface Sink {
    /**
     * Each write declares IOException so Java callers must handle it; u8 and u16 take Int values.
     */
    @Throws(IOException::class)
    fun u8(v: Int)
    @Throws(IOException::class)
    fun u16(v: Int)
    @Throws(IOException::class)
    fun i32(v: Int)
    @Throws(IOException::class)
    fun i64(v: Long)
    @Throws(IOException::class)
    fun bytes(b: ByteArray)
    /** Called after the final write. Does nothing by default. */
    @Throws(IOException::class)
    fun flush() {}
}
