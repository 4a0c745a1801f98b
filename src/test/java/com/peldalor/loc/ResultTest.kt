/*
 * Compose UI tests that drive the result screen against server routes stubbed through LocTest.
 * Each test puts canned JSON replies in routes, opens a result and acts on nodes found by text,
 * content description or semantics role. It then checks both what the screen shows and the request
 * bodies recorded by sent. A route can be changed partway through a test, and later requests then
 * get the new reply.
 */
package com.peldalor.loc

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 8, 9 and 15: chat about a result, make it public, go back. */
class ResultTest : LocTest() {
    /**
     * Matches nodes by their Role semantics property, so the checkbox and the switch can be found
     * without any text.
     */
    private fun role(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)

    /**
     * Types into the one node with a set-text action and presses Send. It then waits until a
     * recorded chat body carries exactly this message, so the next steps never run before the
     * request exists.
     */
    private fun ask(question: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        click(hasContentDescription("Send"))
        waitUntil { sent("POST /api/chat").any { it["message"]!!.jsonPrimitive.content == question } }
    }

    @Test fun chatReplyShowsAndItsUpdateChangesOnlyTheGivenFields() {
        // The locUpdate holds only city, so the name "Old Bridge" must still show after the reply
        // is applied.
        routes["POST /api/chat"] = json("""{"text":"Built in 1560.","locUpdate":{"city":"Lyon 5e"}}""")
        openResult(name = "Old Bridge")
        compose.onNodeWithText("Earlier answer").assertExists()
        // The tick comes before the first question, and the test expects withPhoto true on that
        // request but false on the next one.
        click(role(Role.Checkbox))
        ask("Is it old?")
        waitForText("Built in 1560.")
        waitForText("Lyon 5e")
        compose.onNodeWithText("Old Bridge").assertExists()
        ask("Who built it?")
        val bodies = sent("POST /api/chat")
        assertEquals(listOf(true, false), bodies.map { it["withPhoto"]!!.jsonPrimitive.boolean })
        assertEquals("i1", bodies[0]["id"]!!.jsonPrimitive.content)
    }

    @Test fun switchMakesTheResultPublicOnlyAfterTheServersOk() {
        // The first reply is a 503 with an error, so the label must stay private after the toggle.
        routes["POST /api/item/i1/visibility"] = json("""{"error":"Try later"}""", 503)
        openResult()
        compose.onNode(role(Role.Switch)).performClick()
        // Waiting for the request first keeps the private-label check from passing before the call
        // has been made.
        waitUntil { sent("POST /api/item/i1/visibility").size == 1 }
        waitForText("Private — only you can see it")
        routes["POST /api/item/i1/visibility"] = json("{}")
        click(role(Role.Switch))
        waitForText("Public — visible in the gallery")
        assertEquals(true, sent("POST /api/item/i1/visibility").last()["public"]!!.jsonPrimitive.boolean)
    }

    @Test fun backResetsTheResultAndLeavesSubScreens() {
        // An empty item list makes the gallery show its empty-state text.
        routes["GET /api/gallery"] = json("""{"items":[]}""")
        openResult()
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("What is this place?")
        compose.onNodeWithContentDescription("Gallery").performClick()
        waitForText("No public places yet")
        // Back from the gallery returns to home, not to the result that was opened earlier.
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("What is this place?")
    }
}
