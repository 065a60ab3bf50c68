package fold.app

import android.util.Log
import fold.core.Graph
import fold.core.PackManifest
import fold.core.Router
import fold.core.SearchFile
import java.io.File

/**
 * A region pack stored in [dir]: its tiles, plus a lazily opened routing graph
 * and search index (neither exists for terrain packs).
 */
class Pack(val dir: File, val manifest: PackManifest) {
    val isTerrain get() = manifest.isTerrain
    /**
     * Terrain packs keep their tiles under a different filename.
     */
    val tiles: File get() = File(dir, if (isTerrain) PackManifest.TERRAIN else PackManifest.TILES)
    val name get() = manifest.name
    /**
     * Only top-level files are counted, and an unreadable dir counts as 0.
     */
    val sizeBytes: Long get() = dir.listFiles()?.sumOf { it.length() } ?: 0L

    @Volatile var router: Router? = null
    @Volatile private var search: SearchFile? = null

    /** Opens graph.bin once and caches the router; null for terrain packs or when opening fails. */
    @Synchronized fun loadRouter(): Router? {
        if (isTerrain) return null
        // Only success is cached, so a failed open is retried on the next call.
        router?.let { return it }
        return runCatching { Router(Graph.open(File(dir, PackManifest.GRAPH))) }
            .onFailure { Log.w("Fold", "graph open failed for $name", it) }
            .getOrNull()
            ?.also { router = it }
    }

    @Synchronized fun loadSearch(): SearchFile? {
        if (isTerrain) return null
        search?.let { return it }
        // Failures are swallowed without logging and retried on the next call.
        return runCatching { SearchFile.open(File(dir, PackManifest.SEARCH)) }.getOrNull()?.also { search = it }
    }

    fun contains(lat: Double, lon: Double) = manifest.contains(lat, lon)
}
