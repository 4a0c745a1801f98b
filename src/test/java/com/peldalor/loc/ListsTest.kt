package com.peldalor.loc

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 10 and 11: the history (open, delete) and the public gallery. */
class ListsTest : LocTest() {
    @Test fun historyListsOpensAndDeletesOnlyAfterTheServersOk() {
        routes["GET /api/history"] = json(
            """{"items":[{"id":"a","date":"2026-05-02T09:00:00Z","public":true,"name":"Town Hall","city":"Lyon","country":"France"},
                         {"id":"b","date":"2026-05-01T09:00:00Z","name":""}]}"""
        )
        routes["DELETE /api/item/a"] = json("""{"error":"Cannot delete now"}""", 500)
        routes["GET /api/item/b"] = json("""{"id":"b","date":"2026-05-01T09:00:00Z","result":{"name":"Side Street"}}""")
        launch(token = "t1")
        compose.onNodeWithContentDescription("History").performClick()
        waitForText("Town Hall")
        compose.onNodeWithText("Lyon, France").assertExists()
        compose.onNodeWithText("2026-05-02 · Public").assertExists()
        compose.onNodeWithText("Unknown").assertExists()
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        waitForText("Cannot delete now")
        compose.onNodeWithText("Town Hall").assertExists()
        routes["DELETE /api/item/a"] = json("{}")
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        waitUntil { compose.onAllNodesWithText("Town Hall").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Unknown").performClick()
        waitForText("Side Street")
        compose.onNodeWithText("Ask about this place...").assertExists()
    }

    @Test fun galleryShowsThumbnailsAndOpensOthersItemsWithoutChatOrSwitch() {
        routes["GET /api/gallery"] = json("""{"items":[{"id":"g1","date":"2026-04-01T09:00:00Z","public":true,"name":"Harbour"}]}""")
        routes["GET /api/photo/g1"] = MockResponse().setBody(Buffer().write(jpeg()))
        routes["GET /api/item/g1"] = json(
            """{"id":"g1","date":"2026-04-01T09:00:00Z","public":true,"own":false,"result":{"name":"Harbour","confidence":"high"}}"""
        )
        launch(token = "t1")
        compose.onNodeWithContentDescription("Gallery").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("Harbour").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Harbour").performClick()
        waitForText("High confidence")
        assertEquals(0, compose.onAllNodesWithText("Ask about this place...").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Public — visible in the gallery").fetchSemanticsNodes().size)
    }
}
