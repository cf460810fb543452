/*
 * Looks up apps by name; each CoreApp adds itself here when it is built, and unknown names throw
 * IllegalStateException.
 */
package firebaseapps

import core.CoreApp
import java.util.concurrent.ConcurrentHashMap

object AppLookup {
    internal val apps = ConcurrentHashMap<String, CoreApp>()

    @JvmStatic fun byName(name: String): CoreApp = apps[name] ?: throw IllegalStateException("No app named $name")
}
