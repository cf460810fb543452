/*
 * The setters a ground overlay accepts, matching GroundOverlaySettings: position either from a
 * location with optional width and height, or from bounds.
 */
package overlay

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import mapdata.ImageDescriptor

interface GroundOverlaySink {
    fun setZIndex(zIndex: Float)
    fun setAnchor(anchorU: Float, anchorV: Float)
    fun setImage(image: ImageDescriptor)
    fun setClickable(clickable: Boolean)
    fun setPosition(location: LatLng, width: Float?, height: Float?)
    fun setTransparency(transparency: Float)
    fun setPositionFromBounds(latLngBounds: LatLngBounds)
    fun setVisible(visible: Boolean)
    fun setBearing(bearing: Float)
}
