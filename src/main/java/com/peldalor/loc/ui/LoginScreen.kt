package com.peldalor.loc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldalor.loc.LocViewModel
import com.peldalor.loc.R

// Sign in or create an account; LOGIN has no top bar.
@Composable
fun LoginScreen(viewModel: LocViewModel) {
    // Seeded with the stored email, which a lost session keeps.
    var email by remember { mutableStateOf(viewModel.prefs.email) }
    var password by remember { mutableStateOf("") }
    // Both buttons wait for both fields and for any request already under way.
    val ready = email.isNotBlank() && password.isNotBlank() && !viewModel.authBusy
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(32.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { viewModel.login(email.trim(), password) },
            enabled = ready,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Login") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { viewModel.register(email.trim(), password) },
            enabled = ready,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Register") }
        if (viewModel.authBusy) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
        }
        viewModel.authError?.let {
            Spacer(Modifier.height(16.dp))
            Text(it, color = Red, textAlign = TextAlign.Center)
        }
    }
}
