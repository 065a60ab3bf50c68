package fold.app

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Marks live in one private `<filesDir>/marks.gpx` as GPX 1.1 waypoints.
 * The whole set is rewritten on every change; the file is removed when no
 * marks are left.
 */
class MarkStore(private val ctx: Context) {
    private val file = File(ctx.filesDir, "marks.gpx")
    @Volatile var marks: List<Mark> = emptyList()
        private set

    init { load() }

    @Synchronized
    fun load() {
        // Any read or parse failure leaves an empty set rather than crashing at startup, and moves
        // the unread file aside so that the next save cannot write over the earlier marks.
        marks = try { if (file.exists()) parse(file.readText()) else emptyList() }
            catch (_: Throwable) { file.renameTo(File(ctx.filesDir, "marks.unread.gpx")); emptyList() }
    }

    @Synchronized
    fun add(name: String, note: String, lat: Double, lon: Double): Mark {
        // The id and creation time both come from the clock.
        val m = Mark(System.currentTimeMillis(), name, note, lat, lon, System.currentTimeMillis())
        marks = marks + m
        save()
        return m
    }

    @Synchronized
    fun update(m: Mark, name: String, note: String) {
        // Edits the instance in place without reassigning the list, so anyone holding the current
        // list sees the change.
        m.name = name
        m.note = note
        save()
    }

    @Synchronized
    fun remove(m: Mark) {
        // Matching is by id, so any instance carrying the same id is removed.
        marks = marks.filterNot { it.id == m.id }
        save()
    }

    @Synchronized
    fun burn() {
        marks = emptyList()
        file.delete()
    }

    fun gpx(): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        append("""<gpx version="1.1" creator="Fold" xmlns="http://www.topografix.com/GPX/1/1">""").append('\n')
        for (m in marks) {
            append("""  <wpt lat="${m.lat}" lon="${m.lon}">""").append('\n')
            append("    <name>").append(esc(m.name)).append("</name>\n")
            if (m.note.isNotEmpty()) append("    <desc>").append(esc(m.note)).append("</desc>\n")
            // Instant prints ISO-8601, which parse reads back with Instant.parse.
            append("    <time>").append(Instant.ofEpochMilli(m.created)).append("</time>\n")
            append("  </wpt>\n")
        }
        append("</gpx>\n")
    }

    private fun save() {
        // An empty set deletes the file instead of writing a waypoint-less GPX.
        if (marks.isEmpty()) file.delete() else file.writeText(gpx())
    }

    /** Write a copy into the picked SAF tree; returns the filename written. */
    @Throws(IOException::class)
    fun exportTo(tree: Uri): String {
        val name = "fold-marks-${LocalDate.now()}.gpx"
        val folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val doc = DocumentsContract.createDocument(ctx.contentResolver, folder, "application/gpx+xml", name)
            ?: throw IllegalStateException("Could not create file")
        // A null stream from the resolver is reported as a failure, not treated as an empty write.
        ctx.contentResolver.openOutputStream(doc)?.use { it.write(gpx().toByteArray(Charsets.UTF_8)) }
            ?: throw IllegalStateException("Could not write file")
        return name
    }

    companion object {
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        /**
         * &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
         */
        private fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        /**
         * Needs lat before lon, exactly the layout gpx() writes. Waypoints in other layouts are
         * not matched.
         */
        private val wpt = Regex("""<wpt\s+lat="([^"]+)"\s+lon="([^"]+)">(.*?)</wpt>""", RegexOption.DOT_MATCHES_ALL)
        private val nameRe = Regex("""<name>(.*?)</name>""", RegexOption.DOT_MATCHES_ALL)
        private val descRe = Regex("""<desc>(.*?)</desc>""", RegexOption.DOT_MATCHES_ALL)
        private val timeRe = Regex("""<time>(.*?)</time>""")

        fun parse(text: String): List<Mark> {
            val out = ArrayList<Mark>()
            var id = 0L
            for (m in wpt.findAll(text)) {
                // Waypoints with unreadable coordinates are skipped.
                val lat = m.groupValues[1].toDoubleOrNull() ?: continue
                val lon = m.groupValues[2].toDoubleOrNull() ?: continue
                val body = m.groupValues[3]
                // A missing or unparseable time gives created 0, so such marks get ids 0, 1, 2… by
                // index.
                val created = timeRe.find(body)?.groupValues?.get(1)
                    ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
                // Id is the creation time offset by the waypoint's index, so parsed marks stay distinct.
                out += Mark(
                    id = created + id++,
                    name = nameRe.find(body)?.groupValues?.get(1)?.let(::unesc) ?: "Mark",
                    note = descRe.find(body)?.groupValues?.get(1)?.let(::unesc) ?: "",
                    lat = lat, lon = lon,
                    created = created,
                )
            }
            return out
        }
    }
}
