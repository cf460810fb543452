/*
 * Plain holder for a map ground overlay's settings: image, a location with width and height,
 * bounds, bearing, z-index, transparency, anchor and two flags. Numbers start at zero and flags at
 * false.
 */
package mapdata

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class ImageDescriptor

class GroundOverlaySettings {
    @JvmField var image: ImageDescriptor? = null
    @JvmField var location: LatLng? = null
    @JvmField var bounds: LatLngBounds? = null
    @JvmField var width = 0f
    @JvmField var height = 0f
    @JvmField var bearing = 0f
    @JvmField var zIndex = 0f
    @JvmField var transparency = 0f
    @JvmField var anchorU = 0f
    @JvmField var anchorV = 0f
    @JvmField var visible = false
    @JvmField var clickable = false
}
