/*
 * Shared helpers for the Robolectric tests: a Prefs over the test application, PDFs written with
 * PDFBox, activity launches, a ViewModel lookup, a loop that pumps the main looper and Compose
 * until a condition holds, and a local HTTP server that scripts and records Api calls. Tests point
 * Prefs.server at TestServer.url, launch, then settle before asserting.
 */
package app.calnotra

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.calnotra.data.Prefs
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/* Shared pieces of the app's tests. */

fun prefs() = Prefs(ApplicationProvider.getApplicationContext())

/** A PDF of [pages] Letter pages, each with the lines "Page N" and "x = N" near its top. */
fun makePdf(name: String, pages: Int): File {
    val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name)
    PDDocument().use { doc ->
        repeat(pages) { i ->
            val page = PDPage()
            doc.addPage(page)
            PDPageContentStream(doc, page).use { s ->
                s.beginText()
                s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
                // Text starts 72 points from the left and 700 from the bottom, which is 92 below
                // the top; the second line sits 40 points lower, 132 below the top.
                s.newLineAtOffset(72f, 700f)
                s.showText("Page ${i + 1}")
                s.newLineAtOffset(0f, -40f)
                s.showText("x = ${i + 1}")
                s.endText()
            }
        }
        doc.save(file)
    }
    return file
}

/** Starts MainActivity as the launcher does, or with a VIEW intent for [pdf]. */
fun launch(pdf: File? = null): ActivityScenario<MainActivity> {
    // androidx keeps its first factory, with the Application of the first test, in a static field.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    // Without a pdf the intent has no action; with one it becomes ACTION_VIEW on a file: Uri, as
    // another app would send.
    if (pdf != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(pdf))
    return ActivityScenario.launch(intent)
}

fun ActivityScenario<MainActivity>.vm(): CalnotraViewModel {
    lateinit var vm: CalnotraViewModel
    // ViewModelProvider returns the instance the activity already holds, and onActivity runs the
    // block before returning, so vm is set when it is read.
    onActivity { vm = ViewModelProvider(it)[CalnotraViewModel::class.java] }
    return vm
}

/** Lets the main looper, Compose and background work run until [done] holds (at most ~10 s). */
fun ComposeTestRule.settle(done: () -> Boolean = { false }) {
    // Each round advances the main looper's clock by 100 ms, waits for Compose, then sleeps 20 ms
    // so other threads can progress; 100 rounds give about 10 s of looper time.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (done()) return
        Thread.sleep(20)
    }
    check(done()) { "condition not reached" }
}

/** Settles until a node shows [text] (a part of its text). */
fun ComposeTestRule.settleOn(text: String) = settle { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * A local HTTP server for the tests' Api calls: answers each "METHOD /path" from [routes] with
 * (code, content type, body), 404 otherwise, and keeps every request as "METHOD /path body".
 */
class TestServer(vararg routes: Pair<String, (String) -> Triple<Int, String, String>>) : Closeable {
    private val routes = mapOf(*routes)
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val key = "${ex.requestMethod} ${ex.requestURI.path}"
            synchronized(requests) { requests += "$key $body" }
            val (code, type, text) = this@TestServer.routes[key]?.invoke(body) ?: Triple(404, "application/json", """{"error":"Not found"}""")
            ex.responseHeaders.add("Content-Type", type)
            val bytes = text.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which an empty reply needs; 0
            // would mean a chunked body of any length.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Started in the constructor, so the server answers as soon as it exists and must be
        // closed.
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        fun json(text: String, code: Int = 200) = Triple(code, "application/json", text)

        /** An event stream of the given `data:` payloads. */
        fun events(vararg data: String) = Triple(200, "text/event-stream", data.joinToString("") { "data: $it\n\n" })
    }
}
