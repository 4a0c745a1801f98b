package com.peldalor.loc

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf

/** Jobs 4 to 7: the GPS fix, a photo from the gallery or the camera identified, the map. */
class PhotoTest : LocTest() {
    private var fixes = 0

    private fun launchWithGps(accuracy: Float) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        launch(token = "t1")
        waitUntil { true }
        fix(accuracy)
    }

    /** Each fix comes 6 s later and lies a little further north: the tracker asks for updates 5 s and 5 m apart. */
    private fun fix(accuracy: Float) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.7578 + fixes++ * 0.001; longitude = 4.832; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun analyzed(name: String) =
        json("""{"id":"p1","date":"2026-05-01T10:00:00Z","name":"$name","confidence":"medium","coordinates":{"lat":45.76,"lon":4.83}}""")

    @Test fun permissionStartsGpsAndAMuchWorseFixDoesNotReplaceTheLock() {
        launchWithGps(12.8f)
        waitForText("GPS lock ±12m")
        fix(40f)
        fix(20f)
        waitForText("GPS lock ±20m")
        fix(41f)
        repeat(3) { waitUntil { true } }
        compose.onNodeWithText("GPS lock ±20m").assertExists()
    }

    @Test fun galleryPhotoIsSentAsBase64JpegWithTheFix() {
        routes["POST /api/analyze"] = analyzed("Fourvière Basilica")
        launchWithGps(8f)
        waitForText("GPS lock ±8m")
        val photo = File(app.cacheDir, "picked.jpg").apply { writeBytes(jpeg()) }
        compose.onNodeWithText("Choose from gallery").performClick()
        shadowOf(activity).receiveResult(nextStartedForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitForText("Fourvière Basilica")
        compose.onNodeWithText("Medium confidence").assertExists()
        val body = sent("POST /api/analyze").single()
        assertEquals("image/jpeg", body["mediaType"]!!.jsonPrimitive.content)
        val image = Base64.decode(body["image"]!!.jsonPrimitive.content, Base64.NO_WRAP)
        assertTrue(image.isNotEmpty())
        val gps = body["gps"]!!.jsonObject
        assertEquals(45.7578, gps["lat"]!!.jsonPrimitive.double, 1e-9)
        assertEquals(8.0, gps["accuracy"]!!.jsonPrimitive.double, 1e-9)
    }

    @Test fun cameraWritesIntoAFileProviderUriThatIsThenAnalysed() = camera(recreated = false)

    @Test fun cameraPhotoIsAnalysedWhenTheActivityWasRecreatedMeanwhile() = camera(recreated = true)

    private fun camera(recreated: Boolean) {
        routes["POST /api/analyze"] = analyzed("Place Bellecour")
        launch(token = "t1")
        compose.onNodeWithText("Take a photo").performClick()
        val capture = nextStartedForResult()
        val uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.peldalor.loc.fileprovider", uri.authority)
        assertTrue(uri.path!!.startsWith("/photos/capture_"))
        File(File(app.cacheDir, "photos"), uri.lastPathSegment!!).writeBytes(jpeg())
        // A rotation, or the process restored, while the camera app is in front.
        if (recreated) activity = controller.recreate().get()
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        waitForText("Place Bellecour")
        assertEquals(1, sent("POST /api/analyze").size)
    }

    @Test fun resultWithCoordinatesShowsTheMapWithThePlacesMarker() {
        openResult(name = "Old Bridge", coordinates = """{"lat":45.764,"lon":4.8357}""")
        val map = views(activity.window.decorView).filterIsInstance<MapView>().single()
        val marker = map.overlays.filterIsInstance<Marker>().single { it.title == "Old Bridge" }
        assertArrayEquals(doubleArrayOf(45.764, 4.8357), doubleArrayOf(marker.position.latitude, marker.position.longitude), 1e-9)
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
