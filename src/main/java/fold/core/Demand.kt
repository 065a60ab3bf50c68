package fold.core

/** What the core wants from the GPS source right now. */
class Demand(
    /** Preferred fix interval in ms. */
    val fixIntervalMs: Long,
    /** Whether to keep the CPU awake. */
    val awake: Boolean,
)
