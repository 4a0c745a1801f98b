package com.peldalor.loc.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * GPS updates via LocationManager (no Google Play Services dependency).
 * A new fix replaces the current one unless it is more than twice as
 * inaccurate.
 */
class LocationTracker(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val _fix = MutableStateFlow<GpsFix?>(null)
    val fix: StateFlow<GpsFix?> = _fix
    private var started = false

    private val listener = LocationListener { location -> onLocation(location) }

    private fun onLocation(location: Location) {
        val current = _fix.value
        // Replacement allows up to twice the error: with a 10 m fix, a 20 m fix replaces it, but a
        // 25 m fix is dropped.
        if (current == null || location.accuracy <= current.accuracy * 2f) {
            _fix.value = GpsFix(location.latitude, location.longitude, location.accuracy)
        }
    }

    fun start() {
        // Guard keeps the listener from being registered twice.
        if (started) return
        started = true
        // Quick seed with last known position, then live updates
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            if (manager.allProviders.contains(provider)) {
                manager.getLastKnownLocation(provider)?.let { onLocation(it) }
                try {
                    // Minimum interval is 5000 ms and minimum distance 5 m; a throwing provider,
                    // such as one without permission, is skipped.
                    manager.requestLocationUpdates(provider, 5_000L, 5f, listener)
                } catch (_: Exception) {}
            }
        }
    }

    fun stop() {
        if (!started) return
        started = false
        manager.removeUpdates(listener)
    }
}
