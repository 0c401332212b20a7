/*
 * Typesets TeX inside assistant text with JLaTeXMath and lays the result out in Compose.
 * MathMarkdownText first cuts the content at display-math matches, showing each block as a
 * scrollable image and passing the prose between blocks to InlineMathText. InlineMathText replaces
 * inline-math matches with placeholders sized to their bitmaps and styles the gaps with
 * markdownish. Both callers share renderLatex and cache its bitmaps with remember, keyed on the
 * TeX and the packed colour.
 */
package app.calnotra.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.noties.jlatexmath.JLatexMathDrawable

/* Renders LaTeX for the assistant: anything in $...$ / \(...\) / $$..$$ / \[...\] is typeset
   with JLaTeXMath. Inline math is rasterized to a bitmap and inlined into the text flow;
   display math gets its own horizontally scrollable block. Everything outside math keeps
   the markdownish rules. TeX that fails to render falls back to showing the raw TeX. */

private val DISPLAY_RE = Regex("""\$\$([\s\S]+?)\$\$|\\\[([\s\S]+?)\\\]""")
/**
 * Runs only on prose that is left after display blocks are removed, so $$ pairs never reach it;
 * TeX inside \( \) cannot contain ')' and TeX between single dollars cannot span lines.
 */
private val INLINE_RE = Regex("""\$([^$\n]+?)\$|\\\(([^)]+?)\\\)""")

/**
 * Any exception from parsing, measuring or bitmap allocation becomes null. Sizes are clamped to at
 * least 1 because createBitmap rejects a zero width or height.
 */
private fun renderLatex(latex: String, textSizePx: Float, argb: Int): Bitmap? {
    return runCatching {
        val drawable = JLatexMathDrawable.builder(latex.trim())
            .textSize(textSizePx).color(argb).build()
        val w = drawable.intrinsicWidth.coerceAtLeast(1)
        val h = drawable.intrinsicHeight.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(bmp))
        bmp
    }.getOrNull()
}

/** A paragraph/line of assistant text with LaTeX rendered; falls back to markdownish
 *  when there's no math. Display-math blocks render as their own scrollable row. */
@Composable
fun MathMarkdownText(content: String, color: Color = textPrimary) {
    val density = LocalDensity.current
    // Compose colour channels are floats from 0 to 1. Scaling and truncating packs them into an
    // Android int, for example an alpha of 0.5 becomes 127.
    val argb = android.graphics.Color.argb(
        (color.alpha * 255).toInt(),
        (color.red * 255).toInt(), (color.green * 255).toInt(), (color.blue * 255).toInt()
    )
    val inlinePx = with(density) { 15.sp.toPx() }
    val displayPx = with(density) { 17.sp.toPx() }

    // Split off display blocks first.
    Column {
        // Each segment is a pair. A null first element marks prose, and non-null TeX with empty
        // text marks a display block, so "a $$x$$ b" yields (null,"a "), ("x",""), (null," b").
        var cursor = 0
        val segments = buildList {
            for (m in DISPLAY_RE.findAll(content)) {
                if (m.range.first > cursor) add(null to content.substring(cursor, m.range.first))
                // Only one alternative of the pattern matches, leaving the other group empty, so
                // ifEmpty picks whichever delimiter form was used.
                val tex = m.groupValues[1].ifEmpty { m.groupValues[2] }
                add(tex to "") // display segment
                cursor = m.range.last + 1
            }
            if (cursor < content.length) add(null to content.substring(cursor))
        }
        for ((display, text) in segments) {
            if (display != null) {
                val bmp = remember(display, argb) { renderLatex(display, displayPx, argb) }
                if (bmp != null) {
                    Box(
                        Modifier.fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = display,
                            modifier = Modifier.padding(horizontal = 2.dp)
                        )
                    }
                } else {
                    // If rendering fails, the TeX is shown as plain text without its $$ or \[ \]
                    // delimiters.
                    Text(display, color = color, fontSize = 14.sp)
                }
            } else if (text.isNotBlank()) {
                // Newlines left next to a removed display block are trimmed, and whitespace-only
                // segments between blocks are skipped.
                InlineMathText(text.trim('\n'), color, argb, inlinePx)
            }
        }
    }
}

/** markdownish text whose inline math is swapped for inlined bitmaps (InlineTextContent).
 *  Without math it delegates to the plain renderer. */
@Composable
private fun InlineMathText(text: String, color: Color, argb: Int, latexSizePx: Float) {
    val density = LocalDensity.current
    val keyedBitmaps = remember(text, argb) {
        // Keys are math0, math1 and so on in match order. toMap keeps insertion order, which the
        // annotated-string loop below relies on to walk the text left to right.
        INLINE_RE.findAll(text).mapIndexed { i, mr ->
            val tex = mr.groupValues[1].ifEmpty { mr.groupValues[2] }
            "math$i" to (mr to renderLatex(tex, latexSizePx, argb))
        }.toMap()
    }
    if (keyedBitmaps.isEmpty()) {
        Text(markdownish(text), color = color, fontSize = 14.sp, lineHeight = 21.sp)
        return
    }
    val inline = LinkedHashMap<String, InlineTextContent>()
    val annotated = buildAnnotatedString {
        var cursor = 0
        for ((key, pair) in keyedBitmaps) {
            val (mr, bmp) = pair
            if (mr.range.first > cursor) {
                append(markdownish(text.substring(cursor, mr.range.first)))
            }
            if (bmp != null) {
                // The bitmap's pixel size is converted to sp for the placeholder so that it lays
                // out at the bitmap's own pixel size.
                val wSp = with(density) { bmp.width.toSp() }
                val hSp = with(density) { bmp.height.toSp() }
                inline[key] = InlineTextContent(
                    Placeholder(wSp, hSp, PlaceholderVerticalAlign.TextCenter)
                ) {
                    Image(bitmap = bmp.asImageBitmap(), contentDescription = null)
                }
                // The ellipsis is the alternate text that stands in the string for the inline
                // image.
                appendInlineContent(key, "…")
            } else {
                // mr.value keeps its delimiters, so failed inline TeX appears exactly as written.
                append(mr.value) // unsupported TeX: show it raw rather than dropping it
            }
            cursor = mr.range.last + 1
        }
        if (cursor < text.length) append(markdownish(text.substring(cursor)))
    }
    Text(annotated, color = color, fontSize = 14.sp, lineHeight = 21.sp, inlineContent = inline)
}

/**
 * Bold is tried before italic so that ** is not read as two empty italic markers. Because dot does
 * not match newlines, bold and italic spans stay within one line.
 */
private val MARKDOWN_RE = Regex("""\*\*(.+?)\*\*|\*(.+?)\*|`([^`]+)`""")

/** The markdownish rules: **bold**, *italic* and `code` spans; everything else as written. */
fun markdownish(text: String): AnnotatedString = buildAnnotatedString {
    var cursor = 0
    for (m in MARKDOWN_RE.findAll(text)) {
        append(text.substring(cursor, m.range.first))
        // The groups of alternatives that did not match come back empty, so the when picks the
        // style by whichever group is non-empty.
        val (bold, italic, code) = m.destructured
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            italic.isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }
            else -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = panelHigh)) { append(code) }
        }
        cursor = m.range.last + 1
    }
    // This appends the tail after the last match, or the whole text when nothing matched.
    append(text.substring(cursor))
}
