/*
 * Names four readings of the current fix, with no behaviour attached.
 */
package fold.core

/** The engine's reading of the current fix. */
enum class FixState {
    NONE,

    VALID,

    DEGRADED,

    STALE,
}
