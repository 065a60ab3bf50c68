package fold.app

/** A saved place: [id] and [created] come from the clock, [name] and [note] can be edited. */
class Mark(
    val id: Long,
    var name: String,
    var note: String,
    val lat: Double,
    val lon: Double,
    val created: Long,
)
