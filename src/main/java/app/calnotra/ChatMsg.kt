package app.calnotra

/** One chat line. */
data class ChatMsg(val role: String, val text: String, val hadCapture: Boolean = false, val captureUrl: String? = null)
