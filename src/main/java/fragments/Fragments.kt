/*
 * Queues permission requests by the who string of their fragment, and finds active fragments
 * through a map keyed by that string.
 */
package fragments

import java.util.ArrayDeque

class LaunchedRequest(@JvmField val who: String)

class FragmentStore {
    @JvmField val active = HashMap<String, Any>()

    /**
     * Returns null when no active fragment has that who string.
     */
    fun findByWho(who: String): Any? = active[who]
}

class FragmentRegistry {
    @JvmField val pendingPermissionRequests = ArrayDeque<LaunchedRequest>()
    @JvmField val fragmentStore = FragmentStore()
}

fun interface MenuHost {
    fun prepareMenu()
}

class MenuProviderEntry(@JvmField val host: MenuHost)
