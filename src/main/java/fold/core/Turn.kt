/*
 * Lists the maneuver kinds, pairing each constant with the direction word stored for it.
 */
package fold.core

/**
 * One maneuver. [spoken] is its direction word.
 */
enum class Turn(val spoken: String) {
    DEPART("Depart"), STRAIGHT("Straight on"),
    SLIGHT_LEFT("Slight left"), SLIGHT_RIGHT("Slight right"),
    LEFT("Left"), RIGHT("Right"),
    SHARP_LEFT("Sharp left"), SHARP_RIGHT("Sharp right"),
    UTURN("U-turn"), KEEP_LEFT("Keep left"), KEEP_RIGHT("Keep right"),
    /**
     * NOTE and DANGER carry words that name no direction of travel.
     */
    ROUNDABOUT("Roundabout"), NOTE("Note"), DANGER("Danger"), ARRIVE("Arrive")
}
