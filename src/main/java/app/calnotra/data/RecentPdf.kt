package app.calnotra.data

import kotlinx.serialization.Serializable

/** A document on Home's RECENT list, with the page it was last read at. */
@Serializable
data class RecentPdf(val uri: String, val title: String, val page: Int = 0)
