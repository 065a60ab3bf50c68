/*
 * Parses JSON text by recursive descent. parse creates a JsonParser that holds the cursor p, reads
 * one value between optional whitespace, and rejects anything left over. value dispatches on the
 * first character to obj, arr, str, literal or num, and each of these advances p past what it
 * consumed. obj and arr call value for their members, and object and array values pass through
 * nested, which bounds recursion. Every number comes back as a Double.
 */
package fold.core

/**
 * A tiny self-contained JSON reader. Returns a `Map<String, Any?>` / `List<Any?>` / String /
 * Double / Boolean / null tree, or throws [Bad] on malformed input.
 */
object MiniJson {
    class Bad : Exception("bad json")

    /**
     * Deepest container nesting accepted; deeper input is rejected as [Bad] instead of
     * overflowing the stack.
     */
    const val MAX_DEPTH = 32

    /** Holds the parse cursor and the current nesting depth. */
    private class JsonParser(val t: String) {
        var p = 0
        var depth = 0

        // Counts one nesting level around [body] and releases it on every exit (return or Bad).
        fun nested(body: () -> Any?): Any? {
            // The message lambda throws Bad itself, so exceeding the limit surfaces as Bad rather
            // than IllegalArgumentException. Depth starts at 0, so the 33rd nested bracket is the
            // first one rejected.
            require(++depth <= MAX_DEPTH) { throw Bad() }
            try {
                return body()
            } finally {
                depth--
            }
        }

        fun skipWhitespace() {
            while (p < t.length && t[p].isWhitespace()) p++
        }

        fun value(): Any? {
            if (p >= t.length) throw Bad()
            return when (t[p]) {
                '{' -> nested { obj() }
                '[' -> nested { arr() }
                '"' -> str()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (t[p] == '-' || t[p].isDigit()) num() else throw Bad()
            }
        }

        fun literal(word: String, value: Any?): Any? {
            // Only the prefix is checked. In "truex", true is consumed and the caller's next check
            // then fails on x.
            if (!t.startsWith(word, p)) throw Bad()
            p += word.length
            return value
        }

        fun num(): Double {
            val s = p
            if (t[p] == '-') p++
            while (p < t.length && (t[p].isDigit() || t[p] in ".eE+-")) p++
            return t.substring(s, p).toDoubleOrNull() ?: throw Bad()
        }

        fun str(): String {
            p++ // opening quote
            val sb = StringBuilder()
            while (p < t.length) {
                val c = t[p]
                when (c) {
                    '"' -> {
                        p++
                        return sb.toString()
                    }
                    '\\' -> {
                        p++
                        if (p >= t.length) throw Bad()
                        when (val e = t[p]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                // With p on the u, four hex digits must follow. Each escape gives
                                // one UTF-16 unit, so a surrogate pair arrives as two escapes.
                                if (p + 4 >= t.length) throw Bad()
                                sb.append((t.substring(p + 1, p + 5).toIntOrNull(16) ?: throw Bad()).toChar())
                                // Leaves p on the last hex digit; the shared p++ at the end of the
                                // loop steps past it.
                                p += 4
                            }
                            // Any other escaped character is taken as is.
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
                // Steps past the plain character or the last character of the escape just handled.
                p++
            }
            // Reached only when the input ends before a closing quote.
            throw Bad()
        }

        fun arr(): List<Any?> {
            p++ // [
            val a = mutableListOf<Any?>()
            skipWhitespace()
            // The empty array is handled before the loop, so "[]" and "[ ]" succeed, while in
            // "[1,]" value then meets ']' and throws Bad.
            if (p < t.length && t[p] == ']') {
                p++
                return a
            }
            while (true) {
                skipWhitespace()
                a.add(value())
                skipWhitespace()
                if (p >= t.length) throw Bad()
                if (t[p] == ',') {
                    p++
                    continue
                }
                if (t[p] == ']') {
                    p++
                    return a
                }
                throw Bad()
            }
        }

        fun obj(): Map<String, Any?> {
            p++ // {
            val m = mutableMapOf<String, Any?>()
            skipWhitespace()
            if (p < t.length && t[p] == '}') {
                p++
                return m
            }
            while (true) {
                skipWhitespace()
                // Keys must be double-quoted strings; a bare or single-quoted key is Bad.
                if (p >= t.length || t[p] != '"') throw Bad()
                val key = str()
                skipWhitespace()
                if (p >= t.length || t[p] != ':') throw Bad()
                p++
                skipWhitespace()
                // A repeated key overwrites its earlier value, so the last one wins.
                m[key] = value()
                skipWhitespace()
                if (p >= t.length) throw Bad()
                if (t[p] == ',') {
                    p++
                    continue
                }
                if (t[p] == '}') {
                    p++
                    return m
                }
                throw Bad()
            }
        }
    }

    fun parse(s: String): Any? {
        val parser = JsonParser(s)
        parser.skipWhitespace()
        val v = parser.value()
        parser.skipWhitespace()
        // Trailing content, such as a second value after the first, makes the whole parse Bad.
        if (parser.p != s.length) throw Bad()
        return v
    }
}
