/*
 * Serializable session summary; decoding needs only id, since the other fields fall back to
 * defaults.
 */
package app.calnotra.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionMeta(
    val id: String,
    val title: String? = null,
    val updatedAt: String = "",
    val messageCount: Int = 0
)
