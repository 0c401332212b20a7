/*
 * Plain JUnit tests, without Robolectric, of the chat text helpers: inline styles from
 * markdownish, and the applet helpers that cut interactive blocks from a reply, find where one
 * starts while text still streams, and wrap HTML into a page.
 */
package app.calnotra

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import app.calnotra.ui.AppletData
import app.calnotra.ui.extractApplets
import app.calnotra.ui.markdownish
import app.calnotra.ui.streamingAppletIndex
import app.calnotra.ui.wrapAppletHtml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RichTextTest {
    @Test
    fun markdownishSpans() {
        // Paired ** and * and backticks become bold, italic and monospace spans, while the lone *
        // in "2 * 3" stays as text, which gives exactly three spans.
        val text = markdownish("a **bold** and *it* with `x+1` and 2 * 3")
        assertEquals("a bold and it with x+1 and 2 * 3", text.text)
        val spans = text.spanStyles.associate { text.text.substring(it.start, it.end) to it.item }
        assertEquals(FontWeight.Bold, spans["bold"]?.fontWeight)
        assertEquals(FontStyle.Italic, spans["it"]?.fontStyle)
        assertEquals(FontFamily.Monospace, spans["x+1"]?.fontFamily)
        assertEquals(3, spans.size)
    }

    @Test
    fun appletRules() {
        val (text, applets) = extractApplets(
            "Intro <interactive title=\"Dial\" blob=\"b1\"/> mid <interactive type=\"page\"><b>hi</b></interactive>" +
                " <applet title=\"Old\">\n<i>x</i>\n</applet> end",
        )
        // Each tag is cut where it stood and the spaces around it stay, which leaves runs of two
        // and three spaces.
        assertEquals("Intro  mid   end", text)
        assertEquals(
            listOf(
                AppletData("Dial", null, "b1", "tool"),
                AppletData("Interactive content", "<b>hi</b>", null, "page"),
                AppletData("Old", "<i>x</i>"),
            ),
            applets,
        )
        // The index is where the unfinished tag begins: 3, 6, or -1 when none has begun.
        assertEquals(3, streamingAppletIndex("hi <applet"))
        assertEquals(6, streamingAppletIndex("hello <interactive title="))
        assertEquals(-1, streamingAppletIndex("no tags"))

        val page = wrapAppletHtml("<p>x</p>")
        assertTrue(page.startsWith("<!DOCTYPE html><html><head><style>") && page.endsWith("<body><p>x</p></body></html>"))
        assertTrue(wrapAppletHtml("<html><body>y</body></html>").startsWith("<style>"))
    }
}
