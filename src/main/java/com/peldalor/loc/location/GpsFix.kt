/*
 * One location reading: latitude, longitude and accuracy from LocationTracker.
 */
package com.peldalor.loc.location

data class GpsFix(val lat: Double, val lon: Double, val accuracy: Float)
