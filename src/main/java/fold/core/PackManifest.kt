package fold.core

/**
 * Region pack manifest (pack.txt). Minimal key=value lines.
 * bbox is minlat,minlon,maxlat,maxlon.
 */
class PackManifest(
    val name: String,
    val format: Int,
    val minLat: Double, val minLon: Double, val maxLat: Double, val maxLon: Double,
    val created: String,
    val notes: String,
    val kind: String = "roads",          // "roads" (tiles+graph+search) or "terrain" (a single terrain PMTiles)
) {
    fun serialize(): String = buildString {
        append("name=").append(name).append('\n')
        append("format=").append(format).append('\n')
        append("bbox=").append(minLat).append(',').append(minLon).append(',').append(maxLat).append(',').append(maxLon).append('\n')
        append("created=").append(created).append('\n')
        // A newline in notes would end the line and be read back as a separate key, so it becomes
        // a space.
        append("notes=").append(notes.replace('\n', ' ')).append('\n')
        append("kind=").append(kind).append('\n')
    }

    fun contains(lat: Double, lon: Double): Boolean =
        lat <= maxLat && lat >= minLat && lon <= maxLon && lon >= minLon

    val isTerrain: Boolean get() = kind == "terrain"

    /** The files that must exist for this pack kind to be usable. Roads packs need tiles+graph+search;
     *  terrain packs just need the one PMTiles. */
    val required: List<String> get() = if (isTerrain) listOf(FILE, TERRAIN) else REQUIRED

    companion object {
        const val FILE = "pack.txt"
        const val TILES = "tiles.pmtiles"
        const val GRAPH = "graph.bin"
        const val SEARCH = "search.tsv"
        const val TERRAIN = "terrain.pmtiles"
        const val FORMAT = 2
        val REQUIRED = listOf(FILE, TILES, GRAPH, SEARCH)

        /** Tolerant parse: unknown keys are ignored, missing optional keys default; null if name or format
         *  is missing or the bbox is unusable. */
        fun parse(text: String): PackManifest? {
            val m = HashMap<String, String>()
            for (line in text.lines()) {
                val eq = line.indexOf('=')
                // eq > 0 skips lines with no '=' or a leading '=', so an empty key is never
                // stored; a repeated key keeps its last value.
                if (eq > 0) m[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
            }
            val name = m["name"] ?: return null
            val format = m["format"]?.toIntOrNull() ?: return null
            // One non-numeric bbox part makes the whole parse return null.
            val bbox = (m["bbox"] ?: return null).split(',').map { it.toDoubleOrNull() ?: return null }
            if (bbox.size != 4) return null
            // A missing kind reads as roads, so an older manifest needs all four roads files.
            return PackManifest(name, format, bbox[0], bbox[1], bbox[2], bbox[3], m["created"] ?: "", m["notes"] ?: "", m["kind"] ?: "roads")
        }
    }
}
