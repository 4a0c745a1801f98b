package com.peldalor.loc

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldalor.loc.data.Prefs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * Shared set-up: MainActivity launched as the host launches it, talking to a MockWebServer that
 * answers "METHOD /path" from [routes] (404 {"error":"Not found"} otherwise).
 */
@RunWith(AndroidJUnit4::class)
abstract class LocTest {
    @get:Rule val compose = createEmptyComposeRule()
    val server = MockWebServer()
    val routes = ConcurrentHashMap<String, MockResponse>()
    private val received = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = Prefs(app)
    lateinit var activity: Activity
    lateinit var controller: ActivityController<MainActivity>

    @Before fun startServer() {
        // Robolectric keeps statics between tests: AndroidViewModelFactory keeps the first test's
        // Application, FileProvider the first test's cache folder.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = "${request.method} ${request.path}"
                received += key to request.body.readUtf8()
                return routes[key] ?: json("""{"error":"Not found"}""", 404)
            }
        }
        server.start()
        prefs.serverUrl = server.url("/").toString()
    }

    @After fun stopServer() = server.shutdown()

    fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)

    /** Starts the app, signed in when a token is given. */
    fun launch(token: String = "", email: String = "") {
        prefs.authToken = token
        prefs.email = email
        // Spinners animate forever: frames advance only in waitUntil, so Compose can get idle.
        compose.mainClock.autoAdvance = false
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    fun waitForText(text: String) = waitUntil {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs frames and the main looper until [condition] holds (the app's calls end on other threads). */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Compose's static UI dispatcher can lose its posts when Robolectric resets the looper
            // between tests, so state written off composition is handed to Compose here.
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in 10 s; the screen shows: " + shownTexts() + " sent: " + received.map { it.first } }
            Thread.sleep(10)
        }
    }

    /** Clicks the node once it is enabled (enabling waits for a frame), wherever it is scrolled. */
    fun click(matcher: SemanticsMatcher) {
        waitUntil { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun shownTexts() = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The JSON bodies of the calls made to "METHOD /path", in order. */
    fun sent(key: String): List<JsonObject> =
        received.filter { it.first == key }.map { Json.parseToJsonElement(it.second.ifEmpty { "{}" }).jsonObject }

    /** The next activity the app started for a result (a picker, the camera), past the location permission request. */
    fun nextStartedForResult(): ShadowActivity.IntentForResult = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** Signed in, History -> the item "i1" named [name] opened as a result. */
    fun openResult(name: String = "Old Bridge", own: Boolean = true, coordinates: String = "null") {
        routes["GET /api/history"] = json("""{"items":[{"id":"i1","date":"2026-05-01T10:00:00Z","name":"$name"}]}""")
        routes["GET /api/item/i1"] = json(
            """{"id":"i1","date":"2026-05-01T10:00:00Z","public":false,"own":$own,
               "result":{"name":"$name","city":"Lyon","confidence":"high","coordinates":$coordinates},
               "messages":[{"role":"assistant","content":"Earlier answer"}]}"""
        )
        launch(token = "t1", email = "me@loc.test")
        compose.onNodeWithContentDescription("History").performClick()
        waitForText(name)
        compose.onNodeWithText(name).performClick()
        waitForText("High confidence")
    }

    companion object {
        /** A real JPEG, as a camera or the photo picker would hand over. */
        fun jpeg(width: Int = 64, height: Int = 48): ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
    }
}
