/*
 * Hosts the Compose UI: it points osmdroid's user agent and tile cache at the app's cache
 * directory, then renders LocApp inside LocTheme with the shared LocViewModel.
 */
package com.peldalor.loc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.peldalor.loc.ui.LocApp
import com.peldalor.loc.ui.LocTheme
import java.io.File
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same instance across configuration changes such as rotation.
     */
    private val viewModel: LocViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid: identify ourselves to the tile servers and cache into our
        // private cache dir.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            osmdroidTileCache = File(cacheDir, "osmdroid/tiles")
        }
        setContent {
            LocTheme {
                LocApp(viewModel)
            }
        }
    }
}
