/*
 * Serializable message in which only role and content are required, and every other field falls
 * back to its default.
 */
package app.calnotra.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionMessage(
    val id: Long = 0,
    val role: String,
    val content: String,
    val hadCapture: Int = 0,
    val captureUrl: String? = null,
    val createdAt: String = "",
)
