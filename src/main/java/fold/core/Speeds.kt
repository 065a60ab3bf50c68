package fold.core

/**
 * Per-profile effective speed (m/s) on an edge's road kind and per-profile traversal weight.
 * Both tables are indexed by the class in `flags and GraphFormat.CLASS_MASK`.
 */
object Speeds {
    /**
     * 1/3.6, which converts km/h to m/s.
     */
    private const val KMH = 0.2777777777777778

    // Speeds in km/h by road kind, stored in m/s.
    private val drive = doubleArrayOf(
        105.0, 60.0, 90.0, 55.0, 80.0, 50.0, 70.0, 45.0, 60.0, 40.0, 50.0, 35.0,
        10.0, 20.0, 20.0, 40.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0
    ).map { it * KMH }.toDoubleArray()

    /**
     * Zero entries mean bikes cannot use road kinds 0, 1 and 21.
     */
    private val ride = doubleArrayOf(
        0.0, 0.0, 16.0, 16.0, 18.0, 16.0, 18.0, 16.0, 18.0, 16.0, 18.0, 17.0,
        14.0, 14.0, 12.0, 15.0, 18.0, 11.0, 9.0, 8.0, 8.0, 0.0
    ).map { it * KMH }.toDoubleArray()

    fun maxSpeed(p: Profile): Double = if (p.bike) ride.max() else drive.max()

    /**
     * Effective traversal speed in m/s for [flags], considering whether this profile rides a bike,
     * the road kind, and the unpaved flag. Returns 0.0 if this profile cannot traverse the edge.
     */
    fun speed(p: Profile, flags: Int): Double {
        val kind = flags and GraphFormat.CLASS_MASK
        val unpaved = (flags and GraphFormat.UNPAVED) != 0
        val base = when {
            // A bike needs the BIKE flag and a car needs CAR; an edge without the right flag gets
            // speed 0 and is skipped by snap and routing.
            p.bike -> if ((flags and GraphFormat.BIKE) != 0) ride[kind] else 0.0
            // drivable only when the edge carries the CAR flag
            (flags and GraphFormat.CAR) != 0 -> drive[kind]
            else -> 0.0
        }
        if (base <= 0.0) return 0.0
        // Towing can't use unpaved edges or kinds 14 and 12.
        if (p == Profile.TOWING && (unpaved || kind == 14 || kind == 12)) return 0.0
        // Unpaved edges are slower; less so for DIRT and GRAVEL.
        if (unpaved) return base * if (p == Profile.DIRT || p == Profile.GRAVEL) 0.75 else 0.6
        return base
    }

    // Per-profile minimum weight factor.
    fun minWeight(p: Profile): Double = when (p) {
        // The when covers every Profile with no else branch, so adding a profile fails to compile
        // until it is listed here and in weight.
        Profile.FAST, Profile.TOWING, Profile.BACKROADS -> 1.0
        Profile.DIRT -> 0.6
        Profile.RIDE -> 0.8
        Profile.QUIET, Profile.GRAVEL -> 0.5
    }

    /**
     * Effective traversal weight, a per-profile multiplier on travel time; [speed] remains the
     * physical travel speed.
     */
    fun weight(p: Profile, flags: Int): Double {
        val kind = flags and GraphFormat.CLASS_MASK
        val unpaved = (flags and GraphFormat.UNPAVED) != 0
        // Only BACKROADS, DIRT and GRAVEL look at the unpaved flag. For example, an unpaved kind 0
        // edge under BACKROADS weighs 2.8 × 1.8 = 5.04.
        return when (p) {
            Profile.FAST -> when (kind) { // prefers main roads
                0, 1 -> 1.0; 2, 3 -> 1.4; 4, 5 -> 1.65; 6, 7 -> 1.85
                8, 9 -> 2.1; 10, 11 -> 2.3; 12 -> 2.9; 13 -> 2.6
                14 -> 4.3; 15 -> 2.6; else -> 1.4
            }
            Profile.TOWING -> when (kind) { // strongly prefers main roads
                0, 1 -> 1.0; 2, 3 -> 1.25; 4, 5 -> 1.7; 6, 7 -> 2.4
                8, 9 -> 3.2; 10, 11 -> 3.8; 13 -> 4.5
                15 -> 4.0; else -> 3.0
            }
            Profile.RIDE -> when (kind) {
                // RIDE ignores the unpaved flag.
                16 -> 0.8; 17 -> 1.3; 18 -> 1.6; 2, 3 -> 2.0; 4, 5 -> 1.4; 21 -> 5.0; else -> 1.0
            }
            Profile.BACKROADS -> { // favors mid-level and minor roads over main roads
                val base = when (kind) {
                    0, 1 -> 2.8; 2, 3 -> 1.8; 4, 5 -> 1.2; 6, 7 -> 1.0; 8, 9 -> 1.05; 10 -> 1.3; 11 -> 1.9
                    12, 13 -> 2.6; 14 -> 3.5; 15 -> 1.6; else -> 1.5
                }
                base * if (unpaved) 1.8 else 1.0
            }
            // DIRT and GRAVEL give unpaved edges a discount.
            Profile.DIRT -> {
                val base = when (kind) { // main roads discouraged, not forbidden
                    0, 1 -> 4.0; 2, 3 -> 2.6; 4, 5 -> 1.9; 8, 9 -> 1.3
                    10 -> 1.15; 11 -> 1.6; 12 -> 2.0; 14 -> 1.0; 15 -> 1.2; else -> 1.5
                }
                base * if (unpaved) 0.6 else 1.0
            }
            Profile.GRAVEL -> {
                val base = when (kind) {
                    2, 3 -> 8.0; 4, 5 -> 4.0; 6, 7 -> 2.4; 8, 9 -> 1.5
                    10, 15 -> 1.1; 14 -> 0.8; 16 -> 0.7; 17 -> 0.9; 18 -> 1.4; 21 -> 6.0; else -> 1.0
                }
                base * if (unpaved) 0.65 else 1.0
            }
            // QUIET: avoid busy/main roads, prefer minor/calm streets.
            Profile.QUIET -> when (kind) {
                2, 3 -> 8.0; 4, 5 -> 5.0
                6, 7 -> 3.0; 8, 9 -> 1.8
                10 -> 1.3
                11, 12 -> 0.9; 13 -> 1.0
                14 -> 1.2; 15 -> 1.3
                16 -> 0.5; 17 -> 0.9; 18 -> 1.4
                19 -> 1.0; 20 -> 1.2
                21 -> 6.0
                else -> 1.0
            }
        }
    }

    /**
     * U-turn (immediate reversal at a node) penalty in effective seconds, larger for the towing profile.
     */
    fun uturnPenalty(p: Profile): Double = if (p == Profile.TOWING) 180.0 else 30.0
}
