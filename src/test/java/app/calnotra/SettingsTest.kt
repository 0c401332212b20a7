/*
 * Exercises the Settings screen against a TestServer whose login accepts only the password "pw".
 * Credentials sign in and store a token, a wrong password shows the server's error text, blank
 * fields only save the URL with no request sent, and the model buttons toggle the stored model.
 */
package app.calnotra

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val server = TestServer("POST /api/auth/login" to { body ->
        if ("\"pw\"" in body) TestServer.json("""{"token":"t1"}""") else TestServer.json("""{"error":"Invalid email or password"}""", 401)
    })

    @After fun stop() = server.close()

    /** Opens Settings from Home, enters the server (with a trailing slash) and the account, and saves. */
    private fun saveWith(email: String, password: String) {
        rule.onNodeWithContentDescription("Settings").performClick()
        // Fields are found by their label text; the URL gets a trailing "/" that saving must
        // strip, as the check on prefs().server shows.
        rule.onNode(hasSetTextAction() and hasText("Server URL")).performTextReplacement(server.url + "/")
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
        // Scrolled into view first, since the button may lie below the visible part of the form.
        rule.onNodeWithText("Save & Sign in").performScrollTo().performClick()
    }

    @Test
    fun signInAndLogOut() {
        launch().use {
            saveWith(" a@b.c ", "pw")
            // Sign-in finishes after the click returns, so the test waits until a token is stored.
            rule.settle { prefs().token != null }
            rule.onNodeWithText("Signed in as a@b.c.").assertExists()
            rule.onNodeWithText("Signed in and saved.").assertExists()
            assertEquals(server.url, prefs().server)
            rule.onNodeWithText("Log out").performClick()
            rule.onNodeWithText("Save & Sign in").assertExists()
            assertEquals(null, prefs().token)
        }
    }

    @Test
    fun wrongPasswordShowsTheServersReason() {
        launch().use {
            saveWith("a@b.c", "nope")
            rule.settleOn("Invalid email or password")
            rule.onNodeWithText("Save & Sign in").assertExists()
        }
    }

    @Test
    fun blankFieldsOnlySave() {
        launch().use {
            saveWith("", "")
            rule.onNodeWithText("Saved.").assertExists()
            // No login request is made at all when both fields are blank.
            assertEquals(emptyList<String>(), server.requests)
            assertEquals(server.url, prefs().server)
        }
    }

    @Test
    fun modelPickerTogglesBackToServerDefault() {
        launch().use {
            rule.onNodeWithContentDescription("Settings").performClick()
            // Tapping the selected model again clears it to "", the server default: Opus gives
            // "opus", Fable gives "fable", and a second Fable tap gives "".
            for ((tap, model) in listOf("Opus" to "opus", "Fable" to "fable", "Fable" to "")) {
                rule.onNodeWithText(tap).performClick()
                rule.settle { prefs().model == model }
            }
            rule.onAllNodes(hasClickAction()).onFirst().performClick() // the unlabelled back arrow
            rule.onNodeWithText("Open a PDF").assertExists()
        }
    }
}
