/*
 * Builds the app's root screen from view-model state: the content shown follows viewModel.screen,
 * and every screen except LOGIN gets a top bar above it. On first composition it asks for fine and
 * coarse location permission, and viewModel.startGps() runs if either is granted. TopBar reads the
 * same screen value and the view model's current value to decide which buttons it shows. Its
 * buttons change the screen either by setting viewModel.screen directly or through view-model
 * calls such as openGallery, openHistory and reset.
 */
package com.peldalor.loc.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldalor.loc.LocViewModel
import com.peldalor.loc.Screen

@Composable
fun LocApp(viewModel: LocViewModel) {
    // Runtime permission request, made once when the app first comes up;
    // GPS starts if any of the location permissions is granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.any { it }) viewModel.startGps()
    }
    // Keying the effect on Unit stops recompositions from launching the permission dialog again.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        )
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            // The login screen is shown full-height with no top bar.
            if (viewModel.screen != Screen.LOGIN) {
                TopBar(viewModel)
            }
            when (viewModel.screen) {
                Screen.LOGIN -> LoginScreen(viewModel)
                Screen.MAIN -> MainScreen(viewModel)
                Screen.HISTORY -> HistoryScreen(viewModel)
                Screen.GALLERY -> GalleryScreen(viewModel)
                Screen.SETTINGS -> SettingsScreen(viewModel)
            }
        }
    }
}

@Composable
private fun TopBar(viewModel: LocViewModel) {
    // This is also true on LOGIN, but LocApp never draws the bar there.
    val onSubScreen = viewModel.screen != Screen.MAIN
    // On MAIN, the back arrow appears only while the view model holds a current value, so there is
    // something to reset.
    val showReset = viewModel.screen == Screen.MAIN && viewModel.current != null
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow does one of two jobs. On HISTORY it sets the screen to MAIN. On MAIN with a
        // current value it calls reset() and leaves the screen unchanged.
        if (onSubScreen || showReset) {
            IconButton(onClick = {
                if (onSubScreen) viewModel.screen = Screen.MAIN else viewModel.reset()
            }) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }
        } else {
            // With no arrow, this 8dp spacer keeps the title from sitting flush against the edge.
            Spacer(Modifier.padding(start = 8.dp))
        }
        Text(
            text = when (viewModel.screen) {
                Screen.HISTORY -> "History"
                Screen.GALLERY -> "Gallery"
                Screen.SETTINGS -> "Settings"
                else -> "Loc"
            },
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(start = 4.dp),
        )
        // The weighted spacer takes the remaining width, pushing the action icons to the end of
        // the row.
        Spacer(Modifier.weight(1f))
        // Gallery and history open through view-model methods, while settings is reached by
        // setting the screen field directly.
        if (viewModel.screen == Screen.MAIN) {
            IconButton(onClick = { viewModel.openGallery() }) {
                Icon(Icons.Default.PhotoLibrary, contentDescription = "Gallery")
            }
            IconButton(onClick = { viewModel.openHistory() }) {
                Icon(Icons.Default.History, contentDescription = "History")
            }
            IconButton(onClick = { viewModel.screen = Screen.SETTINGS }) {
                Icon(Icons.Default.Settings, contentDescription = "Settings")
            }
        }
    }
}
