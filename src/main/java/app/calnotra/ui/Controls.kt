/*
 * Holds small stateless composables for Home and Settings: icons with fixed content descriptions
 * and tints, the open-PDF label, a placeholder thumbnail and the model picker. ModelPicker keeps
 * no state of its own. The caller passes the selected value in and receives each tap back through
 * onSelect.
 */
package app.calnotra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* Small pieces of Home and Settings. */

@Composable
fun SettingsIcon() = Icon(Icons.Filled.Settings, "Settings", tint = textSecondary)

@Composable
fun PickPdfLabel() = Text("Open a PDF", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun ClearErrorIcon() = Icon(Icons.Filled.Close, "Dismiss", tint = Color(0xFFFCA5A5))

@Composable
fun SmallXIcon() = Icon(Icons.Filled.Close, "Remove", tint = textSecondary, modifier = Modifier.size(18.dp))

/** Placeholder art for a document: one solid shape with the word PDF. */
@Composable
fun PdfThumb() = Box(Modifier.size(34.dp, 42.dp).background(accent, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
    // The thumbnail is the same for every document; nothing from the file itself is drawn.
    Text("PDF", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** The models the server offers; tapping the selected one goes back to "", the server default. */
@Composable
fun ModelPicker(selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each shown name is lowercased to form the value that is compared with selected and
        // passed to onSelect.
        for (name in listOf("Sonnet", "Opus", "Fable")) {
            val model = name.lowercase()
            // selected is compared exactly, so "" or a saved value in different case leaves every
            // chip unselected.
            val active = model == selected
            // Tapping an inactive chip sends its lowercase name, and tapping the active one sends
            // "", which clears the choice. The clip comes before background and clickable so that
            // both the fill and the ripple follow the rounded shape.
            Text(
                name, color = if (active) Color.White else textPrimary, fontSize = 14.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (active) accent else panelHigh)
                    .clickable { onSelect(if (active) "" else model) }.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}
