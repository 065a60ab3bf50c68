package fold.core

/** Catalog signing key and content-hash helpers. */
object CatalogTrust {
    /** The catalog's signing public key: base64 SPKI for P-256. */
    const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+iQBlstoL6q21l1SleTxUkxWS3WMzb3KO8dMnQxfNR5WFX1PSbGPXF2LhPKYe88pdgDZoEmYUZd9yjw/qS2Jcw=="

    /** Suffix for signature files. */
    const val SIGNATURE_SUFFIX = ".sig"

    /** True if [s] is 64 lowercase hex digits (a SHA-256 hash in hex). */
    fun isHash(s: String): Boolean =
        s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Lowercase output, so a 32-byte digest passes isHash.
     */
    fun hex(b: ByteArray): String {
        val out = StringBuilder(b.size * 2)
        // High nibble first, so 0x3C becomes "3c".
        for (x in b) out.append("0123456789abcdef"[(x.toInt() and 0xFF) shr 4])
            .append("0123456789abcdef"[x.toInt() and 0xF])
        return out.toString()
    }
}
