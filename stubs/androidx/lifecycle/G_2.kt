// Stand-in for AndroidX ProcessLifecycleOwner (G_2: started a, resumed b, pause sent c, stop sent d, registry f), Lifecycle.Event (m_2) and LifecycleRegistry (e: handle an event).
package androidx.lifecycle

class G_2 {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = true
    @JvmField var d = true
    @JvmField val f = LifecycleRegistry()
}

enum class m_2 { ON_PAUSE, ON_STOP }

class LifecycleRegistry {
    @JvmField val events = ArrayList<m_2>()

    fun e(event: m_2) {
        events.add(event)
    }
}
