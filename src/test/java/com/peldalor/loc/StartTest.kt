/*
 * Checks which start screen is chosen from the stored token: with no token it expects login and
 * register, and with token "t1" it expects home still waiting for GPS.
 */
package com.peldalor.loc

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : LocTest() {
    @Test fun withoutTokenShowsLogin() {
        launch()
        compose.onNodeWithText("Login").assertIsDisplayed()
        compose.onNodeWithText("Register").assertIsDisplayed()
    }

    @Test fun withTokenShowsHome() {
        launch(token = "t1")
        compose.onNodeWithText("What is this place?").assertIsDisplayed()
        compose.onNodeWithText("Waiting for GPS...").assertIsDisplayed()
    }
}
