// Stand-in for Google Maps' LatLng and LatLngBounds value classes.
package com.google.android.gms.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

data class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng)
