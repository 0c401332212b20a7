/*
 * Renders the home screen: a header with a settings button, a button that opens the system
 * document picker for PDFs, a dismissible error banner, and a list of recent documents. Every
 * action is handed to the view model. A picked file goes to vm.openPdf along with a display title.
 * A recent row calls vm.reopen, and its close icon calls vm.forgetDocument. Apart from the picker
 * launcher, the screen holds no state of its own and draws only what the passed CalnotraState
 * contains.
 */
package app.calnotra.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.calnotra.CalnotraState
import app.calnotra.CalnotraViewModel

@Composable
fun HomeScreen(vm: CalnotraViewModel, state: CalnotraState) {
    val context = LocalContext.current
    // Only read access is persisted, and these flags must be a subset of what the picker granted
    // for the call to succeed.
    val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    // The callback receives null when the user cancels the picker, and then nothing is opened.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // A persisted grant keeps the URI readable in later sessions. Providers that offer no
            // persistable grant throw here, and runCatching swallows that, so the file still opens
            // for now.
            runCatching { context.contentResolver.takePersistableUriPermission(uri, takeFlags) }
            // This fallback title is the URI's last path segment, or "Document.pdf" when the URI
            // has no path. The display-name query below replaces it when it can.
            var title = uri.lastPathSegment ?: "Document.pdf"
            runCatching {
                // The fallback title stays when the query returns null, throws, has no
                // DISPLAY_NAME column (idx is -1) or returns no rows.
                context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && c.moveToFirst()) title = c.getString(idx)
                }
            }
            // The document is opened even when both the permission and the name lookups failed.
            vm.openPdf(uri, title)
        }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(20.dp)) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Calnotra", color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes the leftover width, which pushes the settings button to
            // the right edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { vm.showSettings() }) { SettingsIcon() }
        }
        Text(
            "Read. Drag the orb up to have Claude explain your screen.",
            color = textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp, bottom = 20.dp),
        )

        // The picker is limited to the application/pdf MIME type, and its result arrives in the
        // launcher callback above.
        Button(
            onClick = { launcher.launch(arrayOf("application/pdf")) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { PickPdfLabel() }

        // The banner appears only while openError is non-null, and its close button asks the view
        // model to clear it.
        state.openError?.let {
            Surface(modifier = Modifier.padding(top = 12.dp).fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0x33EF4444)) {
                Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = Color(0xFFFCA5A5), fontSize = 13.sp, modifier = Modifier.weight(1f).padding(vertical = 10.dp))
                    IconButton(onClick = { vm.clearOpenError() }) { ClearErrorIcon() }
                }
            }
        }

        if (state.recents.isNotEmpty()) {
            Text("RECENT", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 26.dp, bottom = 8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The document URIs serve as item keys. LazyColumn requires keys to be unique, so
                // recents must not hold the same URI twice.
                items(state.recents, key = { it.uri }) { doc ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(panel).clickable { vm.reopen(doc) }.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PdfThumb()
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(doc.title, color = textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("Tap to reopen", color = textSecondary, fontSize = 12.sp)
                        }
                        // The icon button consumes its own tap, so the enclosing clickable row
                        // does not also reopen the document being forgotten.
                        IconButton(onClick = { vm.forgetDocument(doc.uri) }) { SmallXIcon() }
                    }
                }
            }
        }
    }
}
