package fold.app

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import fold.core.MultiRouter
import fold.core.PackManifest
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Pack lifecycle: copy a .mappack out of a Uri into files/packs/<name>/,
 * validate it, and scan what's installed. Nothing here touches Activities.
 *
 * multiRouter() loads the routers of installed road packs and nothing else.
 */
class PackStore(private val ctx: Context) {

    val root = File(ctx.filesDir, "packs").apply { mkdirs() }

    /** Installed packs — the single source of truth. scan() writes it. */
    @Volatile
    var packs: List<Pack> = emptyList()
        private set

    /**
     * The one and only multi-router. It is built from packs.filter{!isTerrain}:
     * terrain packs are never allowed into it.
     *
     * Memoised against the packs List *instance*: every path that installs or
     * deletes a pack produces a new list (scan() assigns a fresh one), so an
     * identical reference means nothing a router could route on has changed.
     * Between those events this is a field read.
     *
     * Invalidation is by reference only. If pack data ever changes in place
     * (a pack re-ingested without being re-scanned, a per-pack coverage mask),
     * the cache has to be dropped explicitly.
     */
    @Volatile
    private var multi: MultiRouter? = null
    @Volatile
    private var multiFor: List<Pack> = emptyList()

    /** Messages for road packs whose routing data failed to open, so a
     *  missing region is never a silent mystery. */
    @Volatile
    var routerErrors: List<String> = emptyList()
        private set

    @Synchronized
    fun multiRouter(): MultiRouter {
        // Read the volatile list once, so the list filtered below and the one stored in multiFor
        // are the same instance.
        val packs = this.packs                 // one volatile read — the version
        // A cache hit needs the identical List reference; an equal but different list still
        // rebuilds.
        multi?.let { if (multiFor === packs) return it }

        val errors = mutableListOf<String>()
        val routers = packs.filter { !it.isTerrain }.mapNotNull { p ->
            p.loadRouter().also {
                if (it == null) errors.add("Routing data for ${p.name} could not be opened — re-import that pack")
            }
        }
        // Replaced only when the router is rebuilt, so it describes the packs held in multiFor.
        routerErrors = errors
        return MultiRouter(routers).also { multi = it; multiFor = packs }
    }

    /** The packs backing the current multiRouter() whose router is still open. */
    fun routerPacks(): List<Pack> = multiFor.filter { it.router != null }

    /**
     * Scan installed packs.
     *
     * Fault tolerance is PER PACK and total. A damaged pack directory —
     * stray files at the root, a half-copied folder from an interrupted
     * import, a bad pack.txt — must never crash the scan. A broken pack
     * should cost that pack, not the app: it is skipped and everything
     * else keeps running.
     */
    fun scan(): List<Pack> {
        val out = mutableListOf<Pack>()
        // Sorted by directory name, so packs keep a stable order and packFor() picks the first
        // covering pack in that order.
        root.listFiles()?.sortedBy { it.name }?.forEach { d ->
            runCatching {
                // return@forEach leaves this pack's lambda only, and runCatching swallows any
                // exception, so one bad directory skips just that pack.
                if (!d.isDirectory) return@forEach          // stray file — ignore, don't choke
                val manifestFile = File(d, PackManifest.FILE)
                if (!manifestFile.exists()) return@forEach  // no manifest → ignore (incomplete/garbage dir)
                val m = PackManifest.parse(manifestFile.readText()) ?: return@forEach
                // A pack missing a file its manifest requires is not shown at all.
                if (m.required.any { !File(d, it).exists() }) return@forEach
                out += Pack(d, m)
            }
        }
        // Always a fresh list, which is what invalidates the multiRouter() cache.
        packs = out
        return out
    }

    /**
     * Import a .mappack. Streams entry-by-entry, validating, reporting progress.
     *
     * We open the Uri as a file descriptor and read the zip directly through
     * /proc/self/fd, with no staging copy. Falls back to copying the file into
     * the packs directory only if that fails.
     */
    @Throws(IOException::class)
    fun import_(uri: Uri, progress: (String) -> Unit): Pack {
        val cacheZip = File(root, ".import.zip")
        var pfd: ParcelFileDescriptor? = null

        return try {
            // Open the real file behind the Uri, or fall back to copying it out.
            val zipFile: ZipFile = try {
                val fd = ctx.contentResolver.openFileDescriptor(uri, "r")
                pfd = fd
                // Open read-only through the same underlying file.
                ZipFile(File("/proc/self/fd/${fd!!.fd}"))
            } catch (_: Throwable) {
                // Close the descriptor before falling back and null it so the finally block does
                // not close it a second time.
                pfd?.close()
                pfd = null
                progress("Copying…")
                ctx.contentResolver.openInputStream(uri)?.use { inp ->
                    cacheZip.outputStream().use { inp.copyTo(it, 1 shl 20) }
                } ?: throw IllegalStateException("Could not open that file")
                ZipFile(cacheZip)
            }
            zipFile.use { zip ->
            val manifestEntry = zip.getEntry(PackManifest.FILE)
                ?: throw IllegalStateException("Not a .mappack (no pack.txt)")
            val manifestText = zip.getInputStream(manifestEntry).readBytes().toString(Charsets.UTF_8)
            val m = PackManifest.parse(manifestText) ?: throw IllegalStateException("Bad pack.txt")
            // Only the current format is accepted; older and newer packs get different messages.
            if (m.format != PackManifest.FORMAT)
                throw IllegalStateException(
                    if (m.format < PackManifest.FORMAT)
                        "This pack was made with an older packer — rebuild it with the current fold-packer.jar"
                    else
                        "Pack format ${m.format} is newer than this app"
                )
            // Sanity: every required file must be in the zip.
            for (f in m.required) if (zip.getEntry(f) == null)
                throw IllegalStateException("Pack is missing $f")

            // For example "North Wales (v2)" becomes "north-wales-v2"; a name with no letters or
            // digits becomes "pack".
            val name = m.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "pack" }
            val dest = File(root, name)
            // Installing over an existing pack: keep the live pack intact until the
            // new one is fully staged, then swap — see below.
            val replacing = dest.exists()

            // Stage to a temp dir, promote only on full success.
            val staging = File(root, ".staging-$name").apply { deleteRecursively(); mkdirs() }

            // Disk space check: the pack (sum of needed uncompressed sizes).
            val needed = m.required.sumOf { zip.getEntry(it)?.size?.coerceAtLeast(0) ?: 0L }
            // Entry sizes of -1 (unknown) count as 0 in needed.
            val free = root.usableSpace
            // 64L shl 20 is 64 MiB, so a 200 MiB pack needs at least 264 MiB free.
            if (free < needed + (64L shl 20))   // keep ~64 MB headroom
                throw IllegalStateException(
                    "Not enough space: pack needs ${needed shr 20} MB, phone has ${free shr 20} MB free")

            val buf = ByteArray(1 shl 20)
            var done = 0L
            for (f in m.required) {
                val out = File(staging, f)
                // File names come from the pack itself: refuse any that would land outside staging.
                if (!out.canonicalPath.startsWith(staging.canonicalPath + File.separator))
                    throw IllegalStateException("Bad file name in pack: $f")
                zip.getInputStream(zip.getEntry(f)).use { inp ->
                    out.outputStream().use { os ->
                        var read: Int
                        var lastPct = -1
                        // read() returns -1 at end of stream.
                        while (inp.read(buf).also { read = it } >= 0) {
                            os.write(buf, 0, read)
                            done += read
                            // Progress is over the whole pack, not the single file.
                            val pct = if (needed > 0) (done * 100 / needed).toInt() else 0
                            // Reports only when the whole percentage changes; lastPct starts at -1
                            // for each file, so each file's first chunk reports.
                            if (pct != lastPct) { lastPct = pct; progress("${m.name}: $pct%") }
                        }
                    }
                }
            }
            // All files staged successfully → NOW swap old (if any) for new, closing
            // the old pack's router first so nothing has it open during the delete.
            val old = File(root, ".old-$name")
            if (replacing) {
                // Clearing router drops this pack from routerPacks(), and clearing the cache
                // forces the next multiRouter() to rebuild.
                packs.firstOrNull { it.dir == dest }?.apply { router = null }
                multi = null
                multiFor = emptyList()
                // Rename old aside, promote staging into place, then drop old once the new pack
                // stands.
                old.deleteRecursively()
                // The old pack is moved aside before staging is promoted, so dest is free for the
                // rename.
                if (!dest.renameTo(old)) throw IllegalStateException("Could not replace the old pack")
            }
            if (!staging.renameTo(dest)) {
                // A failed promotion puts the old pack back in place.
                if (replacing) { old.renameTo(dest); scan() }
                throw IllegalStateException("Could not move pack into place")
            }
            // The new pack stands: drop the old one before the scan would list it.
            if (replacing) old.deleteRecursively()
            scan()
            packs.first { it.dir == dest }
            } // closes zip
        } finally {
            // Runs on success and failure alike: the descriptor, the copied zip and every leftover
            // staging or old directory are removed.
            pfd?.let { try { it.close() } catch (_: Throwable) {} }
            cacheZip.delete()
            // Clean up any staging/old dirs a failed or completed import left behind.
            root.listFiles()?.filter { it.name.startsWith(".staging-") || it.name.startsWith(".old-") }?.forEach { it.deleteRecursively() }
        }
    }

    /**
     * scan() produces a new list, so the next multiRouter() rebuilds without the deleted pack.
     */
    fun delete(p: Pack) { p.dir.deleteRecursively(); scan() }

    /** The installed ROAD pack whose coverage contains this point, or null if no
     *  installed road pack covers it. Terrain is excluded. */
    fun packFor(lat: Double, lon: Double): Pack? = packs.firstOrNull { !it.isTerrain && it.contains(lat, lon) }

    val roadPacks: List<Pack> get() = packs.filter { !it.isTerrain }
}
