package fold.core

/**
 * Shares a route by QR code. The track packs to zigzag delta-varints at 1e-6 degrees, is
 * DEFLATEd only when that actually shrinks it (the caller passes the deflater and the
 * inflater), and is then cut into numbered fountain frames: the source chunks first, then
 * XOR mixes of them under a seeded GF(2) mask. Each frame is one Base45-coded QR; any k
 * independent frames, in any order, rebuild the message.
 */
object QrShare {
    const val MAX_UNPACKED = 64 * 1024 * 1024
    const val PREFIX = "RB1:"

    /** Thins a track of more than [above] points by Douglas-Peucker with tolerance 1.0. */
    fun thin(t: Gpx.Track, above: Int = 6000): Gpx.Track {
        if (t.lats.size <= above)
            return t
        val keep = Simplify.douglasPeucker(t.lats, t.lons, 1.0)
        return Gpx.Track(
            t.name, DoubleArray(keep.size) { t.lats[keep[it]] }, DoubleArray(keep.size) { t.lons[keep[it]] },
            t.rteLats, t.rteLons, t.mode, t.cues, t.rteNames,
        ).also { it.chart = t.chart }
    }

    /**
     * Quantises to 1e-6 degrees: 48.8566 becomes 48856600.
     */
    private fun e6(v: Double) = kotlin.math.round(v * 1e6).toLong()

    private class Out {
        private var buf = ByteArray(1024)
        private var count = 0

        fun writeByte(v: Int) {
            if (count == buf.size) buf = buf.copyOf(buf.size * 2)
            buf[count++] = v.toByte()
        }

        fun uint(v: Long) {
            var x = v
            // Writes 7 bits per byte, low group first, with the high bit set on every byte but the
            // last: 300 becomes 0xAC 0x02.
            while (x >= 128) {
                writeByte(((x and 0x7F) or 0x80).toInt())
                x = x ushr 7
            }
            writeByte(x.toInt())
        }

        fun uint(v: Int) = uint(v.toLong())
        // Zigzag maps signed to unsigned so small negatives stay short: 0→0, -1→1, 1→2, -2→3, and
        // each varint byte then carries 7 bits.
        fun sint(v: Long) = uint((v shl 1) xor (v shr 63))

        fun str(s: String) {
            val b = s.encodeToByteArray()
            uint(b.size)
            b.forEach { writeByte(it.toInt()) }
        }

        fun coords(la: DoubleArray, lo: DoubleArray) {
            uint(la.size)
            var a = 0L
            var o = 0L
            la.indices.forEach {
                val qa = e6(la[it])
                val qo = e6(lo[it])
                // Each point is stored as its delta from the previous one, the first from zero, so
                // neighbouring points cost a byte or two per axis.
                sint(qa - a)
                sint(qo - o)
                a = qa
                o = qo
            }
        }

        fun bytes() = buf.copyOf(count)
    }

    private class In(private val data: ByteArray) {
        private var pos = 0

        fun readByte() = data[pos++].toInt() and 0xFF

        fun ulong(): Long {
            var shift = 0
            var v = 0L
            while (true) {
                val b = readByte()
                v = v or ((b and 0x7F).toLong() shl shift)
                if (b < 128)
                    return v
                shift += 7
                // Caps a varint at ten bytes, so a run of continuation bytes fails instead of
                // shifting past 64 bits.
                require(shift < 64)
            }
        }

        /**
         * Counts and lengths are bounded by the input size, so a corrupt share fails here rather
         * than allocating huge arrays.
         */
        fun uint(): Int = ulong().toInt().also { require(it in 0..data.size * 8 + 16) { "corrupt share" } }
        /**
         * Inverse of the zigzag in Out.sint: 3 becomes -2 and 4 becomes 2.
         */
        fun sint(): Long = ulong().let { (it ushr 1) xor -(it and 1) }

        fun str(): String {
            val n = uint()
            require(pos + n <= data.size)
            return data.decodeToString(pos, pos + n).also { pos += n }
        }

        fun coords(): Pair<DoubleArray, DoubleArray> {
            val n = uint()
            var a = 0L
            var o = 0L
            val la = DoubleArray(n)
            val lo = DoubleArray(n)
            repeat(n) {
                a += sint()
                o += sint()
                la[it] = a / 1e6
                lo[it] = o / 1e6
            }
            return la to lo
        }
    }

    fun pack(t: Gpx.Track): ByteArray = Out().also { o ->
        o.writeByte(1)
        o.str(t.name)
        o.str(t.mode ?: "")
        o.str(t.chart ?: "")
        o.coords(t.lats, t.lons)
        o.coords(t.rteLats, t.rteLons)
        o.uint(t.rteNames.size)
        t.rteNames.forEach { o.str(it) }
        o.uint(t.cues.size)
        // Cue positions run their own delta chain from zero, separate from the track and route
        // coordinates.
        var la = 0L
        var lo = 0L
        t.cues.forEach {
            val qa = e6(it.lat)
            val qo = e6(it.lon)
            o.sint(qa - la)
            o.sint(qo - lo)
            o.str(it.turn.name)
            o.uint(it.level)
            o.str(it.note)
            o.str(it.rally ?: "")
            la = qa
            lo = qo
        }
    }.bytes()

    fun unpack(b: ByteArray): Gpx.Track {
        val i = In(b)
        require(i.readByte() == 1) { "a newer share code: update Roadbook" }
        val name = i.str()
        val mode = i.str().ifEmpty { null }
        val chart = i.str().ifEmpty { null }
        val (la, lo) = i.coords()
        val (rla, rlo) = i.coords()
        val rn = i.uint()
        val rteNames = ArrayList<String>(rn).apply { repeat(rn) { add(i.str()) } }
        val nc = i.uint()
        val cues = ArrayList<Cue>(nc)
        var a = 0L
        var o = 0L
        repeat(nc) {
            a += i.sint()
            o += i.sint()
            // An unknown turn name decodes as NOTE instead of failing the whole share.
            val turn = runCatching { Turn.valueOf(i.str()) }.getOrDefault(Turn.NOTE)
            val level = i.uint()
            val note = i.str()
            val rally = Cue.cleanRally(i.str().ifEmpty { null })
            cues += Cue(a / 1e6, o / 1e6, turn, note, level).also { it.rally = rally }
        }
        return Gpx.Track(name.ifEmpty { "Shared route" }, la, lo, rla, rlo, mode, cues, rteNames)
            .also { t -> t.chart = Cue.cleanRally(chart) }
    }

    /** One framed message: 1 and the deflated bytes when they are smaller, else 0 and the raw bytes. */
    fun message(t: Gpx.Track, deflate: (ByteArray) -> ByteArray?): ByteArray {
        val raw = pack(thin(t))
        // A deflater that throws or returns null falls back to the raw bytes.
        val zipped = runCatching { deflate(raw) }.getOrNull()
        return if (zipped != null && zipped.size < raw.size)
            byteArrayOf(1) + zipped else byteArrayOf(0) + raw
    }

    fun track(m: ByteArray, inflate: (ByteArray) -> ByteArray?): Gpx.Track {
        require(m.isNotEmpty())
        val body = m.copyOfRange(1, m.size)
        val packed = if (m[0].toInt() == 1) inflate(body)
            ?: error("could not unpack the share") else body
        // The limit applies to the bytes handed to unpack, whether inflated or raw.
        require(packed.size <= MAX_UNPACKED) { "the share is too large" }
        return unpack(packed)
    }

    /** Largest per-frame chunk whose frame fits one alphanumeric QR of [version] at ECC M. */
    fun chunkFor(version: Int = 20): Int {
        val cap = QrCode.capacityChars(version, QrCode.Ecc.M) - PREFIX.length
        // Base45 turns 2 bytes into 3 characters, then 13 header bytes are taken off. A capacity
        // of 600 characters gives (596 / 3) * 2 - 13 = 383.
        return cap / 3 * 2 - 13
    }

    const val MAX_CHUNKS = 4096
    const val MIN_CHUNK = 16

    /**
     * Seeded GF(2) mask over the K chunks: each bit is taken from a splitmix64 stream
     * seeded by (id, seq); an all-zero mask gets the bit seq % k, so no frame is empty.
     * Deterministic from (id, seq), so encoder and decoder agree bit for bit.
     */
    private fun mixMask(id: Int, seq: Int, k: Int): BooleanArray {
        // The id fills the high 32 bits and seq the low 32, so every (id, seq) pair seeds its own
        // stream.
        var s = (id.toLong() shl 32) xor seq.toLong()
        fun next(): Long {
            s += -0x61c8864680b583ebL
            var z = s
            z = (z xor (z ushr 30)) * -4658895280553007687L
            z = (z xor (z ushr 27)) * -7723592293110705685L
            return z xor (z ushr 31)
        }

        val mask = BooleanArray(k)
        var any = false
        var at = 0
        while (at < k) {
            val bits = next()
            var n = 0
            while (n < 64 && at < k) {
                // Bit n of each 64-bit draw fills one mask slot, so a k of 100 uses two draws.
                mask[at] = ((bits ushr n) and 1L) != 0L
                any = any || mask[at]
                at++
                n++
            }
        }
        if (!any) mask[seq % k] = true
        return mask
    }

    /**
     * Builds fountain frames. Frame v1: "RB1:" + Base45(0x01 ver, uint32 crc32 of the
     * packed message, uint24 message length, uint16 chunk size, uint24 seq, body).
     * Source frames carry one chunk raw; higher seqs carry the XOR of the chunks in their mask.
     */
    class Encoder(val message: ByteArray, chunk: Int = chunkFor()) {
        /**
         * The chunk size is written as a uint16, hence the 0xFFFF cap.
         */
        val chunk = chunk.coerceIn(MIN_CHUNK, 0xFFFF)
        /**
         * Ceiling division: 1000 bytes in 383-byte chunks gives k = 3.
         */
        val k = ((message.size + this.chunk - 1) / this.chunk).coerceAtLeast(1)
        val id = crc32(message)
        /**
         * The last chunk is zero-padded to the full chunk size.
         */
        private val chunks = Array(k) { i ->
            ByteArray(this.chunk).also { message.copyInto(it, 0, i * this.chunk, minOf(message.size, this.chunk * (i + 1))) }
        }

        init {
            // The length field is 3 bytes and the decoder rejects more than MAX_CHUNKS.
            require(message.size < 0x1000000 && k <= MAX_CHUNKS) { "too large to share by code" }
        }

        fun frame(i: Int): String {
            val sym = ByteArray(chunk)
            if (i < k) {
                chunks[i].copyInto(sym)
            } else {
                mixMask(id, i, k).forEachIndexed { j, on ->
                    if (on) chunks[j].forEachIndexed { n, v -> sym[n] = (sym[n].toInt() xor v.toInt()).toByte() }
                }
            }
            // Header layout: version 1, id 4, size 3, chunk 2, seq 3, which makes 13 bytes. All
            // fields are big-endian.
            val head = ByteArray(13)
            head[0] = 1
            fun put(at: Int, v: Long, bytes: Int) {
                for (n in 0 until bytes) head[at + n] = (v ushr (8 * (bytes - 1 - n))).toByte()
            }
            put(1, id.toLong(), 4)
            put(5, message.size.toLong(), 3)
            put(8, chunk.toLong(), 2)
            put(10, i.toLong(), 3)
            return PREFIX + Base45.encode(head + sym)
        }

        /** The alphanumeric QR code, ECC M, for frame [i]. */
        fun code(i: Int): QrCode = QrCode.encodeAlphanumeric(frame(i), QrCode.Ecc.M)!!
    }

    /** Collects scanned frames and solves for the source chunks by GF(2) elimination. */
    class Decoder {
        var k = 0
            private set
        private var chunk = 0
        var size = 0
            private set
        var id = -1
            private set
        /**
         * Rows are keyed by pivot column. Each held row has its own pivot bit set and no other
         * held row's pivot bit set.
         */
        private val rows = HashMap<Int, Pair<BooleanArray, ByteArray>>()
        private val seen = HashSet<Int>()
        var message: ByteArray? = null
            private set

        val known get() = rows.size

        /** Feeds one scanned QR; true when it added a new independent row. */
        fun add(text: String): Boolean {
            if (message != null || !text.startsWith(PREFIX)) return false
            val head = runCatching { Base45.decode(text.substring(PREFIX.length)) }.getOrElse { return false }
            if (head.size <= 13 || head[0].toInt() != 1) return false
            fun u(at: Int, bytes: Int): Int {
                var v = 0
                for (n in 0 until bytes) v = (v shl 8) or (head[at + n].toInt() and 0xFF)
                return v
            }
            val id = u(1, 4)
            val size = u(5, 3)
            val chunk = u(8, 2)
            val seq = u(10, 3)
            if (chunk < MIN_CHUNK || head.size != 13 + chunk || size <= 0) return false
            val k = (size + chunk - 1) / chunk
            if (k > MAX_CHUNKS) return false
            // A frame with a new id starts a new message and drops the rows held.
            if (id != this.id) {
                this.id = id
                this.size = size
                this.chunk = chunk
                this.k = k.coerceAtLeast(1)
                rows.clear()
                seen.clear()
            }
            // A repeated seq carries nothing new.
            if (!seen.add(seq)) return false
            val mask = if (seq < this.k) BooleanArray(this.k).also { it[seq] = true } else mixMask(this.id, seq, this.k)
            val sym = head.copyOfRange(13, head.size)
            // Reduce the new row by the rows held, then clear its pivot out of them.
            for (s in 0 until this.k) {
                if (!mask[s]) continue
                val known = rows[s] ?: continue
                known.first.forEachIndexed { at, v -> if (v) mask[at] = !mask[at] }
                repeat(this.chunk) { sym[it] = (sym[it].toInt() xor known.second[it].toInt()).toByte() }
            }
            // After reduction no held pivot bit remains. An all-zero mask means the frame depends
            // on rows already held.
            val pivot = (0 until this.k).firstOrNull { mask[it] } ?: return false // redundant frame
            // Clears the new pivot from the held rows, so the rule on rows still holds.
            for ((_, value) in rows) {
                if (value.first[pivot]) {
                    mask.forEachIndexed { at, v -> if (v) value.first[at] = !value.first[at] }
                    repeat(this.chunk) { value.second[it] = (value.second[it].toInt() xor sym[it].toInt()).toByte() }
                }
            }
            rows[pivot] = mask to sym
            if (rows.size == this.k) {
                // Full rank: back-substitute from the last row up into the k source chunks.
                for (p in this.k - 1 downTo 0) {
                    val (mask2, s2) = rows[p]!!
                    for ((r, value) in rows) {
                        if (r != p && value.first[p]) {
                            mask2.forEachIndexed { at, v -> if (v) value.first[at] = !value.first[at] }
                            repeat(this.chunk) { value.second[it] = (value.second[it].toInt() xor s2[it].toInt()).toByte() }
                        }
                    }
                }
                val out = ByteArray(this.size)
                // The last chunk is trimmed to the remaining size, which drops its padding.
                for (p in 0 until this.k) rows[p]!!.second.copyInto(out, p * this.chunk, 0, minOf(this.chunk, this.size - p * this.chunk))
                if (crc32(out) == this.id) message = out else {
                    rows.clear()
                    seen.clear() // checksum mismatch: start over
                }
            }
            // Also returns true on the frame that completes the message.
            return true
        }
    }

    /**
     * Reflected CRC-32: polynomial 0xEDB88320, all-ones start, inverted result. "123456789" gives
     * 0xCBF43926.
     */
    fun crc32(b: ByteArray): Int {
        var crc = -1
        b.forEach {
            crc = crc xor (it.toInt() and 0xFF)
            // -(crc and 1) is all ones only when the low bit is set, so the polynomial is XORed in
            // without a branch.
            repeat(8) { crc = (crc ushr 1) xor (0xEDB88320.toInt() and -(crc and 1)) }
        }
        return crc.inv()
    }
}
