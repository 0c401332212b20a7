package app.calnotra

import app.calnotra.data.RecentPdf
import app.calnotra.data.SessionMeta
import app.calnotra.ui.AppletData

/**
 * Every field has a default, so CalnotraState() is the Home screen, logged out, with no
 * document or chat. As a data class, it is updated by copy(), and equality compares all fields.
 */
data class CalnotraState(
    val screen: Screen = Screen.Home,
    val recents: List<RecentPdf> = emptyList(),
    val pdfName: String = "",
    val pageCount: Int = 0,
    val currentPage: Int = 0,
    val initialPage: Int = 0,
    val openError: String? = null,

    val chatOpen: Boolean = false,
    val messages: List<ChatMsg> = emptyList(),
    val streaming: String? = null,       // live assistant reply
    val busy: Boolean = false,
    val pendingCapture: Boolean = false,
    val pendingSelection: String? = null, // text the user highlighted in the doc
    val chatError: String? = null,

    val showSessions: Boolean = false,
    val sessions: List<SessionMeta> = emptyList(),
    val sessionsLoading: Boolean = false,

    val activeApplet: AppletData? = null,

    // Auth / connection.
    val loggedIn: Boolean = false,
    val server: String = "",
    val email: String = "",

    // Selected LLM model.
    val model: String = "",
)
