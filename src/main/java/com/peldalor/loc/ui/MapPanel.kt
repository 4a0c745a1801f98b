/*
 * Shows an osmdroid map inside Compose, with the GPS fix drawn as an accuracy circle plus a dot
 * and the found place drawn as a pin. Each update clears every overlay and rebuilds it from the
 * current fix and result. A key built from the shown position is kept in remembered state, and the
 * camera moves only when that key changes. A result wins over a fix, and accuracyToZoom sets the
 * zoom for a fix.
 */
package com.peldalor.loc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.peldalor.loc.location.GpsFix
import com.peldalor.loc.net.Coordinates
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * Interactive OpenStreetMap view (osmdroid). Shows your GPS location with an
 * accuracy circle and a pin for the found place. The map zooms out as GPS
 * precision drops, and re-centers only when the shown position changes.
 */
private fun accuracyToZoom(accuracy: Float): Double = when {
    // Bounds are inclusive and checked in order, so 50 m skips the first two branches and gives
    // 16.0, and exactly 30 m gives 17.0.
    accuracy <= 10 -> 18.0
    accuracy <= 30 -> 17.0
    accuracy <= 100 -> 16.0
    accuracy <= 300 -> 15.0
    accuracy <= 1000 -> 14.0
    accuracy <= 3000 -> 13.0
    else -> 12.0
}

@Composable
fun MapPanel(
    fix: GpsFix?,
    result: Coordinates?,
    resultName: String?,
    modifier: Modifier = Modifier,
) {
    // This survives recomposition; while it is empty, the first non-empty key always triggers
    // centering.
    var lastCenteredKey by remember { mutableStateOf("") }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                controller.setZoom(5.0)
                controller.setCenter(GeoPoint(48.85, 2.35))
                // Let the map capture pans/pinches instead of the parent scroller.
                setOnTouchListener { v, _ ->
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    // Returning false leaves the event unconsumed, so MapView still handles the
                    // pan or pinch.
                    false
                }
            }
        },
        update = { mapView ->
            mapView.overlays.clear()

            if (fix != null) {
                val me = GeoPoint(fix.lat, fix.lon)
                val circle = Polygon(mapView).apply {
                    // The accuracy is used directly as the circle radius around the fix.
                    points = Polygon.pointsAsCircle(me, fix.accuracy.toDouble())
                    fillPaint.color = 0x1A4A9EFF.toInt()
                    outlinePaint.color = 0xFF4A9EFF.toInt()
                    outlinePaint.strokeWidth = 2f
                }
                mapView.overlays.add(circle)
                mapView.overlays.add(
                    Marker(mapView).apply {
                        position = me
                        // The dot is centered on the fix, while the place pin below is anchored at
                        // its bottom so its tip sits on the point.
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        title = "You"
                    }
                )
            }

            if (result != null) {
                mapView.overlays.add(
                    Marker(mapView).apply {
                        position = GeoPoint(result.lat, result.lon)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        title = resultName ?: "Place"
                    }
                )
            }

            val key = when {
                result != null -> "r:${result.lat},${result.lon}"
                // The fix is rounded to three decimals, so 48.85012 and 48.85049 both give 48.850
                // and small GPS jitter does not re-center the map.
                fix != null -> "g:${"%.3f".format(fix.lat)},${"%.3f".format(fix.lon)}"
                else -> ""
            }
            if (key.isNotEmpty() && key != lastCenteredKey) {
                lastCenteredKey = key
                // This is the same precedence as the key, so a result is centered at a fixed zoom
                // even when a fix exists.
                when {
                    result != null -> {
                        mapView.controller.setZoom(16.0)
                        mapView.controller.animateTo(GeoPoint(result.lat, result.lon))
                    }
                    fix != null -> {
                        mapView.controller.setZoom(accuracyToZoom(fix.accuracy))
                        mapView.controller.animateTo(GeoPoint(fix.lat, fix.lon))
                    }
                }
            }
            mapView.invalidate()
        },
    )
}
