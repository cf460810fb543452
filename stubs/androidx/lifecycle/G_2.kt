// Stand-in for AndroidX ProcessLifecycleOwner (G_2: started a, resumed b, pause sent c, stop sent d, registry f) and LifecycleRegistry (e: handle an event).
package androidx.lifecycle

class G_2 {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = true
    @JvmField var d = true
    @JvmField val f = LifecycleRegistry()
}

class LifecycleRegistry {
    @JvmField val events = ArrayList<Lifecycle.Event>()

    fun e(event: Lifecycle.Event) {
        events.add(event)
    }
}
