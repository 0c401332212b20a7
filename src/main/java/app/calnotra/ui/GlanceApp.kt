package app.calnotra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.calnotra.CalnotraViewModel
import app.calnotra.Screen

/** Root Glance UI: routes between Home, Settings and the Reader, and
 *  overlays the active Applet viewer above all of them. */
@Composable
fun GlanceApp(
    vm: CalnotraViewModel,
    captureScreen: suspend () -> String,
    captureRegion: suspend (Int, Int, Int, Int) -> String,
) {
    // Every screen reads this one state snapshot, and each new emission from vm.state recomposes
    // the whole tree.
    val state by vm.state.collectAsState()
    CalnotraTheme {
        Box(Modifier.fillMaxSize().background(ink), contentAlignment = Alignment.TopStart) {
            // Adding a Screen value needs a branch here, because a when on an enum subject must
            // cover every case.
            when (state.screen) {
                Screen.Home -> HomeScreen(vm, state)
                Screen.Settings -> SettingsScreen(vm, state)
                // Only the Reader receives the capture callbacks.
                Screen.Reader -> ReaderScreen(vm, state, captureScreen, captureRegion)
            }
            // The active Applet viewer renders above every screen.
            state.activeApplet?.let { applet ->
                AppletViewer(applet = applet, onClose = vm::closeApplet)
            }
        }
    }
}
