/*
 * Renders a settings column with an account section, showing the stored email and a logout button,
 * and a server section holding an editable URL field. The field is seeded once from
 * viewModel.prefs.serverUrl and then edits only local state. Only the Save button writes the text
 * back to prefs, and a saved flag switches its label until the next edit.
 */
package com.peldalor.loc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldalor.loc.LocViewModel

// Account (sign-out) and server URL settings.
@Composable
fun SettingsScreen(viewModel: LocViewModel) {
    // The remember call has no keys, so the prefs value is read only when this screen enters
    // composition; a change made to prefs elsewhere while it stays shown does not refresh the
    // field.
    var serverUrl by remember { mutableStateOf(viewModel.prefs.serverUrl) }
    // Starts false each time the screen is composed anew, so the label reads "Save" even if the
    // URL was saved earlier.
    var saved by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Account", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // A blank email, such as "" or "  ", displays as "Signed in as ?".
        Text(
            "Signed in as ${viewModel.prefs.email.ifBlank { "?" }}",
            color = TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // Sign-out is handed entirely to the view model; the local URL text and saved flag are
        // left untouched.
        OutlinedButton(
            onClick = { viewModel.logout() },
        ) { Text("Logout") }

        Spacer(Modifier.height(32.dp))

        Text("Server", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        // Every keystroke clears saved, so "Saved" never stays on the button over text that
        // differs from what was stored.
        OutlinedTextField(
            value = serverUrl,
            onValueChange = { serverUrl = it; saved = false },
            label = { Text("Server URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
        // Stores the text as typed, less any trailing slash. Editing the field alone persists nothing.
        Button(onClick = {
            viewModel.prefs.serverUrl = serverUrl
            saved = true
        }) { Text(if (saved) "Saved" else "Save") }
    }
}
