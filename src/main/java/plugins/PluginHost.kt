/*
 * Wraps an Activity: isActive is true until it starts finishing, and finish ends it.
 */
package plugins

import android.app.Activity

class PluginHost(@JvmField val delegate: ActivityBridge)

class ActivityBridge(private val activity: Activity) {
    fun isActive() = !activity.isFinishing

    fun finish() = activity.finish()
}
