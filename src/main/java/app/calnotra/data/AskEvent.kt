/*
 * One event record: a type string, text defaulting to empty, and optional session id and error.
 */
package app.calnotra.data

data class AskEvent(
  val type: String,
  val text: String = "",
  val captureSessionId: String? = null,
  val error: String? = null,
)
