package fold.core

import java.io.File

/**
 * A pack's place and address index, read from its `search.tsv`: one entry a line,
 * `kind<TAB>name<TAB>context<TAB>lat×1e7<TAB>lon×1e7`, where kind is one letter (`p` a place,
 * `s` a street, `a` an address) and context says where it is (town, region). Lines that do not
 * fit are skipped. Names and queries are compared through [TextNorm.normalize].
 */
class SearchFile private constructor(private val hits: List<Hit>, private val keys: List<String>) {

    /**
     * Up to [limit] hits for [query] with their scores, best first: the whole name 100, a name
     * that starts with the query 60, one whose words start with each query word 40, one that holds
     * the query 20; a place outranks a street and a street an address at the same score.
     */
    fun queryScored(query: String, limit: Int): List<Pair<Int, Hit>> {
        val q = TextNorm.normalize(query)
        if (q.isEmpty()) return emptyList()
        val words = q.split(' ')
        val out = ArrayList<Pair<Int, Hit>>()
        for (i in hits.indices) {
            val key = keys[i]
            val tokens = key.split(' ')
            val base = when {
                key == q -> 100
                key.startsWith(q) -> 60
                words.all { w -> tokens.any { it.startsWith(w) } } -> 40
                key.contains(q) -> 20
                else -> continue
            }
            val kindBonus = when (hits[i].kind) { 'p' -> 2; 's' -> 1; else -> 0 }
            out += (base + kindBonus) to hits[i]
        }
        return out.sortedByDescending { it.first }.take(limit)
    }

    companion object {
        fun open(file: File): SearchFile {
            val hits = ArrayList<Hit>()
            file.forEachLine { line ->
                val f = line.split('\t')
                if (f.size < 5 || f[0].length != 1) return@forEachLine
                val lat = f[3].toLongOrNull() ?: return@forEachLine
                val lon = f[4].toLongOrNull() ?: return@forEachLine
                hits += Hit(f[0][0], f[1], f[2], lat / 1e7, lon / 1e7)
            }
            return SearchFile(hits, hits.map { TextNorm.normalize(it.name) })
        }
    }
}
