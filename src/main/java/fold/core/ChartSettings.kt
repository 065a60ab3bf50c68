/*
 * Normalises render settings so every field holds an accepted value. Units or decimal values
 * outside their two choices fall back to defaults picked by layout, and an out-of-range scale
 * reverts to 1.0. parse fills these settings from JSON read by MiniJson.
 */
package fold.core

/** Per-render switches, read by [parse] from a JSON object. */
class ChartSettings(
    val layout: String = "A",
    units: String? = null,
    decimal: String? = null,
    scale: Double = 1.0,
    val decline: Boolean = true,
    val title: String = "",
) {
    /** `mi` or `km`. Layout B defaults to km, any other layout to mi. */
    val units: String =
        (units?.takeIf { it == "mi" || it == "km" }) ?: if (layout == "B") "km" else "mi"

    /** `point` or `comma` decimals. Layout B defaults to comma, any other layout to point. */
    val decimal: String =
        (decimal?.takeIf { it == "point" || it == "comma" }) ?: if (layout == "B") "comma" else "point"

    /** Distance multiplier; 1.0 unless finite and strictly between 0.5 and 2.0. */
    val scale: Double = if (scale.isFinite() && scale > 0.5 && scale < 2) scale else 1.0

    /** Metres per one display unit. */
    val unitMeters: Double get() = if (units == "km") 1000.0 else 1609.344

    companion object {
        fun parse(json: String?): ChartSettings {
            // Null text, malformed JSON (runCatching catches Bad) and a top level that is not an
            // object all give default settings.
            val s = runCatching { json?.let { MiniJson.parse(it) } as? Map<*, *> }.getOrNull()
                ?: return ChartSettings()
            // Any layout other than "B" becomes "A", decline turns off only for a JSON false, and
            // a non-numeric scale becomes 1.0. Example: {"layout":"B","scale":3} gives km, comma
            // and scale 1.0.
            return ChartSettings(
                layout = if (s["layout"] == "B") "B" else "A",
                units = s["units"] as? String,
                decimal = s["decimal"] as? String,
                scale = (s["scale"] as? Double) ?: 1.0,
                decline = s["decline"] != false,
                title = (s["title"] as? String)?.let { Chart.cleanText(it, 80) } ?: "",
            )
        }
    }
}
