/*
 * Uses native graphics mode so the window can be read back as real pixels. The settle condition
 * here only counts rounds, so it ends after 31 passes, about 3 s of looper time, instead of
 * waiting for any screen state.
 */
package app.calnotra

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under its host, Robolectric (not part of the test run: the name doesn't end in Test).
 * Opens MainActivity, with a VIEW intent for the PDF named by -Dpdf when given, prints the screen's
 * texts and writes a screenshot of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        launch(System.getProperty("pdf")?.let { File(it).absoluteFile }).use { app ->
            var rounds = 0
            rule.settle { ++rounds > 30 } // time for the pages to render
            // The unmerged tree prints each node on its own, including texts that merging would
            // fold into their parents.
            println(rule.onRoot(useUnmergedTree = true).printToString())
            app.onActivity { activity ->
                val view = activity.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // PixelCopy fills the bitmap asynchronously and reports on the main looper, so the
                // looper is idled before the file is written.
                PixelCopy.request(activity.window, shot, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                // The relative path resolves against the working directory, and the target folder
                // must already exist.
                File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: target/screen.png")
        }
    }
}
