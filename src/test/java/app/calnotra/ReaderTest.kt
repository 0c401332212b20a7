/*
 * Drives the reader end to end under Robolectric, with PDFs from makePdf rendered and read by the
 * PDFBox-backed shadow of the platform's PDF processor. It covers the system picker, resuming from
 * recents at the saved page, VIEW intents at start and while running, a recent file that is gone,
 * and the text and image choices over a selection, whose next send must reach the test server's
 * ask route.
 */
package app.calnotra

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * JUnit builds a new ReaderTest, and so a new server, for each test; every ask gets a single
     * done event carrying session s1.
     */
    private val server = TestServer("POST /api/capture/ask" to { TestServer.events("""{"type":"done","sessionId":"s1"}""") })

    @After fun stop() = server.close()

    private fun asks() = server.requests.filter { it.startsWith("POST /api/capture/ask") }

    /** Signs in against the test server, launches with [pdf] and waits for its first page. */
    private fun readSignedIn(pdf: java.io.File) = prefs().run {
        // Set before launch, so the app starts signed in and pointed at the test server.
        this.server = this@ReaderTest.server.url
        token = "t1"
        launch(pdf).also { rule.settle { rule.onAllNodesWithContentDescription("Page 1").fetchSemanticsNodes().isNotEmpty() } }
    }

    /** A long press on page 1, dragged over its top half, and the choice offered over it. */
    private fun selectTopOfFirstPage() {
        rule.onNodeWithContentDescription("Page 1").performTouchInput {
            // The press starts at (2, 2) and is held for 1000 ms of event time so it counts as a
            // long press, then drags to the right edge a third of the way down. On a 792-point
            // Letter page that point is 264 points from the top, past both lines makePdf draws at
            // 92 and 132.
            down(Offset(2f, 2f))
            advanceEventTime(1000)
            moveTo(Offset(width - 2f, height / 3f))
            up()
        }
        rule.settleOn("Ask about image")
    }

    @Test
    fun pickedPdfOpensAtItsSavedPageAndRecentsRemember() {
        val pdf = makePdf("four.pdf", 4)
        launch().use { app ->
            rule.onNodeWithText("Open a PDF").performClick()
            app.onActivity {
                // The picker never runs: the test checks the intent started for a result and
                // answers it with the PDF's file Uri as a successful pick.
                val picker = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
            }
            rule.settleOn("1 / 4")
            rule.onNodeWithText("four.pdf").assertExists()
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
            rule.settleOn("3 / 4")
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("RECENT").assertExists()
            rule.onNodeWithText("four.pdf").performClick()
            rule.settleOn("3 / 4")
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithContentDescription("Remove").performClick()
            rule.onNodeWithText("RECENT").assertDoesNotExist()
            assertEquals(emptyList<Any>(), prefs().recents)
        }
    }

    @Test
    fun pdfSentByAnotherAppOpensAtStartAndWhileRunning() {
        launch(makePdf("first.pdf", 1)).use { app ->
            rule.settleOn("first.pdf")
            val second = Intent(Intent.ACTION_VIEW, Uri.fromFile(makePdf("second.pdf", 2)))
            // onNewIntent is protected, so it is called by reflection, as if a second VIEW intent
            // reached the running activity; the reader must switch documents and start at page 1
            // of 2.
            app.onActivity { ReflectionHelpers.callInstanceMethod<Any>(it, "onNewIntent", ClassParameter.from(Intent::class.java, second)) }
            rule.settleOn("second.pdf")
            rule.onNodeWithText("1 / 2").assertExists()
        }
    }

    @Test
    fun unopenableRecentShowsReasonAndLeavesRecents() {
        prefs().touchRecent("file:///nowhere/gone.pdf", "gone.pdf")
        launch().use {
            rule.onNodeWithText("gone.pdf").performClick()
            // The message starts with the entry's title, followed by the reason in parentheses,
            // and the failed entry is dropped from recents.
            rule.settleOn("gone.pdf (No such file")
            rule.onNodeWithText("RECENT").assertDoesNotExist()
            rule.onNodeWithContentDescription("Dismiss").performClick()
            rule.onNodeWithText("No such file", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun textChoiceStagesThePassageForTheNextSend() {
        readSignedIn(makePdf("text.pdf", 1)).use {
            selectTopOfFirstPage()
            rule.onNodeWithText("Ask about text").performClick()
            rule.settleOn("“Page 1\nx = 1”")
            rule.onNodeWithContentDescription("Send").performClick()
            rule.settle { asks().isNotEmpty() }
            // The body is JSON, so the quotes and newlines of the prompt appear escaped; the
            // passage follows a "Regarding this passage" line, and the prompt ends with "Explain
            // this passage.".
            assertTrue(asks().single(), "Regarding this passage selected from the PDF:\\n\\\"Page 1\\nx = 1\\\"\\n\\nExplain this passage." in asks().single())
        }
    }

    @Test
    fun imageChoiceWithoutPixelsReportsAndAStagedCaptureGoesWithTheNextSend() {
        readSignedIn(makePdf("image.pdf", 1)).use { app ->
            selectTopOfFirstPage()
            rule.onNodeWithText("Ask about image").performClick()
            rule.settle { app.vm().state.value.chatError != null }
            rule.onNodeWithText("Ask Claude").assertExists()

            // Stages a capture straight through the ViewModel, bypassing the selection, so only
            // the staged string can reach the body.
            app.vm().stageCapture("QUJD")
            rule.onNodeWithText("Capture attached").assertExists()
            rule.onNode(hasSetTextAction()).performTextInput("What is this?")
            rule.onNodeWithContentDescription("Send").performClick()
            rule.settle { asks().isNotEmpty() }
            assertTrue(asks().single(), "\"image\":\"QUJD\"" in asks().single() && "\"question\":\"What is this?\"" in asks().single())
        }
    }
}
