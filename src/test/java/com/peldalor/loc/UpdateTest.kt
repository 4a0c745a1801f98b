/*
 * Robolectric tests of the in-app update flow, driven by the stubbed /api/app routes. The first
 * test checks the offer banner and a failed download, then registers the download route and
 * retries. It then checks that the install intent points at a file provider URI whose content
 * matches the served bytes. The second test checks that no banner appears for versionCode 1.
 */
package com.peldalor.loc

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 14: an update the server offers is downloaded and handed to the package installer. */
class UpdateTest : LocTest() {
    /**
     * These bytes are served as the download and then compared byte for byte, so they need not
     * form a real package.
     */
    private val apk = "not really an APK, but its bytes".toByteArray()

    @Test fun failedDownloadOffersARetryThatInstalls() {
        // The download route is registered only after the first tap, and the test expects that
        // first attempt to fail.
        routes["GET /api/app/latest"] = json("""{"version":"1.1","versionCode":2,"releaseNotes":"Faster"}""")
        launch(token = "t1")
        waitForText("Update available (v1.1) — tap to install")
        compose.onNodeWithText("Update available", substring = true).performClick()
        waitForText("Update failed — tap to retry")
        routes["GET /api/app/download/1.1"] = json(String(apk))
        compose.onNodeWithText("Update failed — tap to retry").performClick()
        var installer: Intent? = null
        // the app also asked for the location permission at start
        waitUntil {
            // generateSequence stops at the first null. firstOrNull stops at the first VIEW
            // intent, so each poll pulls queued activity starts until one turns up.
            installer = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            installer != null
        }
        val intent = installer!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.peldalor.loc.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Reading back through the content resolver proves the provider URI serves the downloaded
        // bytes.
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test fun sameVersionCodeOffersNothing() {
        routes["GET /api/app/latest"] = json("""{"version":"1.0","versionCode":1}""")
        launch(token = "t1")
        waitUntil { sent("GET /api/app/latest").isNotEmpty() }
        // Three extra waitUntil passes give the response time to be handled before the check that
        // no banner is shown.
        repeat(3) { waitUntil { true } }
        assertEquals(0, compose.onAllNodesWithText("Update available", substring = true).fetchSemanticsNodes().size)
    }
}
