package com.peldalor.loc

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldalor.loc.data.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the app as the host does, under Robolectric, against the server that
 * -Dloc.server names, and prints the texts its screen shows. Run alone (see README.md).
 */
@RunWith(AndroidJUnit4::class)
class LaunchApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val server = System.getProperty("loc.server") ?: error("give the server's URL: -Dloc.server=URL")
        Prefs(ApplicationProvider.getApplicationContext()).serverUrl = server
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        println("Loc, against $server, shows:")
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node ->
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                texts.filter { it.isNotBlank() }.forEach { println("  $it") }
            }
    }
}
