/*
 * Stand-in for the two servers the app talks to, which are not to be had here: the pack catalog
 * (maps.example, Catalog.kt) and the roadbook library (fold-library.example, Library.kt). One
 * HTTPS server on 127.0.0.1:443 answers both; the names reach it through the hosts file that
 * -Djdk.net.hosts.file names, and its certificate (fold.standin.keystore) is trusted through
 * javax.net.ssl.trustStore. It does the real work on the files it holds:
 *  - /packs/catalog.json lists the .mappack files in [packs], which /packs/<file> serves, with Range;
 *  - /api/parked/<code> serves each GPX file in [library] under a six-character code;
 *  - POST /api/roadbooks stores a roadbook trimmed by `trim` metres at each end, GET
 *    /api/roadbooks?bbox= lists those that cross the box, and each one's url serves its GPX.
 */
package fold.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import fold.core.Geo
import fold.core.Gpx
import fold.core.PackManifest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.zip.ZipFile
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServer(val packs: File, val library: File, port: Int = 443) {
    /** Range headers of the pack downloads asked for, in order. */
    val ranges = ArrayList<String?>()
    /**
     * When set, the next pack download stops after this many bytes, waits until [release] is
     * called, then sends one byte more and breaks off, as a dropped connection does.
     */
    @Volatile var holdAfter = -1L
    private val held = java.util.concurrent.Semaphore(0)

    private class Roadbook(val id: String, val name: String, val gpx: String, val track: Gpx.Track, val created: Long)
    private val roadbooks = ArrayList<Roadbook>()

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, json("error", it.toString())) }; ex.close() }
        executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    }

    fun start() = apply { server.start() }
    fun stop() { held.release(100); server.stop(0) }
    fun release() = held.release()

    /** The six-character code each GPX file in [library] is parked under. */
    val parked: Map<String, File>
        get() = (library.listFiles { f -> f.name.endsWith(".gpx") } ?: emptyArray()).sortedBy { it.name }.associateBy { code(it.name) }

    private fun code(name: String): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var h = name.hashCode().toLong() and 0xffffffffL
        return buildString { repeat(6) { append(abc[(h % abc.length).toInt()]); h /= abc.length; h += name.length * 7L } }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "/packs/catalog.json" -> send(ex, 200, catalog().toString())
            path.startsWith("/packs/") -> servePack(ex, File(packs, path.removePrefix("/packs/")))
            path.startsWith("/api/parked/") -> {
                val f = parked[path.removePrefix("/api/parked/").uppercase()]
                    ?: return send(ex, 404, json("error", "No roadbook is parked under that code"))
                val t = Gpx.parse(f.readText())
                ex.responseHeaders.add("X-Name", URLEncoder.encode(t?.name ?: f.nameWithoutExtension, "UTF-8"))
                send(ex, 200, f.readText(), "application/gpx+xml")
            }
            path == "/api/roadbooks" && ex.requestMethod == "POST" -> publish(ex, query)
            path == "/api/roadbooks" -> send(ex, 200, JSONObject().put("roadbooks", browse(query)).toString())
            path.startsWith("/api/roadbooks/") -> {
                val id = path.removePrefix("/api/roadbooks/").removeSuffix(".gpx")
                val rb = synchronized(roadbooks) { roadbooks.firstOrNull { it.id == id } }
                    ?: return send(ex, 404, json("error", "No such roadbook"))
                send(ex, 200, rb.gpx, "application/gpx+xml")
            }
            path.startsWith("/r/") -> send(ex, 200, "<html><body>Roadbook ${path.removePrefix("/r/")}</body></html>", "text/html")
            else -> send(ex, 404, json("error", "Not found"))
        }
    }

    private fun catalog(): JSONObject {
        val arr = JSONArray()
        for (f in (packs.listFiles { f -> f.name.endsWith(".mappack") } ?: emptyArray()).sortedBy { it.name }) {
            val m = runCatching { ZipFile(f).use { z -> PackManifest.parse(z.getInputStream(z.getEntry(PackManifest.FILE)).reader().readText()) } }.getOrNull() ?: continue
            arr.put(JSONObject().put("id", f.nameWithoutExtension).put("name", m.name).put("region", m.name)
                .put("kind", m.kind).put("url", "https://maps.example/packs/${f.name}").put("bytes", f.length())
                .put("built", m.created).put("notes", m.notes))
        }
        return JSONObject().put("packs", arr)
    }

    private fun servePack(ex: HttpExchange, f: File) {
        if (!f.isFile || f.parentFile != packs) return send(ex, 404, json("error", "No such pack"))
        val range = ex.requestHeaders.getFirst("Range")
        synchronized(ranges) { ranges += range }
        val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
        val len = f.length() - from
        if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${f.length() - 1}/${f.length()}")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, len)
        FileInputStream(f).use { inp ->
            inp.skip(from)
            val buf = ByteArray(8192); var sent = 0L
            ex.responseBody.use { out ->
                while (true) {
                    val hold = holdAfter
                    if (hold in 0..sent) {
                        out.flush(); holdAfter = -1; held.acquire()
                        inp.read(buf, 0, 1).takeIf { it > 0 }?.let { out.write(buf, 0, 1) }
                        return
                    }
                    val n = inp.read(buf, 0, if (hold > sent) minOf(buf.size.toLong(), hold - sent).toInt() else buf.size)
                    if (n < 0) break
                    out.write(buf, 0, n); sent += n
                }
            }
        }
    }

    private fun publish(ex: HttpExchange, query: Map<String, String>) {
        val gpx = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val t = Gpx.parse(gpx) ?: return send(ex, 400, json("error", "That is not a GPX track"))
        val trimmed = trim(t, query["trim"]?.toDoubleOrNull() ?: 0.0)
            ?: return send(ex, 400, json("error", "Nothing is left after trimming"))
        val name = query["name"]?.ifBlank { null } ?: t.name
        val id = "rb" + synchronized(roadbooks) { roadbooks.size + 1 }
        val out = Gpx.writeShared(Gpx.Track(name, trimmed.lats, trimmed.lons, t.rteLats, t.rteLons, t.mode, t.cues, t.rteNames).also { it.chart = t.chart })
        val rb = Roadbook(id, name, out, Gpx.parse(out)!!, System.currentTimeMillis())
        synchronized(roadbooks) { roadbooks += rb }
        send(ex, 200, item(rb).put("page", "https://fold-library.example/r/$id").toString())
    }

    /** The line less [meters] at each end, or null when nothing is left. */
    private fun trim(t: Gpx.Track, meters: Double): Gpx.Track? {
        val cum = DoubleArray(t.lats.size)
        for (i in 1 until cum.size) cum[i] = cum[i - 1] + Geo.fastDistance(t.lats[i - 1], t.lons[i - 1], t.lats[i], t.lons[i])
        val total = cum.lastOrNull() ?: 0.0
        if (meters <= 0) return t
        if (total <= 2 * meters) return null
        val la = ArrayList<Double>(); val lo = ArrayList<Double>()
        fun at(d: Double) {
            var i = 1
            while (i < cum.size - 1 && cum[i] < d) i++
            val f = if (cum[i] > cum[i - 1]) (d - cum[i - 1]) / (cum[i] - cum[i - 1]) else 0.0
            la += t.lats[i - 1] + (t.lats[i] - t.lats[i - 1]) * f; lo += t.lons[i - 1] + (t.lons[i] - t.lons[i - 1]) * f
        }
        at(meters)
        for (i in cum.indices) if (cum[i] > meters && cum[i] < total - meters) { la += t.lats[i]; lo += t.lons[i] }
        at(total - meters)
        return Gpx.Track(t.name, la.toDoubleArray(), lo.toDoubleArray(), t.rteLats, t.rteLons, t.mode, t.cues)
    }

    private fun browse(query: Map<String, String>): JSONArray {
        val b = query["bbox"]?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 4 } ?: listOf(-180.0, -90.0, 180.0, 90.0)
        val limit = query["limit"]?.toIntOrNull() ?: 300
        val arr = JSONArray()
        synchronized(roadbooks) {
            roadbooks.filter { rb -> rb.track.lats.indices.any { rb.track.lons[it] in b[0]..b[2] && rb.track.lats[it] in b[1]..b[3] } }
                .take(limit).forEach { arr.put(item(it)) }
        }
        return arr
    }

    private fun item(rb: Roadbook): JSONObject {
        val t = rb.track
        var length = 0.0
        val line = JSONArray()
        for (i in t.lats.indices) {
            if (i > 0) length += Geo.fastDistance(t.lats[i - 1], t.lons[i - 1], t.lats[i], t.lons[i])
            line.put(JSONArray().put(t.lons[i]).put(t.lats[i]))
        }
        return JSONObject().put("id", rb.id).put("name", rb.name).put("length", length).put("cues", t.cues.size)
            .put("mode", t.mode ?: "").put("created", rb.created).put("line", line)
            .put("url", "https://fold-library.example/api/roadbooks/${rb.id}.gpx")
    }

    private fun json(key: String, value: String) = JSONObject().put(key, value).toString()

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sslContext(): SSLContext {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("fold.standin.keystore", "target/tls/server.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
