package app.calnotra.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB, and the leading 0xFF makes each one fully opaque.
 */
val Ink = Color(0xFF0F1420)
val Panel = Color(0xFF1A1F2E)
val PanelHigh = Color(0xFF232A3C)
val Accent = Color(0xFFF97316)
val AccentSoft = Color(0xFFFFB000)
val TextPrimary = Color(0xFFE5E7EB)
val TextSecondary = Color(0xFF9CA3AF)

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val GlanceColors: ColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = AccentSoft,
    background = Ink,
    onBackground = TextPrimary,
    surface = Panel,
    onSurface = TextPrimary,
    surfaceVariant = PanelHigh,
    onSurfaceVariant = TextSecondary,
    error = Color(0xFFEF4444),
)

@Composable
fun CalnotraTheme(content: @Composable () -> Unit) {
    // Descendants read these roles through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = GlanceColors, content = content)
}
