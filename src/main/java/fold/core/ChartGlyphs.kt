/*
 * Turns named chart symbols into drawable pieces: a fixed table of glyphs, each a list of short
 * prefixed spec strings, is indexed by id once at load. shapes() walks a glyph's specs and emits
 * scaled path and circle shapes, using path() to tokenise path strings. words() pulls out only the
 * label specs and positions them. Both placement methods share the same arithmetic, position plus
 * box coordinate times size over ten, so labels line up with the drawn strokes for any size.
 */
package fold.core

import kotlin.math.max

/**
 * The route-sketch symbol library: each glyph is a list of spec strings
 * with flat coordinates in a 0–10 box, scaled by `size / 10` and offset
 * by the glyph's position.
 *
 *   "p:M0 4 L5 1 Z"   stroked path (commands M, L, C, Z)
 *   "f:M0 0 L5 5 Z"   filled path
 *   "c:cx cy r"       stroked ring              ("C:" filled disc)
 *   "t:x y px TEXT[:#rrggbb]"  label; a colour tail marks it light
 */
object ChartGlyphs {

    /** A glyph label, already scaled and offset to the glyph's position. */
    class Words(val x: Double, val y: Double, val size: Double, val text: String, val light: Boolean)

    /**
     * One symbol: id is the lookup key, name and group are kept as given, and els holds the spec
     * strings in drawing order, so later entries are emitted after earlier ones.
     */
    class G(val id: String, val name: String, val group: String, val els: List<String>)

    /**
     * Order here is the order of the public list; the group strings are only data and nothing
     * below filters on them.
     */
    val all: List<G> = listOf(
        // ---- track ---------------------------------------------------------
        G("bump", "Bump", "track", listOf("p:M0 7 L2 7 C3.5 7 3.5 3 5 3 C6.5 3 6.5 7 8 7 L10 7")),
        G("dip", "Dip", "track", listOf("p:M0 3 L2 3 C3.5 3 3.5 7 5 7 C6.5 7 6.5 3 8 3 L10 3")),
        G("compression", "Compression", "track", listOf("p:M0 3 L5 7.5 L10 3", "p:M3.5 9.5 L6.5 9.5")),
        G("ditch", "Ditch", "track", listOf("p:M0 4 L3 4 L4 7.5 L6 7.5 L7 4 L10 4")),
        G("summit", "Summit", "track", listOf("p:M0 8 L5 2.5 L10 8", "C:5 2.5 0.9")),
        G("crest", "Crest", "track", listOf("p:M0 8 C2 2.5 8 2.5 10 8", "p:M5 1 L5 3")),
        G(
            "bridge", "Bridge", "track",
            listOf("p:M1.5 3.5 L8.5 3.5 M1.5 6.5 L8.5 6.5 M0 2 L1.5 3.5 M10 2 L8.5 3.5 M0 8 L1.5 6.5 M10 8 L8.5 6.5"),
        ),
        G("steps", "Steps", "track", listOf("p:M0 9 L3 9 L3 6.5 L5.5 6.5 L5.5 4 L8 4 L8 1.5 L10 1.5")),
        G(
            "uphill", "Steep up", "track",
            listOf("p:M1 8.5 L9 2", "f:M9.6 1.4 L5.4 2.4 L8.6 5.6 Z", "p:M1 8.5 L9 8.5"),
        ),
        G(
            "downhill", "Steep down", "track",
            listOf("p:M1 2 L9 8.5", "f:M9.6 9.1 L8.6 4.9 L5.4 8.1 Z", "p:M1 9.3 L9.6 9.3"),
        ),
        G(
            "gate", "Gate", "track",
            listOf("p:M1.5 1.5 L1.5 9 M8.5 1.5 L8.5 9 M1.5 3.5 L8.5 3.5 M1.5 7 L8.5 7 M1.5 7 L8.5 3.5"),
        ),
        G(
            "cattle_guard", "Cattle guard", "track",
            listOf("p:M1 2.5 L9 2.5 L9 7.5 L1 7.5 Z M3 2.5 L3 7.5 M5 2.5 L5 7.5 M7 2.5 L7 7.5"),
        ),
        G(
            "water", "Water crossing", "track",
            listOf("p:M0 4 C1.5 2.5 3.5 2.5 5 4 C6.5 5.5 8.5 5.5 10 4 M0 7.5 C1.5 6 3.5 6 5 7.5 C6.5 9 8.5 9 10 7.5"),
        ),
        G(
            "concrete_ford", "Concrete ford", "track",
            listOf("p:M1 5.5 L9 5.5 L9 8.5 L1 8.5 Z", "p:M1 3 C2.5 1.5 3.5 4 5 2.8 C6.5 1.5 7.5 4 9 2.8"),
        ),
        // ---- safety --------------------------------------------------------
        G("stop", "Stop", "safety", listOf("f:M3 0.5 L7 0.5 L9.5 3 L9.5 7 L7 9.5 L3 9.5 L0.5 7 L0.5 3 Z", "t:5 6.6 3.4 STOP:#ffffff")),
        G("important", "Important", "safety", listOf("p:M5 0.8 L9.6 9 L0.4 9 Z", "t:5 8.2 6 !")),
        G("speed_end", "Speed limit ends", "safety", listOf("c:5 5 4.3", "p:M2 8 L8 2")),
        // ---- symbols -------------------------------------------------------
        G("fence", "Fence", "symbols", listOf("p:M0 3.5 L10 3.5 M0 6.5 L10 6.5 M2 2 L2 8.5 M5 2 L5 8.5 M8 2 L8 8.5")),
        G(
            "railway", "Railway", "symbols",
            listOf("p:M0 4 L10 4 M0 6.5 L10 6.5 M1.5 2.8 L1.5 7.7 M4 2.8 L4 7.7 M6.5 2.8 L6.5 7.7 M9 2.8 L9 7.7"),
        ),
        G("hole", "Hole", "symbols", listOf("C:5 5.5 3", "p:M1 5.5 L1.8 5.5 M8.2 5.5 L9 5.5")),
        G("washout", "Washout", "symbols", listOf("p:M0 3.5 L3 3.5 L4 7 L5 4.5 L6 8 L7 3.5 L10 3.5")),
        G("ruts", "Ruts", "symbols", listOf("p:M2.5 0.5 C3.8 3.5 1.5 6.5 2.8 9.5 M7.5 0.5 C8.8 3.5 6.5 6.5 7.8 9.5")),
        G("twisty", "Twisty", "symbols", listOf("p:M5 9.5 C0.5 8 9.5 6 5 4.5 C0.5 3 9.5 1.5 5 0.2")),
        G("bumpy", "Bumpy", "symbols", listOf("p:M0 6 C0.8 3.5 1.7 3.5 2.5 6 C3.3 3.5 4.2 3.5 5 6 C5.8 3.5 6.7 3.5 7.5 6 C8.3 3.5 9.2 3.5 10 6")),
        G("rocks", "Rocks", "symbols", listOf("f:M0.5 8.5 L1.5 5.5 L3.5 4.5 L5 6.5 L4.5 8.5 Z", "f:M5 8.5 L6 4 L8.2 3 L9.8 6 L9.3 8.5 Z", "p:M0 9 L10 9")),
        G("tree", "Tree", "symbols", listOf("c:5 4 3.2", "p:M5 7.2 L5 10")),
        G("bushes", "Bushes", "symbols", listOf("p:M1 8.5 L2 4 L3 8.5 M4 8.5 L5 3 L6 8.5 M7 8.5 L8 4 L9 8.5", "p:M0 9 L10 9")),
        G("building", "Building", "symbols", listOf("p:M1.5 9 L1.5 4.5 L5 1.2 L8.5 4.5 L8.5 9 Z")),
        G("village", "Village", "symbols", listOf("p:M0.5 9 L0.5 5.5 L3 3.2 L5.5 5.5 L5.5 9 Z M5.5 9 L5.5 4 L7.5 2 L9.5 4 L9.5 9 Z")),
        G("sign", "Signpost", "symbols", listOf("p:M4 9.5 L4 1.5", "f:M4 1.5 L8.5 1.5 L9.8 2.8 L8.5 4.1 L4 4.1 Z")),
        G("power_line", "Power line", "symbols", listOf("p:M3 9.5 L5 0.8 L7 9.5 M2 3 L8 3 M3.7 6.5 L6.3 6.5 M0 3 L2 3 M8 3 L10 3")),
        G("antenna", "Antenna", "symbols", listOf("p:M5 9.5 L5 3.5 M3.2 1.2 C1.4 2.3 1.4 4.5 3.2 5.6 M6.8 1.2 C8.6 2.3 8.6 4.5 6.8 5.6", "C:5 3.4 0.8")),
        G("tank", "Tank", "symbols", listOf("p:M1.5 3 L1.5 8.5 L8.5 8.5 L8.5 3 M1.5 3 C1.5 1.3 8.5 1.3 8.5 3 C8.5 4.7 1.5 4.7 1.5 3")),
        G("cairn", "Cairn", "symbols", listOf("C:5 8 2", "C:5 4.9 1.5", "C:5 2.4 1")),
        G("mountain", "Mountain", "symbols", listOf("f:M0 9.5 L4 2 L6 5.5 L7.2 4 L10 9.5 Z")),
        G("river", "River", "symbols", listOf("p:M0 2.5 C3 5.5 7 -0.5 10 2.5 M0 5.2 C3 8.2 7 2.2 10 5.2")),
        G("lake", "Lake", "symbols", listOf("p:M5 2 C9 2 10 4.5 9.2 6.8 C8.2 9 1.8 9 0.8 6.8 C0 4.5 1 2 5 2 Z", "p:M3 5.5 L7 5.5")),
        G("wash", "Dry wash", "symbols", listOf("p:M0 3 C3 5 7 1 10 3 M0 7 C3 9 7 5 10 7", "C:2.5 5 0.5", "C:5 5 0.5", "C:7.5 5 0.5")),
        G(
            "tunnel", "Tunnel", "symbols",
            listOf("p:M1 9.5 L1 5 C1 0.8 9 0.8 9 5 L9 9.5", "p:M3.2 9.5 L3.2 5.8 C3.2 3.4 6.8 3.4 6.8 5.8 L6.8 9.5"),
        ),
        G("fuel", "Fuel", "symbols", listOf("p:M1.5 9.5 L1.5 1.5 L6.2 1.5 L6.2 9.5 Z M2.6 3 L5.1 3 L5.1 5 L2.6 5 Z M6.2 4 L8.3 5 L8.3 8.3 C8.3 9.3 9.6 9.3 9.6 8.3 L9.6 3.4")),
        G("roadworks", "Road works", "symbols", listOf("p:M5 0.8 L9.6 9 L0.4 9 Z", "p:M3 7.8 L5.5 4.6 M4.6 7.8 L6.6 5.6")),
        G("reset_trip", "Reset trip", "symbols", listOf("p:M8.4 6.2 C7.6 8.8 3.6 9.6 1.9 7.2 C0.3 4.9 1.8 1.6 4.6 1.3 C6 1.2 7.2 1.8 8 2.8", "f:M9.2 0.8 L8.9 4.4 L5.7 3 Z", "t:5 6.7 3.2 0")),
        // ---- controls ------------------------------------------------------
        G(
            "ss_start", "Start of selective section", "controls",
            listOf("p:M2 9.8 L2 0.6", "f:M2 0.6 L9.4 2.6 L2 4.8 Z"),
        ),
        G(
            "ss_finish", "Finish of selective section", "controls",
            listOf(
                "p:M1.5 9.8 L1.5 0.6 M1.5 0.6 L9.5 0.6 L9.5 5.4 L1.5 5.4",
                "f:M1.5 0.6 L4.2 0.6 L4.2 3 L1.5 3 Z M6.8 0.6 L9.5 0.6 L9.5 3 L6.8 3 Z M4.2 3 L6.8 3 L6.8 5.4 L4.2 5.4 Z",
            ),
        ),
        G("checkpoint", "Check point", "controls", listOf("p:M0.6 1.6 L9.4 1.6 L9.4 8.4 L0.6 8.4 Z", "t:5 6.4 4.4 CP")),
        G("time_control", "Time control", "controls", listOf("c:5 5 4.3", "p:M5 5 L5 2 M5 5 L7.2 6.3")),
        G("fuel_zone", "Fuel zone", "controls", listOf("p:M0.4 0.4 L9.6 0.4 L9.6 9.6 L0.4 9.6 Z", "p:M2.6 8.4 L2.6 2.2 L5.9 2.2 L5.9 8.4 Z M5.9 4 L7.4 4.8 L7.4 7.6")),
        G(
            "service", "Service / assistance", "controls",
            listOf("p:M2 8.6 L6.2 4.4", "p:M8.9 2.3 C8 0.9 5.9 1 5.3 2.6 C4.9 3.7 5.4 4.7 6.2 5.2 C7.4 5.9 9 5.3 9.3 4 L7.6 3.9 L7.4 2.6 Z"),
        ),
        // ---- dunes ---------------------------------------------------------
        G("dune", "Dune", "dunes", listOf("p:M0 8.5 C3 2 5 2 7 5 L10 8.5")),
        G("dunes", "Dunes", "dunes", listOf("p:M0 8.5 C1.8 4 3 4 4.5 6 L5.5 8.5 M4 8.5 C6 3 7.5 3 8.7 5.5 L10 8.5")),
        G("small_dune", "Small dune", "dunes", listOf("p:M2 8.5 C3.8 5.5 5 5.5 6.2 7 L8 8.5")),
        G(
            "dune_crossing", "Dune crossing", "dunes",
            listOf("p:M0 8.5 C3 3 5 3 7 5.5 L10 8.5", "p:M1 4 L9 4", "f:M9.8 4 L7.6 2.8 L7.6 5.2 Z"),
        ),
        G(
            "soft_sand", "Soft sand", "dunes",
            listOf(
                "C:2 3 0.6", "C:5 2 0.6", "C:8 3 0.6", "C:3.5 5.5 0.6", "C:6.5 5.5 0.6",
                "C:2 8 0.6", "C:5 8.5 0.6", "C:8 8 0.6",
            ),
        ),
        G(
            "camel_grass", "Camel grass", "dunes",
            listOf(
                "p:M1 8.5 L2.5 5 M2 8.5 L2.5 4 M3 8.5 L2.6 5 M6.5 8.5 L8 5 M7.5 8.5 L8 4 M8.5 8.5 L8.1 5",
                "p:M0 9 L10 9",
            ),
        ),
        G("dune_l1", "Dune difficulty 1", "dunes", listOf("p:M0 9.5 C3 5 5 5 7 7 L10 9.5", "t:5 4.6 4.4 L1")),
        G("dune_l2", "Dune difficulty 2", "dunes", listOf("p:M0 9.5 C3 5 5 5 7 7 L10 9.5", "t:5 4.6 4.4 L2")),
        G("dune_l3", "Dune difficulty 3", "dunes", listOf("p:M0 9.5 C3 5 5 5 7 7 L10 9.5", "t:5 4.6 4.4 L3")),
    )

    /**
     * Built once from the list; if two glyphs shared an id, associateBy would keep the later one
     * and the earlier could not be reached by id.
     */
    private val byId: Map<String, G> = all.associateBy { it.id }

    /**
     * Returns null for an unknown id, while shapes() and words() return an empty list for the same
     * case.
     */
    fun get(id: String): G? = byId[id]

    /**
     * Box → media with one uniform scale of `size / 10`. The stroke
     * half-width is 0.8 box units, but never below 0.18.
     */
    fun shapes(id: String, x: Double, y: Double, size: Double): List<Chart.Shape> {
        // An unknown id yields no shapes rather than an error.
        val g = byId[id] ?: return emptyList()
        // One factor for both axes keeps glyphs undistorted, e.g. size 20 gives k = 2, so box
        // point (5, 1) at x = 100, y = 50 lands at (110, 52).
        val k = size / 10.0
        // Example: size 20 gives 0.8 * 2 = 1.6; size 1 gives 0.08, which is raised to the 0.18
        // floor so tiny glyphs keep a visible line.
        val half = max(0.18, 0.8 * k)
        val out = mutableListOf<Chart.Shape>()
        // Each spec is handled on its own; 't' labels and any unknown prefix match no branch and
        // are skipped here, since labels come from words() instead.
        for (s in g.els) {
            // s[0] throws on an empty spec string; substring(2) below drops the letter and its
            // colon.
            when (s[0]) {
                'p' -> out += Chart.PathShape(path(s.substring(2), k, x, y), half, "ink", false, null)
                'f' -> out += Chart.PathShape(path(s.substring(2), k, x, y), 0.0, "ink", true, null)
                'C', 'c' -> {
                    val v = s.substring(2).trim().split(Regex("\\s+")).map { it.toDouble() }
                    // Centre and radius all scale by k, e.g. "c:5 5 4.3" at x = 100, y = 50, size
                    // 20 gives centre (110, 60) and radius 8.6; a lowercase ring gets the stroke
                    // half-width and no fill, an uppercase disc gets zero width and the fill flag.
                    out += Chart.Circle(x + v[0] * k, y + v[1] * k, v[2] * k, if (s[0] == 'c') half else 0.0, "ink", s[0] == 'C')
                }
            }
        }
        // Shapes come out in spec order, so later specs such as a label-free disc on top of a path
        // follow the list as written.
        return out
    }

    /** The `t:` labels, placed at the given glyph size. */
    fun words(id: String, x: Double, y: Double, size: Double): List<Words> {
        // Same scale as shapes(), so a label sits in the same box as the strokes it annotates.
        val g = byId[id] ?: return emptyList()
        // The label's own size is scaled too, so "t:5 8.2 6 !" at size 20 gets size 12.
        val k = size / 10.0
        // "x y px TEXT[:#rrggbb]" — the text holds no ':', so the optional
        // colour tail is unambiguous.
        val tRe = Regex("^(\\S+) (\\S+) (\\S+) ([^:]+)(?::(#[0-9a-fA-F]{6}))?$")
        // Labels are kept in spec order; a label spec that does not match the pattern is dropped
        // silently instead of throwing.
        return g.els.filter { it[0] == 't' }.mapNotNull { s ->
            val m = tRe.find(s.substring(2)) ?: return@mapNotNull null
            // An unmatched optional group gives an empty string in groupValues, so light is true
            // only when a colour tail is present: "STOP:#ffffff" gives text STOP and light true,
            // "!" gives light false. The colour value itself is not kept, and the text may contain
            // spaces.
            Words(x + m.groupValues[1].toDouble() * k, y + m.groupValues[2].toDouble() * k, m.groupValues[3].toDouble() * k, m.groupValues[4], m.groupValues[5].isNotEmpty())
        }
    }

    /** Path commands as arrays: [0=M,1=L,2=C, coords...] or [3] for Z. */
    private fun path(d: String, k: Double, x: Double, y: Double): List<DoubleArray> {
        // Tokens are either a command letter or a number with an optional minus and decimal point,
        // so "-0.5" in the river glyph stays one token and the whitespace between tokens is simply
        // skipped.
        val toks = Regex("[MLCZ]|-?\\d*\\.?\\d+").findAll(d).map { it.value }.toList()
        val out = mutableListOf<DoubleArray>()
        var i = 0
        // The token after each command must be its first coordinate; every coordinate group needs
        // its own letter, because a bare number in command position falls into the else branch
        // below and is read as a C with only two coordinates.
        while (i < toks.size) {
            val c = toks[i++]
            // Z takes no coordinates, so only the code 3 is stored.
            if (c == "Z") { out += doubleArrayOf(3.0); continue }
            // C carries two control points and an end point, six numbers; M and L carry one point.
            val n = if (c == "C") 6 else 2
            val line = DoubleArray(1 + n)
            line[0] = when (c) { "M" -> 0.0; "L" -> 1.0; else -> 2.0 }
            for (j in 0 until n) {
                val act = toks[i++].toDouble() * k
                // Even positions are x and odd are y, so "L5 1" at x = 100, y = 50, k = 2 becomes
                // [1, 110, 52].
                line[1 + j] = if (j % 2 == 0) x + act else y + act
            }
            // Each array is finished before it is added, so the list holds one complete command
            // per entry.
            out += line
        }
        // The result is consumed by shapes(), which wraps it together with the stroke width and
        // fill flag.
        return out
    }
}
