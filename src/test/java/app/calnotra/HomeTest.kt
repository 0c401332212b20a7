/*
 * Launches the app with no document and checks the home screen: its title, hint and open button,
 * no RECENT heading while the recent list is empty, and the Settings icon leading to the Settings
 * screen.
 */
package app.calnotra

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startOpensHome() {
        launch().use {
            rule.onNodeWithText("Calnotra").assertIsDisplayed()
            rule.onNodeWithText("Read. Drag the orb up", substring = true).assertIsDisplayed()
            rule.onNodeWithText("Open a PDF").assertIsDisplayed()
            rule.onNodeWithText("RECENT").assertDoesNotExist()
            // The icon has no text, so it is found by its content description.
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("Settings").assertIsDisplayed()
        }
    }
}
