/*
 * Builds the chat panel shown over the Reader from CalnotraState and sends every action back to
 * CalnotraViewModel; the only state it keeps itself is the draft text. The header's buttons start
 * a new chat, show the saved chats or hide the panel. Below the header, either the Sessions list
 * or the Messages list with the Composer is shown. Messages draws the sent and answered turns,
 * then the reply still streaming and any error, and keeps the last of these in view. A user turn
 * may show its capture, loaded from a data: URL or from the server with the bearer token.
 */
package app.calnotra.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.calnotra.CalnotraState
import app.calnotra.CalnotraViewModel
import app.calnotra.ChatMsg
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Reader's floating chat: messages, the streamed reply, the composer, and the chats sheet. */
@Composable
fun ChatOverlay(vm: CalnotraViewModel, state: CalnotraState, modifier: Modifier) {
    // The panel takes the full width and 65% of the available height, less 8dp of padding.
    Surface(
        modifier.fillMaxWidth().fillMaxHeight(0.65f).padding(8.dp),
        shape = RoundedCornerShape(18.dp), color = panel, shadowElevation = 8.dp,
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ask Claude", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = { vm.newChat() }) { Icon(Icons.Filled.Add, "New chat", tint = textPrimary) }
                IconButton(onClick = { vm.openSessions() }) { Icon(Icons.Filled.History, "Chats", tint = textPrimary) }
                IconButton(onClick = { vm.dismissChat() }) { Icon(Icons.Filled.KeyboardArrowDown, "Hide chat", tint = textPrimary) }
            }
            // Sessions replaces both the message list and the composer. The draft text in Composer
            // therefore leaves composition and starts empty again when the list closes.
            if (state.showSessions) Sessions(vm, state) else Messages(vm, state, Modifier.weight(1f))
            if (!state.showSessions) Composer(vm, state)
        }
    }
}

@Composable
private fun Messages(vm: CalnotraViewModel, state: CalnotraState, modifier: Modifier) {
    val list = rememberLazyListState()
    // Keeps the newest message and the streamed reply in view.
    val items = state.messages.size + listOfNotNull(state.streaming, state.chatError).size
    // items counts the messages plus the streaming reply and the error when they are present.
    // Three messages and a reply give 4, so the list scrolls to index 3. Keying on the reply's
    // length also scrolls again as each new piece arrives.
    LaunchedEffect(items, state.streaming?.length) { if (items > 0) list.scrollToItem(items - 1) }
    LazyColumn(modifier.fillMaxWidth(), list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the role "user" draws a user bubble; any other role renders as an answer.
        items(state.messages) { m -> if (m.role == "user") UserBubble(vm, m) else AssistantBubble(vm, m.text) }
        state.streaming?.let { s ->
            item {
                // When streamingAppletIndex returns an index that is not negative, the text is cut
                // there, so only what comes before it shows while streaming.
                val held = streamingAppletIndex(s)
                MathMarkdownText(if (held >= 0) s.substring(0, held) else s)
                // The spinner shows only while busy, so a reply still held in streaming after the
                // work ends is drawn without it.
                if (state.busy) CircularProgressIndicator(Modifier.size(16.dp), color = accentSoft, strokeWidth = 2.dp)
            }
        }
        state.chatError?.let { item { Text(it, color = Color(0xFFFCA5A5), fontSize = 13.sp) } }
    }
}

@Composable
private fun UserBubble(vm: CalnotraViewModel, m: ChatMsg) {
    Column(Modifier.fillMaxWidth().background(panelHigh, RoundedCornerShape(12.dp)).padding(10.dp)) {
        val url = m.captureUrl
        // The capture shows only when the message had one and a URL is known; otherwise the bubble
        // holds just the text.
        if (m.hadCapture && url != null) {
            // produceState starts at null and reloads when the URL changes. A failed load stays
            // null, and no image is drawn.
            val capture by produceState<Bitmap?>(null, url) { value = loadCapture(url, vm.prefs.token) }
            capture?.let { Image(it.asImageBitmap(), "Capture", Modifier.heightIn(max = 160.dp).padding(bottom = 6.dp)) }
        }
        Text(m.text, color = textPrimary, fontSize = 14.sp)
    }
}

@Composable
private fun AssistantBubble(vm: CalnotraViewModel, content: String) {
    // remember(content) splits the text from its applets once per content rather than on every
    // recomposition.
    val (text, applets) = remember(content) { extractApplets(content) }
    Column(Modifier.fillMaxWidth()) {
        if (text.isNotEmpty()) MathMarkdownText(text)
        for (applet in applets) {
            // Applets of type "tool" render in place, with their HTML from vm.appletHtml. All
            // others show as a card that opens through vm.openApplet.
            if (applet.type == "tool") InlineApplet(applet, vm::appletHtml, vm::openApplet)
            else AppletCard(applet) { vm.openApplet(applet) }
        }
    }
}

/** A capture from send's data: URL, or from the server (which wants the token). */
private suspend fun loadCapture(url: String, token: String?): Bitmap? = withContext(Dispatchers.IO) {
    // Any failure, such as bad Base64, a network error or bytes BitmapFactory cannot decode, ends
    // as null rather than an exception.
    runCatching {
        // For a data: URL, everything after the first comma is the Base64 payload.
        val bytes = if (url.startsWith("data:")) Base64.decode(url.substringAfter(','), Base64.DEFAULT)
        else (URL(url).openConnection() as HttpURLConnection).run {
            // The server needs the same bearer token as Api; with no token, the request is sent
            // without it.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            try { inputStream.use { it.readBytes() } } finally { disconnect() }
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}

@Composable
private fun Composer(vm: CalnotraViewModel, state: CalnotraState) {
    var text by remember { mutableStateOf("") }
    // A staged text selection shows as a quoted preview of at most two lines, which can be removed
    // before sending.
    state.pendingSelection?.let {
        Row(Modifier.padding(top = 6.dp).background(panelHigh, RoundedCornerShape(10.dp)).padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("“$it”", color = textSecondary, fontSize = 12.sp, maxLines = 2, modifier = Modifier.weight(1f))
            IconButton(onClick = { vm.clearTextSelection() }) { Icon(Icons.Filled.Close, "Remove passage", tint = textSecondary) }
        }
    }
    if (state.pendingCapture) Text("Capture attached", color = accentSoft, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f),
            placeholder = { Text("Ask about this page") }, maxLines = 4,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textPrimary, unfocusedTextColor = textPrimary, focusedBorderColor = accent, unfocusedBorderColor = panelHigh),
        )
        // The field clears right after sendMessage is called, whatever the send's result. An empty
        // draft is still passed on.
        IconButton(onClick = { vm.sendMessage(text); text = "" }) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = accent) }
    }
}

@Composable
private fun Sessions(vm: CalnotraViewModel, state: CalnotraState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("CHATS", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        IconButton(onClick = { vm.hideSessions() }) { Icon(Icons.Filled.Close, "Close chats", tint = textSecondary) }
    }
    // The spinner and the list can show together, so rows already loaded stay visible while new
    // ones load.
    if (state.sessionsLoading) CircularProgressIndicator(Modifier.size(20.dp), color = accentSoft, strokeWidth = 2.dp)
    state.chatError?.let { Text(it, color = Color(0xFFFCA5A5), fontSize = 13.sp) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keying rows by id keeps each row's state with its own chat when a chat above it is
        // deleted.
        items(state.sessions, key = { it.id }) { s ->
            Row(
                Modifier.fillMaxWidth().background(panelHigh, RoundedCornerShape(10.dp)).clickable { vm.openSession(s.id) }.padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    // A chat without a title shows as Untitled.
                    Text(s.title ?: "Untitled", color = textPrimary, fontSize = 14.sp, maxLines = 1)
                    Text("${s.messageCount} messages · ${s.updatedAt}", color = textSecondary, fontSize = 11.sp)
                }
                IconButton(onClick = { vm.deleteSession(s.id) }) { Icon(Icons.Filled.Delete, "Delete chat", tint = textSecondary) }
            }
        }
    }
}
