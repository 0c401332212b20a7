/*
 * Drives the Reader's chat through MainActivity under Robolectric, against a local TestServer
 * whose routes are keyed by method and path. Each test opens a one-page PDF with reader, which
 * first points Prefs at the server and sets the token. It then taps and types through the Compose
 * test rule and checks the screen, the recorded requests and the saved chat id. The events for
 * /api/capture/ask come from the mutable answer field, so a test can replace them before or during
 * its run.
 */
package app.calnotra

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Two deltas and a done event: the chat should join the two texts and take s1 as its chat id.
     */
    private var answer = arrayOf("""{"type":"delta","text":"The answer "}""", """{"type":"delta","text":"is **42**."}""", """{"type":"done","sessionId":"s1"}""")
    private val server = TestServer(
        "POST /api/capture/ask" to { TestServer.events(*answer) },
        "GET /api/capture/sessions" to {
            // s3 has a title and s2 does not, so s2's row shows Untitled.
            TestServer.json("""[{"id":"s3","title":"Integrals","updatedAt":"2026-12-01","messageCount":2},{"id":"s2","messageCount":1}]""")
        },
        "GET /api/capture/sessions/s1" to {
            TestServer.json("""{"id":"s1","messages":[{"role":"user","content":"What is 2+2?"},{"role":"assistant","content":"It is 4."}]}""")
        },
        "GET /api/capture/sessions/s3" to { TestServer.json("""{"id":"s3","messages":[{"role":"assistant","content":"Use the power rule."}]}""") },
        "DELETE /api/capture/sessions/s2" to { Triple(204, "application/json", "") },
    )

    @After fun stop() = server.close()

    /** The Reader on a one-page PDF, signed in (or not) against the test server. */
    private fun reader(token: String? = "t1"): ActivityScenario<MainActivity> {
        // Prefs are written before launch, so the app uses this server and token from its first
        // request.
        prefs().server = server.url
        prefs().token = token
        // The page counter reading 1 / 1 marks the Reader as ready.
        return launch(makePdf("doc.pdf", 1)).also { rule.settleOn("1 / 1") }
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun orbDraggedUpAsksAboutTheScreen() {
        reader().use { app ->
            rule.onNodeWithContentDescription("Explain my screen").performTouchInput {
                down(center)
                // Ten 40-pixel moves take the orb 400 pixels up, which the test relies on to
                // exceed the 120dp threshold.
                repeat(10) { moveBy(Offset(0f, -40f)) }
                up()
            }
            // The default graphics mode can't copy pixels, so the capture fails into the open chat.
            rule.settle { app.vm().state.value.chatError != null }
            rule.onNodeWithText("Ask Claude").assertExists()
        }
    }

    @Test
    fun answerStreamsIntoTheChatAndIsKept() {
        reader().use {
            // A tap on the orb opens the chat without taking a capture.
            rule.onNodeWithContentDescription("Explain my screen").performClick()
            send("What?")
            rule.settleOn("The answer is 42.")
            // The done event's sessionId is saved as the chat to resume.
            assertEquals("s1", prefs().captureSessionId)
            assertTrue(server.requests.last().contains("\"question\":\"What?\""))
            rule.onNodeWithContentDescription("Hide chat").performClick()
            rule.onNodeWithText("Ask Claude").assertDoesNotExist()
            // Reopening shows the earlier question, so hiding the chat keeps its messages.
            rule.onNodeWithContentDescription("Explain my screen").performClick()
            rule.onNodeWithText("What?").assertExists()
            rule.onNodeWithContentDescription("New chat").performClick()
            rule.onNodeWithText("The answer is 42.").assertDoesNotExist()
            // A new chat clears both the messages and the saved chat id.
            assertEquals(null, prefs().captureSessionId)
        }
    }

    @Test
    fun signedOutAndServerErrorsShowInTheChat() {
        reader(token = null).use { app ->
            rule.onNodeWithContentDescription("Explain my screen").performClick()
            send("Hello?")
            rule.settleOn("Sign in first")
            // The token is set on the same Prefs the app reads, so the next send reaches the
            // server and the error event's text is shown.
            app.vm().prefs.token = "t1"
            answer = arrayOf("""{"type":"error","error":"Model overloaded"}""")
            send("Again?")
            rule.settleOn("Model overloaded")
        }
    }

    @Test
    fun chatHistoryResumesListsOpensAndDeletes() {
        // A saved chat id makes opening the chat load that chat's messages.
        prefs().captureSessionId = "s1"
        reader().use {
            rule.onNodeWithContentDescription("Explain my screen").performClick()
            rule.settleOn("It is 4.")
            rule.onNodeWithContentDescription("Chats").performClick()
            rule.settleOn("Integrals")
            // The row joins messageCount and updatedAt in the format Sessions uses.
            rule.onNodeWithText("2 messages · 2026-12-01").assertExists()
            // The server has no s3 to delete: the chat reports it and keeps the list.
            rule.onAllNodesWithContentDescription("Delete chat")[0].performClick()
            rule.settleOn("Not found")
            rule.onNodeWithText("Integrals").assertExists()
            // Index 1 is s2, whose delete succeeds, so its Untitled row disappears.
            rule.onAllNodesWithContentDescription("Delete chat")[1].performClick()
            rule.settle { rule.onAllNodesWithText("Untitled").fetchSemanticsNodes().isEmpty() }
            assertTrue("DELETE /api/capture/sessions/s2 " in server.requests)
            rule.onNodeWithText("Integrals").performClick()
            rule.settleOn("Use the power rule.")
            // Opening a chat from the list makes it the one to resume.
            assertEquals("s3", prefs().captureSessionId)
        }
    }

    @Test
    fun richAnswerTypesetsMathAndShowsApplets() {
        // Inline math, display math and an interactive block all arrive in one delta.
        answer = arrayOf(
            """{"type":"delta","text":"Area $\\pi r^2$ is $$\\frac{1}{2}$$ <interactive title=\"Slider\"><input type=\"range\"></interactive>"}""",
            """{"type":"done","sessionId":"s1"}""",
        )
        reader().use {
            rule.onNodeWithContentDescription("Explain my screen").performClick()
            send("Show me")
            rule.settleOn("Slider")
            // Display math is found by its source as a content description, while the raw \pi
            // source must not appear as text.
            rule.onNodeWithContentDescription("\\frac{1}{2}").assertExists()
            rule.onNodeWithText("Area", substring = true).assertExists()
            rule.onNodeWithText("\\pi", substring = true).assertDoesNotExist()
        }
    }
}
