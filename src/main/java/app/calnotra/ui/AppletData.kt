/*
 * Holds an applet's title with optional html and blob, and its type defaults to "tool".
 */
package app.calnotra.ui

data class AppletData(
    val title: String,
    val html: String?,
    val blob: String? = null,
    val type: String = "tool",
)
