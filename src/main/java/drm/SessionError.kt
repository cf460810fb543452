/*
 * An IOException made from a cause; its message is the cause's string form, or null without one.
 */
package drm

import java.io.IOException

class SessionError(cause: Throwable?) : IOException(cause)
