package fold.core

import java.time.Instant

/** A saved track: its line plus any route points. */
object Gpx {
    /**
     * A track counts as present only with at least two points; hasRoute applies the same rule to
     * the route points.
     */
    class Track(
        val name: String,
        val lats: DoubleArray, val lons: DoubleArray,       // <trkpt> line
        val rteLats: DoubleArray, val rteLons: DoubleArray, // <rtept> points
        val mode: String?,                                   // the mode stamped on export, if present
        val cues: List<Cue> = emptyList(),                   // cues read from <wpt> elements
        val rteNames: List<String> = emptyList(),            // names of the <rtept> points
    ) {
        /** The roadbook chart's settings as JSON, if any. */
        var chart: String? = null

        val hasTrack get() = lats.size >= 2
        val hasRoute get() = rteLats.size >= 2
    }

    /** Tiny streaming scanner over a GPX document — no DOM. */
    fun parse(text: String): Track? {
        val trLat = ArrayList<Double>(); val trLon = ArrayList<Double>()
        val rtLat = ArrayList<Double>(); val rtLon = ArrayList<Double>()
        var name = ""; var mode: String? = null; var chart: String? = null
        val cues = ArrayList<Cue>(); val rtNames = ArrayList<String>()
        var i = 0
        var lastLat = Double.NaN; var lastLon = Double.NaN   // drop consecutive exact duplicates
        while (i < text.length) {
            val open = text.indexOf('<', i); if (open < 0) break
            val close = text.indexOf('>', open); if (close < 0) break
            // The tag text is everything between '<' and '>', attributes included. Closing tags
            // start with '/', so they match none of the cases below.
            val tag = text.substring(open + 1, close)
            i = close + 1
            when {
                tag.startsWith("trkpt") -> {
                    val la = attr(tag, "lat"); val lo = attr(tag, "lon")
                    // lastLat and lastLon start as NaN, and NaN equals nothing, so the first valid
                    // point is always kept.
                    if (la != null && lo != null && la in -90.0..90.0 && lo in -180.0..180.0 &&
                        !(la == lastLat && lo == lastLon)) {
                        trLat.add(la); trLon.add(lo); lastLat = la; lastLon = lo
                    }
                }
                tag.startsWith("wpt") -> {
                    // A cue waypoint; its inner elements are consumed here.
                    val la = attr(tag, "lat"); val lo = attr(tag, "lon")
                    // indexOf returns -1 when there is no closing tag, so end > 0 means one was
                    // found.
                    val end = text.indexOf("</wpt>", i)
                    // When lat/lon are missing or no </wpt> follows, i is not advanced, and the
                    // scan carries on through the waypoint's inner tags.
                    if (la != null && lo != null && end > 0) {
                        val inner = text.substring(i, end)
                        Cue.fromWaypoint(la, lo, parseInner(inner, "type"),
                            parseInner(inner, "name"), parseInner(inner, "desc"))
                            ?.also { it.rally = Cue.cleanRally(parseInner(inner, "fold:rally")) }
                            ?.let(cues::add)
                        // 6 is the length of "</wpt>".
                        i = end + 6
                    }
                }
                tag.startsWith("rtept") -> {
                    val la = attr(tag, "lat"); val lo = attr(tag, "lon")
                    // A point written with a body may carry its name.
                    val end = if (tag.endsWith("/")) -1 else text.indexOf("</rtept>", i)
                    val ptName = if (end > 0) parseInner(text.substring(i, end), "name").also { i = end + 8 } else ""
                    if (la != null && lo != null && la in -90.0..90.0 && lo in -180.0..180.0) {
                        rtLat.add(la); rtLon.add(lo); rtNames.add(ptName)
                    }
                }
                // The first <name> in the doc is the document name (not a waypoint's — we skip those above).
                tag == "name" && name.isEmpty() -> {
                    val end = text.indexOf("</name>", i)
                    // 7 is the length of "</name>".
                    if (end > 0) { name = unesc(text.substring(i, end).trim()); i = end + 7 }
                }
                tag == "fold:mode" -> {
                    val end = text.indexOf("</fold:mode>", i)
                    // 12 is the length of "</fold:mode>".
                    if (end > 0) { mode = text.substring(i, end).trim(); i = end + 12 }
                }
                tag == "fold:chart" -> {
                    val end = text.indexOf("</fold:chart>", i)
                    if (end > 0) { chart = Cue.cleanRally(unesc(text.substring(i, end))); i = end + 13 }
                }
            }
        }
        // Returns null when neither the line nor the route has two points. Cues alone do not make
        // a track.
        if (trLat.size < 2 && rtLat.size < 2) return null
        return Track(name.ifEmpty { "Track" },
            trLat.toDoubleArray(), trLon.toDoubleArray(),
            rtLat.toDoubleArray(), rtLon.toDoubleArray(),
            mode, cues, if (rtNames.all { it.isEmpty() }) emptyList() else rtNames).also { it.chart = chart }
    }

    private fun parseInner(xml: String, tag: String): String {
        val open = xml.indexOf("<$tag>"); if (open < 0) return ""
        val close = xml.indexOf("</$tag>", open); if (close < 0) return ""
        // Skips the opening tag: for "name", "<name>" is 4 + 2 = 6 characters. A missing tag
        // yields "".
        return unesc(xml.substring(open + tag.length + 2, close).trim())
    }

    /** One GPX waypoint for a cue: named by its note, or by the spoken turn when there is none. */
    fun cueXml(c: Cue): String =
        "  <wpt lat=\"${c.lat}\" lon=\"${c.lon}\"><name>" +
            esc(c.note.ifEmpty { c.turn.spoken }) + "</name>" +
            (if (c.note.isNotEmpty()) "<desc>${esc(c.note)}</desc>" else "") +
            "<type>${Cue.typeString(c.turn, c.level)}</type></wpt>\n"

    /** A recorded track as GPX, with cue waypoints and optional per-point timestamps. */
    fun writeTrack(name: String, lats: DoubleArray, lons: DoubleArray,
                   times: LongArray?, cues: List<Cue>): String = buildString {
        // times, when given, is indexed in step with lats and lons, so it must be at least as long
        // as lats.
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"Roadbook\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        append("  <metadata><name>").append(esc(name)).append("</name></metadata>\n")
        for (c in cues) append(cueXml(c))
        append("  <trk><name>").append(esc(name)).append("</name><trkseg>\n")
        for (i in lats.indices) {
            append("    <trkpt lat=\"").append(lats[i]).append("\" lon=\"").append(lons[i]).append("\">")
            // Instant prints as ISO-8601, which is what GPX needs.
            if (times != null) append("<time>").append(Instant.ofEpochMilli(times[i])).append("</time>")
            append("</trkpt>\n")
        }
        append("  </trkseg></trk>\n</gpx>\n")
    }

    /**
     * A shared track as GPX that [parse] reads back whole: its mode and chart settings, each
     * cue's rally JSON and the route points with their names.
     */
    fun writeShared(t: Track): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"Fold\" xmlns=\"http://www.topografix.com/GPX/1/1\" ")
        append("xmlns:fold=\"https://fold.example/gpx\">\n")
        append("  <metadata><name>").append(esc(t.name)).append("</name><extensions>")
        t.mode?.let { append("<fold:mode>").append(it).append("</fold:mode>") }
        t.chart?.let { append("<fold:chart>").append(esc(it)).append("</fold:chart>") }
        append("</extensions></metadata>\n")
        for (c in t.cues) {
            val xml = cueXml(c)
            append(c.rally?.let { xml.replace("</wpt>", "<extensions><fold:rally>${esc(it)}</fold:rally></extensions></wpt>") } ?: xml)
        }
        if (t.rteLats.isNotEmpty()) {
            append("  <rte>\n")
            for (i in t.rteLats.indices) {
                append("    <rtept lat=\"").append(t.rteLats[i]).append("\" lon=\"").append(t.rteLons[i]).append("\">")
                append("<name>").append(esc(t.rteNames.getOrElse(i) { "" })).append("</name></rtept>\n")
            }
            append("  </rte>\n")
        }
        append("  <trk><name>").append(esc(t.name)).append("</name><trkseg>\n")
        for (i in t.lats.indices)
            append("    <trkpt lat=\"").append(t.lats[i]).append("\" lon=\"").append(t.lons[i]).append("\"/>\n")
        append("  </trkseg></trk>\n</gpx>\n")
    }

    /** A plan as GPX: waypoints for the route points + a route of them, plus a simplified line.
     *  Long lines are simplified, and capped at [maxPoints] vertices. */
    fun writeRoute(name: String, mode: String, ptLats: DoubleArray, ptLons: DoubleArray,
                   ptNames: List<String>, lineLats: DoubleArray, lineLons: DoubleArray,
                   maxPoints: Int = 4000): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"Fold\" xmlns=\"http://www.topografix.com/GPX/1/1\" ")
        append("xmlns:fold=\"https://fold.example/gpx\">\n")
        append("  <metadata><name>").append(esc(name)).append("</name>")
        // parse reads this back as the track's mode.
        append("<extensions><fold:mode>").append(mode).append("</fold:mode></extensions></metadata>\n")
        for (i in ptLats.indices) {
            append("  <wpt lat=\"").append(ptLats[i]).append("\" lon=\"").append(ptLons[i]).append("\">")
            // Missing names default by position: three unnamed points become Start, Via 1, End. A
            // single point is Start.
            append("<name>").append(esc(ptNames.getOrElse(i) { if (i == 0) "Start" else if (i == ptLats.size - 1) "End" else "Via $i" })).append("</name></wpt>\n")
        }
        append("  <rte><name>").append(esc(name)).append("</name>\n")
        for (i in ptLats.indices) {
            append("    <rtept lat=\"").append(ptLats[i]).append("\" lon=\"").append(ptLons[i]).append("\"/>\n")
        }
        append("  </rte>\n")
        // The line: keep the shape (simplify to ~8 m), keep it small. Vertices only.
        append("  <trk><name>").append(esc(name)).append("</name><trkseg>\n")
        // Lines within the cap keep every vertex. Longer ones go through Douglas-Peucker with the
        // 8 m tolerance.
        val keep = if (lineLats.size <= maxPoints) IntArray(lineLats.size) { it }
                   else Simplify.douglasPeucker(lineLats, lineLons, 8.0)
        // Even simplified, a line can exceed the cap: take an even stride as a last resort.
        val idx = if (keep.size <= maxPoints) keep
                  else IntArray(maxPoints) { ((it.toLong() * (lineLats.size - 1)) / (maxPoints - 1)).toInt() }
        for (i in idx) {
            append("    <trkpt lat=\"").append(lineLats[i]).append("\" lon=\"").append(lineLons[i]).append("\"/>\n")
        }
        append("  </trkseg></trk>\n</gpx>\n")
    }

    /**
     * & is replaced first so the entities added next are not escaped twice.
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unesc(s: String) =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /**
     * Reads a quoted numeric attribute, trimming spaces inside the quotes: lat=" 48.1 " gives
     * 48.1. Returns null when the key is absent, the value is unquoted, or it does not parse.
     */
    private fun attr(tag: String, key: String): Double? {
        val k = tag.indexOf("$key=")
        if (k < 0) return null
        val q = tag[k + key.length + 1]
        if (q != '"' && q != '\'') return null
        val s = k + key.length + 2
        val e = tag.indexOf(q, s)
        if (e < 0) return null
        var j = s
        while (j < e && (tag[j].isWhitespace())) j++
        var end = e
        while (end > j && tag[end - 1].isWhitespace()) end--
        return tag.substring(j, end).toDoubleOrNull()
    }
}
