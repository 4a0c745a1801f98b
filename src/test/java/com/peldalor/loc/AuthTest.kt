package com.peldalor.loc

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 2, 3, 12 and 13: register, log in, settings and log out, a lost session. */
class AuthTest : LocTest() {
    @Test fun registerStoresTheSessionAndOpensHome() {
        routes["POST /api/register"] = json("""{"token":"tok-1","email":"new@loc.test"}""")
        launch()
        compose.onNodeWithText("Register").assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput("  new@loc.test ")
        compose.onNodeWithText("Password").performTextInput("secret")
        click(hasText("Register"))
        waitForText("What is this place?")
        assertEquals("new@loc.test", sent("POST /api/register").single()["email"]!!.jsonPrimitive.content)
        assertEquals("tok-1", prefs.authToken)
        assertEquals("new@loc.test", prefs.email)
        // the update check waits for the session
        waitUntil { sent("GET /api/app/latest").isNotEmpty() }
    }

    @Test fun loginShowsTheServersErrorThenSignsIn() {
        routes["POST /api/login"] = json("""{"error":"Invalid email or password"}""", 401)
        launch()
        compose.onNodeWithText("Email").performTextInput("me@loc.test")
        compose.onNodeWithText("Password").performTextInput("wrong")
        click(hasText("Login"))
        waitForText("Invalid email or password")
        // a body that is no {"error"} falls back to the status
        routes["POST /api/login"] = json("<html>bad gateway</html>", 502)
        click(hasText("Login"))
        waitForText("HTTP 502")
        routes["POST /api/login"] = json("""{"token":"tok-2","email":"me@loc.test"}""")
        click(hasText("Login"))
        waitForText("What is this place?")
        assertEquals("tok-2", prefs.authToken)
    }

    @Test fun settingsSavesTheServerUrlAndLogsOut() {
        routes["POST /api/logout"] = json("{}")
        launch(token = "t1", email = "me@loc.test")
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Signed in as me@loc.test")
        val url = server.url("/").toString()
        compose.onNodeWithText("Server URL").performTextReplacement(url)
        compose.onNodeWithText("Save").performClick()
        waitForText("Saved")
        assertEquals(url.trimEnd('/'), prefs.serverUrl)
        compose.onNodeWithText("Logout").performClick()
        waitForText("Register")
        assertEquals("", prefs.authToken)
        waitUntil { sent("POST /api/logout").isNotEmpty() }
    }

    @Test fun unauthorizedListReturnsToLoginAndKeepsTheEmail() {
        routes["GET /api/history"] = json("""{"error":"Unauthorized"}""", 401)
        launch(token = "stale", email = "me@loc.test")
        compose.onNodeWithContentDescription("History").performClick()
        waitForText("Register")
        assertEquals("", prefs.authToken)
        assertEquals("me@loc.test", prefs.email)
        compose.onNodeWithText("me@loc.test").assertExists()
    }
}
