package app.calnotra.ui

/** A text choice with its on-screen bounds (left, top, right, bottom). */
data class SelectionChoice(
    val text: String,
    val l: Int,
    val t: Int,
    val r: Int,
    val b: Int,
)
