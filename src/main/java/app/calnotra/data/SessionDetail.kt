/*
 * Serializable session with a required id, while title and messages default to null and an empty
 * list.
 */
package app.calnotra.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionDetail(
    val id: String,
    val title: String? = null,
    val messages: List<SessionMessage> = emptyList(),
)
