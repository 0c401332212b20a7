package app.calnotra.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Detects a tap and invokes [onUseImage].
 */
suspend fun PointerInputScope.detectImageTaps(
    onUseImage: () -> Unit
) {
    // The tap offset is ignored, and this call suspends until pointer input is cancelled.
    detectTapGestures(onTap = { onUseImage() })
}
