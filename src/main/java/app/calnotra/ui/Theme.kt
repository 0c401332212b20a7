/*
 * Declares the app's dark palette as top-level colors and wraps content in a Material 3 theme
 * built from them, so screens can use either the raw colors or the theme's color roles.
 */
package app.calnotra.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val ink = Color(0xFF0F1420)
val panel = Color(0xFF1A1F2E)
val panelHigh = Color(0xFF232A3C)
val accent = Color(0xFFF97316)
val accentSoft = Color(0xFFFFB000)
val textPrimary = Color(0xFFE5E7EB)
val textSecondary = Color(0xFF9CA3AF)

/**
 * Any color role not named here keeps the darkColorScheme default.
 */
private val GlanceColors: ColorScheme = darkColorScheme(
    primary = accent,
    onPrimary = Color.White,
    secondary = accentSoft,
    background = ink,
    onBackground = textPrimary,
    surface = panel,
    onSurface = textPrimary,
    surfaceVariant = panelHigh,
    onSurfaceVariant = textSecondary,
    error = Color(0xFFEF4444),
)

@Composable
fun CalnotraTheme(content: @Composable () -> Unit) {
    // Composables inside content read these colors via MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = GlanceColors, content = content)
}
