/*
 * Shows the settings page for editing the server URL, choosing a model and signing in or out.
 * Server, email and password edits stay in local Compose state until the bottom button is pressed,
 * while a model choice goes to the view model at once. The button saves the server first, then
 * starts a login only when one is needed and the credentials are filled in. The login result comes
 * back through a callback that clears the busy flag and sets a status message.
 */
package app.calnotra.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.calnotra.CalnotraState
import app.calnotra.CalnotraViewModel

@Composable
fun SettingsScreen(vm: CalnotraViewModel, state: CalnotraState) {
    // Server and email are copied from state only on first composition, because remember has no
    // keys, so later changes to state.server or state.email do not reset the fields. The password
    // always starts empty.
    var server by remember { mutableStateOf(state.server) }
    var email by remember { mutableStateOf(state.email) }
    var password by remember { mutableStateOf("") }
    // A null status hides the message line. busy disables the button and changes its label until
    // the save path finishes.
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // All three text fields share these colors. textPrimary, accent, panelHigh and textSecondary
    // are resolved from the ui package.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
        cursorColor = accent, focusedBorderColor = accent,
        unfocusedBorderColor = panelHigh,
        focusedLabelColor = accent, unfocusedLabelColor = textSecondary,
    )

    // The column scrolls so lower fields and the button stay reachable on short screens.
    // statusBarsPadding keeps the header clear of the status bar.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back does not save anything, so unsaved server, email and password edits are
            // dropped.
            IconButton(onClick = { vm.backToHome() }) {
                Icon(Icons.Rounded.ArrowBack, null, tint = textPrimary)
            }
            Text("Settings", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        Text("SERVER", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 20.dp, bottom = 6.dp))
        OutlinedTextField(
            value = server, onValueChange = { server = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Server URL") },
            placeholder = { Text("http://host:3001") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            colors = fieldColors,
        )
        Text(
            "Same Wi-Fi: use your computer's LAN IP. Over USB: run `adb reverse tcp:3001 " +
                "tcp:3001` and use http://127.0.0.1:3001.",
            color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
        )

        Text("MODEL", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 24.dp, bottom = 6.dp))
        // Unlike the server field, a model choice takes effect as soon as it is picked and does
        // not wait for the save button.
        ModelPicker(selected = state.model, onSelect = { vm.setModel(it) })
        Text(
            "Sonnet is fast, Opus is deep, Fable is the most capable. Tap the active one " +
                "to use the server default.",
            color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
        )

        Text("ACCOUNT", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 24.dp, bottom = 6.dp))
        // When signed in, only the account line and Log out are shown. The email and password
        // fields appear only when signed out.
        if (state.loggedIn) {
            Text(
                "Signed in" + (if (state.email.isNotEmpty()) " as ${state.email}" else "") + ".",
                color = textPrimary, fontSize = 14.sp,
            )
            TextButton(onClick = { vm.logout() }) { Text("Log out") }
        } else {
            OutlinedTextField(
                value = email, onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                label = { Text("Email") }, colors = fieldColors,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                label = { Text("Password") }, colors = fieldColors,
            )
        }

        // Text beginning with "Saved" or "Signed" is shown in green. Anything else, such as a
        // login error, is shown in red.
        status?.let {
            Text(
                it, modifier = Modifier.padding(top = 10.dp),
                color = if (it.startsWith("Saved") || it.startsWith("Signed")) Color(0xFF34D399)
                else Color(0xFFFCA5A5), fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(20.dp))
        // saveServer runs first, so the URL is saved even if the login later fails. For example, a
        // filled email with a blank password only saves and shows "Saved.", with no sign-in
        // attempt.
        Button(
            onClick = {
                busy = true; status = null
                vm.saveServer(server)
                if (state.loggedIn || email.isBlank() || password.isBlank()) {
                    busy = false; status = "Saved."
                } else {
                    // busy stays true until this callback runs. A null err means success. Any
                    // other value is shown as the status text as it stands.
                    vm.login(email, password) { err ->
                        busy = false
                        status = err ?: "Signed in and saved."
                    }
                }
            },
            enabled = !busy, modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) {
            // The label follows busy first, then loggedIn, so "Working…" replaces both "Save" and
            // "Save & Sign in" while a login is pending.
            Text(
                if (busy) "Working…" else if (state.loggedIn) "Save" else "Save & Sign in",
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
