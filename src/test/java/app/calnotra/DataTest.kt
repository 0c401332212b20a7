/*
 * Checks the data layer under Robolectric: the settings store's defaults, URL cleanup and recents,
 * then the Api client's login, event parsing and request bodies against a local TestServer. All
 * Prefs instances share the test application context, so one instance reads back what another
 * wrote.
 */
package app.calnotra

import app.calnotra.data.Api
import app.calnotra.data.ApiException
import app.calnotra.data.AskEvent
import app.calnotra.data.Prefs
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Test
    fun prefsRules() {
        val prefs = prefs()
        assertEquals(BuildConfig.DEFAULT_SERVER, prefs.server)
        assertEquals("", prefs.model)
        prefs.server = "  http://127.0.0.1:3001/ "
        assertEquals("http://127.0.0.1:3001", prefs.server)

        prefs.touchRecent("a", "A")
        prefs.touchRecent("b", "B")
        prefs.updateRecentPage("a", 3)
        // Touching "a" again moves it to the front without adding a second entry and replaces its
        // title, while the page saved for it stays 3.
        prefs.touchRecent("a", "A again")
        assertEquals(listOf("a", "b"), prefs.recents.map { it.uri })
        assertEquals(3, prefs.lastPageFor("a"))
        assertEquals(0, prefs.lastPageFor("unknown"))
        prefs.removeRecent("b")
        // Kept: a new Prefs reads the same.
        assertEquals(listOf("A again"), Prefs(ApplicationProvider.getApplicationContext()).recents.map { it.title })
    }

    @Test
    fun apiCallsAndEventStream() = runBlocking {
        // Login answers with a token only when the body holds the quoted string "pw"; otherwise it
        // answers with a 401 and a JSON error.
        TestServer(
            "POST /api/auth/login" to { body ->
                if ("\"pw\"" in body) TestServer.json("""{"token":"t1"}""") else TestServer.json("""{"error":"Invalid email or password"}""", 401)
            },
            "POST /api/capture/ask" to {
                // All three events come in one reply and the expected list keeps all three, so the
                // stream goes on after "done" and an error event is yielded, not thrown.
                TestServer.events("""{"type":"delta","text":"Hi "}""", """{"type":"done","sessionId":"s1"}""", """{"type":"error","error":"Overloaded"}""")
            },
            "GET /api/interactive/b1" to { Triple(500, "text/html", "") },
        ).use { server ->
            val prefs = prefs().apply { this.server = server.url }
            val api = Api(prefs)
            // The failure surfaces as ApiException with the HTTP status and the server's error
            // text, and no token is stored.
            val refused = runCatching { api.login("a@b.c", "wrong") }.exceptionOrNull() as ApiException
            assertEquals(401 to "Invalid email or password", refused.code to refused.message)
            assertEquals(null, prefs.token)
            api.login("a@b.c", "pw")
            assertEquals("t1" to "a@b.c", prefs.token to prefs.email)

            assertEquals(
                listOf(AskEvent("delta", "Hi "), AskEvent("done", captureSessionId = "s1"), AskEvent("error", error = "Overloaded")),
                api.captureAsk("QUJD", "What?", null).toList(),
            )
            // The model set here travels only in the next body; the first ask, with no model and
            // no session, leaves out both fields rather than sending empty ones.
            prefs.model = "opus"
            api.captureAsk(null, "Next", "s1").toList()
            val (first, second) = server.requests.filter { it.startsWith("POST /api/capture/ask") }
            assertTrue("\"image\":\"QUJD\"" in first && "\"question\":\"What?\"" in first)
            assertFalse("model" in first || "sessionId" in first)
            assertTrue("\"sessionId\":\"s1\"" in second && "\"model\":\"opus\"" in second && "image" !in second)

            // A 500 with an empty HTML body gives just "HTTP 500" as the message.
            assertEquals("HTTP 500", runCatching { api.getInteractiveHtml("b1") }.exceptionOrNull()?.message)
        }
    }
}
