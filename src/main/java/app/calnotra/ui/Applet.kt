/*
 * Pulls interactive HTML blocks out of assistant text and shows them in WebViews that block most
 * network loads. extractApplets returns the text with the blocks cut out, plus one AppletData per
 * block. streamingAppletIndex finds where the first block opens in text that may still be
 * incomplete. InlineApplet gets any missing HTML through the supplied suspend resolver and shows
 * it at a fixed height; its expand button passes a copy that already holds the HTML. AppletViewer
 * shows one applet full screen with reload. Both views build their WebView with buildAppletWebView
 * and load markup that wrapAppletHtml has themed.
 */
package app.calnotra.ui

import android.content.Context
import android.graphics.Color
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream

/**
 * Three alternatives: a self-closing interactive tag (group 1), a paired interactive tag (groups 2
 * and 3) and a paired applet tag (groups 4 and 5). Lazy quantifiers end each match at the first
 * closing tag. [\s\S] lets bodies span newlines.
 */
private val BLOCK_RE = Regex(
    "<interactive([^>]*?)/>|<interactive([^>]*?)>([\\s\\S]*?)</interactive>|<applet([^>]*?)>([\\s\\S]*?)</applet>",
    RegexOption.IGNORE_CASE,
)
/**
 * Only double-quoted attribute values match.
 */
private val TITLE_RE = Regex("title\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
private val BLOB_RE = Regex("blob\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
/**
 * \b stops "subtype=" from matching, since no word boundary falls between "sub" and "type".
 */
private val TYPE_RE = Regex("\\btype\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)

/**
 * Supplies custom properties that applet markup can reference, and a transparent page background
 * so the WebView's own background shows through.
 */
private const val THEME_CSS = "<style>" +
    ":root{color-scheme:dark;--theme-bg:#1a1f2e;--theme-surface:#232a3c;--theme-text:#e5e7eb;" +
    "--theme-muted:#9ca3af;--theme-accent:#f97316;}" +
    "html,body{background:transparent;}body{margin:0;color:var(--theme-text);}" +
    "</style>"

/**
 * Gives the first capture trimmed, or null when the attribute is absent or blank, so callers can
 * fall back to defaults with ?:.
 */
private fun attr(re: Regex, attrs: String) = re.find(attrs)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }

/** Parse `<interactive>` blocks (and `<applet>` blocks) out of assistant text.
 *  Returns the text with blocks removed and the blocks found, in order. */
fun extractApplets(content: String): Pair<String, List<AppletData>> {
    // Groups of the alternative that did not match come back as empty strings, which the when
    // below relies on.
    val found = BLOCK_RE.findAll(content).map { m ->
        val g = m.groupValues
        val selfClosingAttrs = g[1]
        val pairedAttrs = g[2]
        val pairedBody = g[3]
        val appletAttrs = g[4]
        val appletBody = g[5]
        when {
            // The "/>" check also catches `<interactive/>`, whose attribute group is empty. This
            // branch sets no HTML, only a blob reference, so the HTML must be resolved later.
            selfClosingAttrs.isNotEmpty() || m.value.endsWith("/>") ->
                AppletData(attr(TITLE_RE, selfClosingAttrs) ?: "Interactive content", null, attr(BLOB_RE, selfClosingAttrs), attr(TYPE_RE, selfClosingAttrs) ?: "tool")
            // `<interactive></interactive>` has no attributes and no body, so it skips this branch
            // and falls to the else branch, titled "Interactive applet".
            pairedAttrs.isNotEmpty() || pairedBody.isNotEmpty() ->
                AppletData(attr(TITLE_RE, pairedAttrs) ?: "Interactive content", pairedBody.trim(), null, attr(TYPE_RE, pairedAttrs) ?: "tool")
            else ->
                AppletData(attr(TITLE_RE, appletAttrs) ?: "Interactive applet", appletBody.trim())
        }
    }.toList()
    // The same regex is used, so exactly the matched blocks are removed. trim drops whitespace
    // left at the ends.
    val stripped = BLOCK_RE.replace(content, "").trim()
    return stripped to found
}

/**
 * Looks only at opening tokens, so it works before a closing tag exists. For example, "hi <applet"
 * gives 3, and text with neither tag gives -1.
 */
fun streamingAppletIndex(content: String): Int {
    val a = content.indexOf("<interactive", ignoreCase = true)
    val b = content.indexOf("<applet", ignoreCase = true)
    // With a = -1 the result is b, which may itself be -1.
    return if (a < 0) b else if (b < 0) a else minOf(a, b)
}

fun wrapAppletHtml(html: String): String {
    // A string containing "<html" is kept as a full document. Anything else is treated as a
    // fragment and wrapped with a charset and a viewport meta tag.
    val source = if (html.contains("<html", ignoreCase = true)) html
    else "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head><body>$html</body></html>"
    val headOpen = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(source)
    return if (headOpen != null) {
        // The CSS goes straight after the head opening tag, ahead of the applet's own styles.
        // Later rules of equal specificity therefore win over it.
        source.substring(0, headOpen.range.last + 1) + THEME_CSS + source.substring(headOpen.range.last + 1)
    } else {
        // With no head tag, the style block is put in front of the whole source.
        THEME_CSS + source
    }
}

/** Build a sandboxed WebView for applets. JS ON, storage ON, remote URL loading blocked. */
private fun buildAppletWebView(context: Context, transparent: Boolean): WebView = WebView(context).apply {
    with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        // File and content-provider access are switched off.
        allowFileAccess = false
        allowContentAccess = false
        mediaPlaybackRequiresUserGesture = true
        setSupportZoom(false)
    }
    // Inline applets are transparent so they blend into the chat. The full-screen viewer gets an
    // opaque background.
    setBackgroundColor(if (transparent) Color.TRANSPARENT else ink.toArgb())
    webViewClient = object : WebViewClient() {
        // about/data/blob stay; any other scheme (http(s), file, content, ...) is blocked.
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return when (request?.url?.scheme) {
                "about", "blob", "data" -> null
                // A request with no scheme is also left to load normally.
                null -> null
                else -> WebResourceResponse("text/plain", "utf-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }
        }
        // Returning true cancels every navigation, so links and redirects cannot move the frame
        // off the loaded document.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = true
    }
}

@Composable
fun InlineApplet(
    applet: AppletData,
    resolveHtml: suspend (AppletData) -> String?,
    onExpand: (AppletData) -> Unit,
) {
    // Starts from the HTML already held and restarts when the applet changes. The resolver runs
    // only when the HTML is null, and if it returns null the spinner stays.
    val html by produceState(applet.html, applet) {
        if (value == null) value = resolveHtml(applet)
    }
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Bolt, null, modifier = Modifier.size(14.dp), tint = accentSoft)
            Text(
                applet.title,
                modifier = Modifier.padding(start = 5.dp).weight(1f),
                color = textSecondary, fontSize = 11.sp, maxLines = 1,
            )
            // Does nothing until the HTML is known. The copy carries the resolved HTML, so the
            // viewer needs no resolver.
            IconButton(onClick = { html?.let { onExpand(applet.copy(html = it)) } }, modifier = Modifier.size(26.dp)) {
                Icon(Icons.Filled.OpenInFull, "Fullscreen", modifier = Modifier.size(15.dp), tint = textSecondary)
            }
        }
        val h = html
        if (h == null) {
            Box(Modifier.fillMaxWidth().height(60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = accentSoft)
            }
        } else {
            AndroidView(
                factory = { ctx -> buildAppletWebView(ctx, transparent = true) },
                modifier = Modifier.fillMaxWidth().height(320.dp),
                update = { wv ->
                    if (wv.tag != h) {
                        wv.tag = h
                        // Relative URLs resolve against this https base, and the interceptor then
                        // blocks them.
                        wv.loadDataWithBaseURL("https://applet.sandbox.example/", wrapAppletHtml(h), "text/html", "utf-8", null)
                    }
                },
            )
        }
    }
}

@Composable
fun AppletCard(applet: AppletData, onOpen: () -> Unit) {
    // The whole card is clickable and calls onOpen.
    Surface(
        color = ink,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).clickable { onOpen() },
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(32.dp).background(accent.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Bolt, null, modifier = Modifier.size(18.dp), tint = accentSoft)
            }
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                Text(applet.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Text("Tap to open interactive applet", color = textSecondary, fontSize = 11.sp)
            }
        }
    }
}

@Composable
fun AppletViewer(applet: AppletData, onClose: () -> Unit) {
    // Incrementing this changes the key below, which throws away the WebView and runs the factory
    // again for a fresh load.
    var reloadKey by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(ink)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(panel).statusBarsPadding().padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Bolt, null, modifier = Modifier.size(16.dp), tint = accentSoft)
            Text(
                applet.title,
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1,
            )
            IconButton(onClick = { reloadKey++ }) {
                Icon(Icons.Filled.Refresh, "Reload", tint = textPrimary)
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, "Close", tint = textPrimary)
            }
        }
        key(reloadKey) {
            AndroidView(
                factory = { ctx ->
                    buildAppletWebView(ctx, transparent = false).apply {
                        // The load happens only in the factory, once per WebView. Null HTML
                        // becomes "", which loads an empty themed page.
                        loadDataWithBaseURL("https://applet.sandbox.example/", wrapAppletHtml(applet.html ?: ""), "text/html", "utf-8", null)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
