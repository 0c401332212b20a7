package app.calnotra

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.calnotra.data.Api
import app.calnotra.data.PdfDoc
import app.calnotra.data.Prefs
import app.calnotra.data.RecentPdf
import app.calnotra.ui.AppletData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ViewModel for the whole Calnotra app: home, PDF reader and settings, plus the
// floating capture chat.
class CalnotraViewModel(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)
    private val api = Api(prefs)

    private val _state = MutableStateFlow(
        CalnotraState(
            recents = prefs.recents,
            loggedIn = prefs.token != null,
            server = prefs.server,
            email = prefs.email ?: "",
            model = prefs.model,
        )
    )
    val state: StateFlow<CalnotraState> = _state

    private var askJob: Job? = null

    // URI string of the PDF currently open, for persisting the last-read page.
    private var currentUri: String? = null

    // Registered by the UI: grabs a screen capture before the first ask of a new
    // session when no capture is staged.
    var captureProvider: (suspend () -> String?)? = null

    // PdfRenderer reader for the open document; one per open PDF.
    var pdfDoc: PdfDoc? = null
        private set

    // Staged capture image (base64, no data-URL prefix), sent with the next message.
    private var pendingCaptureB64: String? = null

    init {
        // Resume the last-used session if already signed in.
        if (prefs.token != null && prefs.captureSessionId != null) {
            // The id was checked for null on the line above.
            restoreSession(prefs.captureSessionId!!)
        }
    }

    private fun restoreSession(sessionId: String) {
        viewModelScope.launch {
            runCatching { api.getSession(sessionId) }
                .onSuccess { d ->
                    _state.update {
                        it.copy(
                            messages = d.messages.map { m ->
                                ChatMsg(
                                    role = m.role,
                                    text = m.content,
                                    hadCapture = m.hadCapture == 1,
                                    captureUrl = m.captureUrl?.let { u -> prefs.server + u },
                                )
                            }
                        )
                    }
                }
                .onFailure {
                    // The saved session couldn't be loaded — forget its id so the next
                    // send starts a fresh one.
                    prefs.captureSessionId = null
                }
        }
    }

    // --- Library ---

    fun openPdf(uri: Uri, name: String) {
        viewModelScope.launch {
            try {
                // Close the previous renderer first; nulling it means a failed open leaves no
                // closed document referenced.
                pdfDoc?.close()
                pdfDoc = null
                val doc = PdfDoc.open(getApplication(), uri)
                pdfDoc = doc
                // currentUri is set only after a successful open, so page saves never target a
                // failed document.
                currentUri = uri.toString()
                prefs.touchRecent(uri.toString(), name)
                // A saved page past the end is clamped, so page 12 of a 10-page document opens at
                // 9. With zero pages, coerceIn(0, -1) throws and the catch below treats the file
                // as unopenable.
                val start = prefs.lastPageFor(uri.toString()).coerceIn(0, doc.pageCount - 1)
                _state.update {
                    it.copy(
                        screen = Screen.Reader,
                        recents = prefs.recents,
                        pdfName = name,
                        pageCount = doc.pageCount,
                        currentPage = start,
                        initialPage = start,
                        openError = null,
                    )
                }
            } catch (e: Exception) {
                // The document can't be opened: drop it from Recents and report why.
                prefs.removeRecent(uri.toString())
                _state.update { it.copy(recents = prefs.recents, openError = e.message ?: "Could not open PDF") }
            }
        }
    }

    fun reopen(doc: RecentPdf) = openPdf(Uri.parse(doc.uri), doc.title)

    fun forgetDocument(uri: String) {
        prefs.removeRecent(uri)
        _state.update { it.copy(recents = prefs.recents) }
    }

    fun closePdf() {
        // Cancel any in-flight ask, close the document and return home with the
        // chat overlay cleared.
        askJob?.cancel()
        pdfDoc?.close()
        pdfDoc = null
        currentUri = null
        _state.update {
            it.copy(
                screen = Screen.Home,
                recents = prefs.recents,
                chatOpen = false,
                pendingCapture = false,
                streaming = null,
                busy = false,
            )
        }
    }

    fun setCurrentPage(page: Int) {
        _state.update { it.copy(currentPage = page) }
        // The page is persisted only while a document is open; after closePdf it is just kept in
        // state.
        currentUri?.let { prefs.updateRecentPage(it, page) }
    }

    // --- Navigation / settings ---

    fun showSettings() = _state.update { it.copy(screen = Screen.Settings, server = prefs.server) }

    fun backToHome() = _state.update { it.copy(screen = Screen.Home, recents = prefs.recents) }

    fun clearOpenError() = _state.update { it.copy(openError = null) }

    fun saveServer(server: String) {
        prefs.server = server
        // State shows the value as Prefs stores it, not the raw argument.
        _state.update { it.copy(server = prefs.server) }
    }

    fun setModel(model: String) {
        prefs.model = model
        _state.update { it.copy(model = model) }
    }

    fun login(email: String, password: String, onDone: (error: String?) -> Unit) {
        viewModelScope.launch {
            try {
                api.login(email.trim(), password)
                // Store the same trimmed email that was sent to login.
                _state.update { s -> s.copy(loggedIn = true, email = email.trim()) }
                onDone(null)
            } catch (e: Exception) {
                onDone(e.message ?: "Login failed")
            }
        }
    }

    fun logout() {
        // Drop auth and the current chat session.
        prefs.token = null
        // Clearing the session id means the next sign-in starts a new chat instead of restoring
        // this one.
        prefs.captureSessionId = null
        _state.update { it.copy(loggedIn = false, messages = emptyList()) }
    }

    // --- Capture ---

    /** Opens the chat and immediately asks about the captured image. */
    fun explainCapture(captureB64: String) {
        _state.update { it.copy(showSessions = false, chatOpen = true, chatError = null) }
        send(captureB64, null)
    }

    /** Holds a capture for the next sendMessage and opens the chat with the capture
     * marked ready. */
    fun stageCapture(captureB64: String) {
        pendingCaptureB64 = captureB64
        _state.update { it.copy(pendingCapture = true, showSessions = false, chatOpen = true, chatError = null) }
    }

    /** Called if a capture couldn't be staged: opens the chat showing the error. */
    fun stageCaptureFailed(message: String?) {
        _state.update { it.copy(chatOpen = true, chatError = message ?: "Screen capture failed") }
    }

    /** A text passage selected in the open document: staged in the composer and
     * included in the next send rather than asked about right away. */
    fun stageTextSelection(text: String) {
        _state.update { it.copy(pendingSelection = text, showSessions = false, chatOpen = true, chatError = null) }
    }

    /** Removes the staged passage from the composer. */
    fun clearTextSelection() {
        _state.update { it.copy(pendingSelection = null) }
    }

    fun sendMessage(text: String) {
        // Take the staged capture and selection; the selection is folded into the question.
        val staged = pendingCaptureB64
        // The staged capture is consumed once, whether or not the send goes ahead.
        pendingCaptureB64 = null
        val selection = _state.value.pendingSelection
        _state.update { it.copy(pendingSelection = null, pendingCapture = false) }
        var q = text.trim().takeIf { it.isNotEmpty() }
        if (selection != null) {
            // For example, selection "x = 2" with empty text becomes: Regarding this passage
            // selected from the PDF, the quoted "x = 2", then "Explain this passage."
            q = "Regarding this passage selected from the PDF:\n\"$selection\"\n\n${q ?: "Explain this passage."}"
        }
        // No capture staged and no session yet: grab one with the registered provider
        // before asking.
        val provider = captureProvider
        // Auto-capture only when there is a question; without one, send(null, null) returns
        // without asking.
        if (staged == null && prefs.captureSessionId == null && provider != null && q != null) {
            viewModelScope.launch {
                _state.update { it.copy(chatOpen = false) }
                delay(200) // let the hidden overlay leave the screen before capturing
                // If the provider fails or returns null, the question is still sent, without an
                // image.
                val auto = runCatching { provider() }.getOrNull()
                _state.update { it.copy(chatOpen = true) }
                send(auto, q)
            }
            return
        }
        send(staged, q)
    }

    /** Hides the chat overlay without cancelling an in-flight ask. */
    fun dismissChat() {
        _state.update { it.copy(showSessions = false, chatOpen = false) }
    }

    /** Shows the chat overlay again. */
    fun reopenChat() {
        _state.update { it.copy(chatOpen = true, chatError = null) }
    }

    /** Resolves an applet's HTML — inline when present, else fetched from its blob;
     * null when neither is available or the fetch fails. */
    suspend fun appletHtml(applet: AppletData): String? =
        applet.html ?: applet.blob?.let { runCatching { api.getInteractiveHtml(it) }.getOrNull() }

    fun openApplet(applet: AppletData) {
        if (applet.html != null) {
            _state.update { it.copy(activeApplet = applet) }
            return
        }
        // An applet with neither inline HTML nor a blob is ignored.
        val blob = applet.blob ?: return
        viewModelScope.launch {
            runCatching { api.getInteractiveHtml(blob) }
                .onSuccess { html -> _state.update { it.copy(activeApplet = applet.copy(html = html)) } }
                .onFailure { e -> _state.update { it.copy(chatError = e.message ?: "Could not load interactive content") } }
        }
    }

    fun closeApplet() = _state.update { it.copy(activeApplet = null) }

    fun newChat() {
        // Clearing the session id makes the next send start a new server session.
        askJob?.cancel()
        pendingCaptureB64 = null
        prefs.captureSessionId = null
        _state.update { it.copy(showSessions = false, messages = emptyList(), chatError = null, streaming = null, busy = false, pendingCapture = false, pendingSelection = null) }
    }

    // --- Chat list ---

    fun openSessions() {
        _state.update { it.copy(showSessions = true, sessionsLoading = true) }
        viewModelScope.launch {
            runCatching { api.listSessions() }
                .onSuccess { l -> _state.update { it.copy(sessions = l, sessionsLoading = false) } }
                .onFailure { e -> _state.update { it.copy(chatError = e.message ?: "Could not load chats", sessionsLoading = false) } }
        }
    }

    fun hideSessions() { _state.update { it.copy(showSessions = false) } }

    fun openSession(id: String) {
        viewModelScope.launch {
            runCatching { api.getSession(id) }
                .onSuccess { d ->
                    prefs.captureSessionId = d.id
                    _state.update {
                        it.copy(showSessions = false, messages = d.messages.map { m ->
                            ChatMsg(m.role, m.content, m.hadCapture == 1, m.captureUrl?.let { u -> prefs.server + u })
                        }, chatError = null, streaming = null, busy = false)
                    }
                }
                .onFailure { e -> _state.update { it.copy(chatError = e.message ?: "Could not open chat") } }
        }
    }

    fun deleteSession(id: String) {
        viewModelScope.launch {
            runCatching { api.clearCaptureSession(id) }.onFailure { e ->
                _state.update { it.copy(chatError = e.message ?: "Could not delete chat") }
                return@launch
            }
            // The visible chat is cleared only when the deleted session is the active one.
            if (prefs.captureSessionId == id) {
                prefs.captureSessionId = null
                _state.update { it.copy(messages = emptyList(), streaming = null) }
            }
            // The list is filtered locally rather than reloaded.
            _state.update { it.copy(sessions = it.sessions.filter { s -> s.id != id }) }
        }
    }

    // --- Ask ---

    // captureB64 and question may both be supplied: the image is pre-staged and the
    // question arrives separately (sendMessage).
    private fun send(captureB64: String?, question: String?) {
        // question is null only when a capture is present. The history shows this default text,
        // but the request passes the original question, which may be null.
        val q = question ?: "Explain what's on my screen"
        // A second ask while an answer is still streaming is dropped here, so only one askJob runs
        // at a time.
        if (_state.value.busy) return
        // Nothing to ask. This happens when sendMessage had blank text, no selection and no staged
        // capture.
        if (captureB64 == null && question == null) return
        if (prefs.token == null) {
            _state.update { it.copy(chatError = "Sign in first (Settings) to use chat.") }
            return
        }

        _state.update {
            // An empty streaming string marks an answer in progress. The user bubble shows the
            // capture from a JPEG data URL built from the same base64.
            it.copy(messages = it.messages + ChatMsg("user", q, captureB64 != null, captureB64?.let { b -> "data:image/jpeg;base64,$b" }), streaming = "", busy = true, chatError = null)
        }

        askJob = viewModelScope.launch {
            try {
                // sessionId is null for the first ask of a new chat; the "done" event then
                // supplies the id.
                api.captureAsk(imageB64 = captureB64, question = question, sessionId = prefs.captureSessionId).collect { ev ->
                    when (ev.type) {
                        "delta" -> _state.update { it.copy(streaming = (it.streaming ?: "") + ev.text) }
                        "done" -> {
                            // Persist the session id from "done" so the next ask continues the
                            // same session and it can be restored at startup.
                            ev.captureSessionId?.let { prefs.captureSessionId = it }
                            _state.update { s ->
                                val answer = s.streaming.orEmpty().trim()
                                // An empty or whitespace-only answer is not added to the history.
                                s.copy(messages = if (answer.isNotEmpty()) s.messages + ChatMsg("assistant", answer) else s.messages, streaming = null, busy = false)
                            }
                        }
                        "error" -> _state.update { it.copy(streaming = null, busy = false, chatError = ev.error ?: "Something went wrong") }
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled by newChat/closePdf, which reset the chat state themselves;
                // don't report it as an error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(streaming = null, busy = false, chatError = e.message ?: "Connection failed") }
            } finally {
                // Clear a stream that is still marked busy.
                _state.update { if (it.busy) it.copy(streaming = null, busy = false) else it }
            }
        }
    }

    override fun onCleared() {
        // Release the open renderer when the ViewModel is destroyed.
        pdfDoc?.close()
    }
}
