/*
 * Declares seven tone kinds as a plain enum with no other members.
 */
package fold.core

enum class ToneKind { PIP, TURN, OFF_ROUTE, BACK, ARRIVE, DANGER, NOTE }
