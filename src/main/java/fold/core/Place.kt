/*
 * Holds one place's coordinates, prominence, category and texts, and derives from them an icon
 * name, the lowest map zoom at which it shows, and a popup label. All three are getters that
 * recompute on every read.
 */
package fold.core

/**
 * Riding-relevant place: every class → icon bucket, every class → zoom gate, and the
 * click-popup label.
 */
class Place(
    val lat: Double,
    val lon: Double,
    val prom: Int,
    val cat: String,
    val kind: String,
    val name: String,
    val extra: String,
) {
    /**
     * Food splits by kind, and bakeries share the cafe icon. Any category not listed here, town
     * included, falls to "townspot".
     */
    val icon: String get() = when (cat) {
        "fuel" -> "fuel"
        "water" -> "drinking_water"
        "lodging" -> "lodging"
        "camping" -> if (kind == "RV park") "caravan_site" else "camp_site"
        "food" -> when (kind) {
            "fast food" -> "fast_food"
            "bar", "pub" -> "bar"
            "cafe" -> "cafe"
            "bakery" -> "cafe"
            "supermarket", "general" -> "supermarket"
            "convenience" -> "convenience"
            else -> "restaurant"
        }
        "repair" -> if (kind.startsWith("motorcycle")) "motorcycle" else "car_repair"
        else -> "townspot"
    }

    /**
     * Food needs more zoom than other categories at the same prominence. For example, prom 2 shows
     * from 13.0 for food and from 12.5 otherwise, and prom below 2 gets the latest zoom.
     */
    val minZoom: Double get() = if (cat == "food") {
        if (prom >= 2) 13.0 else 14.5
    } else {
        when {
            prom >= 3 -> 11.0
            prom == 2 -> 12.5
            else -> 14.0
        }
    }

    /** Popup label: the non-empty title parts joined " · ". */
    val label: String get() {
        // An unnamed place takes its capitalised kind as the title and does not repeat the kind.
        // For example, kind "cafe" with no name or extra gives "Cafe".
        val head = name.ifEmpty { kind.replaceFirstChar { it.uppercase() } }
        return listOf(head, if (name.isEmpty()) "" else kind, extra)
            .filter { it.isNotEmpty() }.joinToString(" \u00B7 ")
    }
}
