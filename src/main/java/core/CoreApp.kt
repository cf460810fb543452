package core

import android.content.Context

class CoreApp @JvmOverloads constructor(
    @JvmField val name: String,
    @JvmField val context: Context,
    @JvmField val options: Options,
    private val components: Map<Class<*>, Any> = emptyMap()
) {
    class Options(@JvmField val applicationId: String, @JvmField val gcmSenderId: String?)

    init {
        firebaseapps.AppLookup.apps[name] = this
    }

    // No app is ever deleted here, so there is nothing to check.
    fun checkAlive() {}

    fun component(type: Class<*>): Any? = components[type]
}
